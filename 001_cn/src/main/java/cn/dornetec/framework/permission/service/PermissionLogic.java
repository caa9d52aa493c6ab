/*
 * Static helpers for permission names and Dao lookup. Resource-to-name reads go straight to the
 * system database's P_PermissionMapResource collection, while id-to-name reads query the
 * permission config Dao's collection; the three getters fetch the Dao beans from BeanFactory on
 * every call.
 */
package cn.dornetec.framework.permission.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 权限的查询
 */
public class PermissionLogic {

	/**
	 * 资源(如API)所对应的权限的名称,来自权限与资源的对应表P_PermissionMapResource
	 */
	public static List<String> getPermissionsNameByResId(String resourceId) {
		List<String> names = new ArrayList<String>();
		// Reads the raw collection rather than going through IPermissionMapResourceDao; yields one
		// name per matching link, and an unknown resource gives an empty list.
		for (Document doc : MongoUtil.listDocs(AppContext.getSystemMongoDbName(), "P_PermissionMapResource", Filters.eq("resourceId", resourceId))) {
			names.add(doc.getString("permissionName"));
		}
		return names;
	}

	public static IPermissionConfigDao getPermissionConfigDao() {
		return BeanFactory.getBean(IPermissionConfigDao.class);
	}

	public static IPermissionMapResourceDao getPermissionMapResourceDao() {
		return BeanFactory.getBean(IPermissionMapResourceDao.class);
	}

	public static IPermissionsMapOrgDao getPermissionsMapOrgDao() {
		return BeanFactory.getBean(IPermissionsMapOrgDao.class);
	}

	/**
	 * 权限id(逗号分隔)所对应的权限的名称,逗号分隔;没有这个权限的id保留原值
	 */
	public static String getPermissionsNameByPermissionId(String permissionIds) throws Exception {
		List<String> names = new ArrayList<String>();
		// Plain split, so spaces are kept: "p1, p2" looks up " p2" with its leading space.
		for (String permissionId : permissionIds.split(",")) {
			P_PermissionConfigEntry permission = MongoUtil.getBean(getPermissionConfigDao().getCollection(), Filters.eq("permissionId", permissionId),
					P_PermissionConfigEntry.class);
			// Example: "p1,p9" with only p1 stored yields p1's name followed by ",p9".
			names.add(permission == null ? permissionId : permission.getPermissionName());
		}
		return String.join(",", names);
	}
}
