package cn.dornetec.framework.permission.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 权限的查询
 */
public class PermissionLogic {

	/** 资源(如API)所关联的权限(P_PermissionMapResource)的名称(P_PermissionConfig) */
	public static List<String> getPermissionsNameByResId(String resId) throws Exception {
		List<String> permissionIds = new ArrayList<String>();
		for (Document map : MongoUtil.listDocs(AppContext.getSystemMongoDbName(), "P_PermissionMapResource", Filters.eq("resId", resId))) {
			permissionIds.add(map.getString("permissionId"));
		}
		List<String> names = new ArrayList<String>();
		for (Document permission : MongoUtil.listDocs(AppContext.getSystemMongoDbName(), "P_PermissionConfig", Filters.in("permissionId", permissionIds))) {
			names.add(permission.getString("permissionName"));
		}
		return names;
	}
}
