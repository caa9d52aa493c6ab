/*
 * Declares access to category tree nodes held as raw BSON Documents rather than beans, so callers
 * read and write fields by name. All nodes of one tree share categoryId.
 */
package cn.dornetec.designer.category.dao;

import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 分类树Dao: 每个分类树(categoryId)的节点文档
 */
public interface ICategoryTreeDao {

	/** 分类树的所有节点,userId不为空时只含这个用户创建的节点 */
	List<Document> listAllNodes(String categoryId, String userId) throws Exception;

	/** 分页列出分类树的节点 */
	IBasePageBean<Document> listByPage(String categoryId) throws Exception;

	/** 多个id用逗号分隔 */
	List<Document> listByIds(String ids) throws Exception;

	/**
	 * Lookup by record id, not by the node id within the tree.
	 */
	Document getById(String id) throws Exception;

	/**
	 * Lookup by node id within one tree.
	 */
	Document getByNodeId(String categoryId, String nodeId) throws Exception;

	/** 节点nodeId的子节点,按sort排序 */
	List<Document> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception;

	/** 节点nodeId的子节点,userId不为空时只含这个用户创建的节点 */
	List<Document> listSubNodesByNodeIdByCreator(String categoryId, String nodeId, String userId) throws Exception;

	/** 节点没有子节点(是叶子节点)时为true */
	boolean isLeafNode(String categoryId, String nodeId) throws Exception;

	/** 保存节点文档,新增时记录创建者和创建时间 */
	Document save(Document doc) throws Exception;

	/**
	 * Removes the node matched by tree and node id, and returns the count the store reports.
	 */
	int deleteByNodeId(String categoryId, String nodeId) throws Exception;
}
