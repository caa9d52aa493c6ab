package cn.dornetec.designer.category.dao;

import java.util.List;

import org.bson.Document;

/**
 * 分类树Dao: 每个分类树(categoryId)的节点文档
 */
public interface ICategoryTreeDao {

	/** 分类树的所有节点,userId不为空时只含这个用户创建的节点 */
	List<Document> listAllNodes(String categoryId, String userId) throws Exception;
}
