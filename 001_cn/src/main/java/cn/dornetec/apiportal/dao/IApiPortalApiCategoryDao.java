/*
 * Declares the lookups on an API category tree, whose nodes share a categoryId and are found under
 * a parent node id.
 */
package cn.dornetec.apiportal.dao;

import cn.dornetec.apiportal.model.P_ApiPortalApiCategoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

/**
 * API门户中API分类树的Dao
 */
public interface IApiPortalApiCategoryDao extends IBaseDao<P_ApiPortalApiCategoryEntry> {

	/** 分类树categoryId中nodeId的子节点 */
	List<P_ApiPortalApiCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception;

	/**
	 * True when node nodeId of tree categoryId has at least one child.
	 */
	boolean isExistSubNode(String categoryId, String nodeId) throws Exception;
}
