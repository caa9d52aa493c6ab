/*
 * Mongo implementation of the API category tree reads. Both methods match the same pair,
 * categoryId plus parentNodeId equal to the given node: one loads the children as beans and the
 * other only counts them.
 */
package cn.dornetec.apiportal.dao.impl.mongo;

import cn.dornetec.apiportal.dao.IApiPortalApiCategoryDao;
import cn.dornetec.apiportal.model.P_ApiPortalApiCategoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

@BeanConfig(appId = "core", beanId = "ApiPortalApiCategoryDao", beanName = "API门户API分类Dao", beanType = "Dao")
public class ApiPortalApiCategoryDaoImpl extends MongoBaseDao<P_ApiPortalApiCategoryEntry> implements IApiPortalApiCategoryDao {

	@Override
	public List<P_ApiPortalApiCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception {
		// Children are found through their parentNodeId field, not their own nodeId.
		return MongoUtil.listBeans(getCollection(), Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId)), P_ApiPortalApiCategoryEntry.class);
	}

	@Override
	public boolean isExistSubNode(String categoryId, String nodeId) throws Exception {
		// Counts instead of loading beans; any count above zero means the node has children.
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId))) > 0;
	}
}
