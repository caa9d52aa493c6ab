/*
 * Mongo-backed Dao for permission-to-org links, querying the inherited collection by permissionId,
 * by orgResCode or by both and mapping results to P_PermissionsMapOrgEntry. Saving reuses the
 * inherited saveBean.
 */
package cn.dornetec.framework.permission.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionsMapOrgEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 权限与组织关系Dao的Mongo实现类,表P_PermissionsMapOrg(用户上下文从中读取用户的权限)
 */
@BeanConfig(appId = "core", beanId = "PermissionsMapOrgDao", beanName = "权限与组织关系Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PermissionsMapOrgDaoImpl extends MongoBaseDao<P_PermissionsMapOrgEntry> implements IPermissionsMapOrgDao {

	@Override
	public List<P_PermissionsMapOrgEntry> listByPermissionId(String permissionId) throws Exception {
		// Returns users, roles and departments alike, since no type filter is applied.
		return MongoUtil.listBeans(getCollection(), Filters.eq("permissionId", permissionId), P_PermissionsMapOrgEntry.class);
	}

	@Override
	public List<P_PermissionsMapOrgEntry> listByOrgResCode(String orgResCode) throws Exception {
		// Only orgResCode is matched, with no orgResType term, so links of every org type that
		// share the code come back together.
		return MongoUtil.listBeans(getCollection(), Filters.eq("orgResCode", orgResCode), P_PermissionsMapOrgEntry.class);
	}

	@Override
	public P_PermissionsMapOrgEntry getByPermissionIdAndOrgResCode(String permissionId, String orgResCode) throws Exception {
		// Both fields must match; if several documents match, MongoUtil.getBean decides which one
		// is returned.
		return MongoUtil.getBean(getCollection(), Filters.and(Filters.eq("permissionId", permissionId), Filters.eq("orgResCode", orgResCode)),
				P_PermissionsMapOrgEntry.class);
	}

	@Override
	public Document save(P_PermissionsMapOrgEntry obj) throws Exception {
		return saveBean(obj);
	}
}
