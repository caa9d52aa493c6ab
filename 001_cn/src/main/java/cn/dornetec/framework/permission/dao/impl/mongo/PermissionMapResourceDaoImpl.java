/*
 * Mongo-backed Dao for permission-to-resource links. Every query is an equality filter on
 * permissionId, resourceId or both, run against the inherited collection and mapped to
 * P_PermissionMapResourceEntry; saving reuses the inherited saveBean and deleteByIds is inherited.
 */
package cn.dornetec.framework.permission.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 权限与资源关系Dao的Mongo实现类,表P_PermissionMapResource(PermissionLogic从中读取资源的权限名称)
 */
@BeanConfig(appId = "core", beanId = "PermissionMapResourceDao", beanName = "权限与资源关系Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PermissionMapResourceDaoImpl extends MongoBaseDao<P_PermissionMapResourceEntry> implements IPermissionMapResourceDao {

	@Override
	public List<P_PermissionMapResourceEntry> listAllByPermissionId(String permissionId) throws Exception {
		// No sort is given, so the order is whatever the collection returns.
		return MongoUtil.listBeans(getCollection(), Filters.eq("permissionId", permissionId), P_PermissionMapResourceEntry.class);
	}

	@Override
	public IBasePageBean<P_PermissionMapResourceEntry> listPageByPermissionId(String permissionId) throws Exception {
		// Same filter as listAllByPermissionId, but paged through MongoPageUtil.
		return MongoPageUtil.listByPage(this, Filters.eq("permissionId", permissionId));
	}

	@Override
	public List<P_PermissionMapResourceEntry> listPermissionByServiceId(String serviceId) throws Exception {
		// Matches on resourceId, so for services the argument must be the service config id, not
		// its url.
		return MongoUtil.listBeans(getCollection(), Filters.eq("resourceId", serviceId), P_PermissionMapResourceEntry.class);
	}

	@Override
	public boolean isExistsResourceId(String permissionId, String resourceId) throws Exception {
		// Counts instead of fetching; any count above zero, duplicate links included, yields true.
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("permissionId", permissionId), Filters.eq("resourceId", resourceId))) > 0;
	}

	@Override
	public Document save(P_PermissionMapResourceEntry obj) throws Exception {
		return saveBean(obj);
	}
}
