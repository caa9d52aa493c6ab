/*
 * Declares reads, writes and deletes of application service category nodes, found either by record
 * id or by categoryId plus nodeId. The regex variants also take an appId and an int system flag.
 */
package cn.dornetec.designer.category.dao;

import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

/**
 * 应用服务分类Dao: 每个分类树(categoryId)的节点
 */
public interface IAppServiceCategoryDao extends IBaseDao<AppServiceCategoryEntry> {

	/**
	 * All the ids arrive in one string.
	 */
	List<AppServiceCategoryEntry> listByIds(String ids) throws Exception;

	AppServiceCategoryEntry getById(String id) throws Exception;

	/**
	 * Returns the stored result as a Document rather than as the entry type.
	 */
	Document save(AppServiceCategoryEntry obj) throws Exception;

	/**
	 * Variant of listSubNodesByNodeId that also takes appId and the int system flag.
	 */
	List<AppServiceCategoryEntry> regexListSubNodesByNodeId(String categoryId, String nodeId, String appId, int system) throws Exception;

	/**
	 * Leaf check that takes the same extra arguments as regexListSubNodesByNodeId.
	 */
	boolean regexIsLeafNode(String categoryId, String nodeId, String appId, int system) throws Exception;

	List<AppServiceCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception;

	/** 节点没有子节点(是叶子节点)时为true */
	boolean isLeafNode(String categoryId, String nodeId) throws Exception;

	AppServiceCategoryEntry getByNodeId(String categoryId, String nodeId) throws Exception;

	int deleteByNodeId(String categoryId, String nodeId) throws Exception;

	int deleteByIds(String ids) throws Exception;

	/**
	 * Node count of one tree, returned as a long.
	 */
	long getCountByCategoryId(String categoryId) throws Exception;

	/** 应用服务分类中这些节点(多个用逗号分隔)的名称,用逗号分隔 */
	String getCategoryNameById(String appId, String nodeIds) throws Exception;

	String getNodeIdByNodeText(String appId, String nodeText) throws Exception;

	List<AppServiceCategoryEntry> listAllByCategoryId(String categoryId) throws Exception;
}
