/*
 * Loads one user's person record, role codes and permission ids from the system MongoDB database
 * on first use and keeps each in the instance, so later calls reuse it. Permissions are built from
 * the roles, the user id and the department code, so a call to getPermissionId also fills the role
 * and person caches. None of the caches is synchronized.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 当前登录用户的上下文,用户信息取自用户表,角色取自角色成员表
 */
public class UserContext {

	public static final String SUPERADMIN_ROLE = "core.superadmin";

	private String userId;
	private Document person;
	private List<String> rolesCode;
	private List<String> permissionId;

	public UserContext(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	/** 用户表中当前用户的记录,没有时为空文档 */
	private Document getPerson() throws Exception {
		// A missing record is replaced by an empty Document so the query is not repeated; the
		// getters then return null for its fields instead of throwing.
		if (person == null) {
			person = MongoUtil.getDoc(AppContext.getSystemMongoDbName(), "P_OrgPersons", Filters.eq("userId", userId));
			if (person == null) {
				person = new Document();
			}
		}
		return person;
	}

	public String getUserName() throws Exception {
		return getPerson().getString("userName");
	}

	public String getModules() throws Exception {
		// Unlike the other getters, an absent record gives "" here, while a record that lacks
		// modules still gives null.
		return getPerson().isEmpty() ? "" : getPerson().getString("modules");
	}

	public String getDepartmentCode() throws Exception {
		return getPerson().getString("departmentCode");
	}

	/** 用户的通讯密钥 */
	public String getSecretkey() throws Exception {
		return getPerson().getString("secretkey");
	}

	public List<String> getRolesCode() throws Exception {
		if (rolesCode == null) {
			rolesCode = new ArrayList<String>();
			// A membership's roleCode may hold several codes, which splitAsList splits and
			// appends; duplicates across memberships are kept.
			for (Document member : MongoUtil.listDocs(AppContext.getSystemMongoDbName(), "P_OrgRolesMembers", Filters.eq("memberCode", userId))) {
				rolesCode.addAll(CommonUtil.splitAsList(member.getString("roleCode")));
			}
		}
		return rolesCode;
	}

	/** 用户、其角色及其部门所关联的权限id(权限与组织关系表) */
	public List<String> getPermissionId() throws Exception {
		if (permissionId == null) {
			// Copying the role list keeps the cached rolesCode from gaining the user id and
			// department code added next.
			List<String> orgResCodes = new ArrayList<String>(getRolesCode());
			orgResCodes.add(userId);
			if (getDepartmentCode() != null) {
				orgResCodes.add(getDepartmentCode());
			}
			permissionId = new ArrayList<String>();
			for (Document map : MongoUtil.listDocs(AppContext.getSystemMongoDbName(), "P_PermissionsMapOrg", Filters.in("orgResCode", orgResCodes))) {
				// The linear contains check drops repeated permission ids and keeps first-seen
				// order.
				if (!permissionId.contains(map.getString("permissionId"))) {
					permissionId.add(map.getString("permissionId"));
				}
			}
		}
		return permissionId;
	}

	public boolean isSystemSuperAdmin() throws Exception {
		return getRolesCode().contains(SUPERADMIN_ROLE);
	}
}
