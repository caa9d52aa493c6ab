package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 当前登录用户的上下文,角色取自角色成员表
 */
public class UserContext {

	public static final String SUPERADMIN_ROLE = "core.superadmin";

	private String userId;
	private String modules;
	private List<String> rolesCode;

	public UserContext(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public String getModules() throws Exception {
		if (modules == null) {
			Document person = MongoUtil.getDoc(AppContext.getSystemMongoDbName(), "P_OrgPersons", Filters.eq("userId", userId));
			modules = person == null ? "" : person.getString("modules");
		}
		return modules;
	}

	public List<String> getRolesCode() throws Exception {
		if (rolesCode == null) {
			rolesCode = new ArrayList<String>();
			for (Document member : MongoUtil.listDocs(AppContext.getSystemMongoDbName(), "P_OrgRolesMembers", Filters.eq("memberCode", userId))) {
				rolesCode.addAll(CommonUtil.splitAsList(member.getString("roleCode")));
			}
		}
		return rolesCode;
	}

	public boolean isSystemSuperAdmin() throws Exception {
		return getRolesCode().contains(SUPERADMIN_ROLE);
	}
}
