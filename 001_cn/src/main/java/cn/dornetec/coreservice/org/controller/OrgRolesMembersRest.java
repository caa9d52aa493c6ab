/*
 * Serves REST endpoints for role-membership records: listing by member or by role, paged listing,
 * lookup by id, deletion and batch save. Every endpoint works through one role-members DAO, and
 * save() also reads roles to copy their names onto the records it stores. In save(), the ids in
 * DeleteIds are deleted first. Each grid row is then stored as a fresh record, unless a record
 * already links its role and member.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;
import cn.dornetec.framework.org.model.P_OrgRolesMembersEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId = "core", beanId = "OrgRolesMembersRest", beanName = "角色成员管理服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class OrgRolesMembersRest {
	/**
	 * Role-members DAO shared by all endpoints, resolved once in the constructor.
	 */
	private IOrgRolesMembersDao dao;

	public OrgRolesMembersRest() {
		dao = OrgDaoBeanFactory.getBean("OrgRolesMembersDao");
	}

	@RestConfig(configName = "根据成员code获取所有与角色的关系", method = "GET", url = "/rest/core/org/roles/members/listAllRolesMapMember")
	@Params({ @Param(id = "memberCode", name = "成员唯一编码", required = true ,sample="" ) ,@Param(id = "memberType", name = "成员类型", required = true ,sample="" )})
	public DocAndView listAllRolesByMemberCode() throws Exception {
		String memberCode = RequestUtil.getString("memberCode");
		String memberType = RequestUtil.getString("memberType");
		// Member code and type together select the relationships, and the resulting beans are
		// serialised as a JSON array.
		return ViewUtil.getJsonView(JsonUtil.beans2Json(dao.listRolesByMemberCode(memberCode,memberType)));
	}
	
	@RestConfig(configName = "获取所有角色成员列表", method = "GET", url = "/rest/core/org/roles/members/listAll")
	@Params({ @Param(id = "roleCode", name = "角色唯一id", required = true ,sample="" )  })
	public DocAndView listAll() throws Exception {
		String roleCode = RequestUtil.getString("roleCode");
		return ViewUtil.getJsonView(JsonUtil.beans2Json(dao.listAll(roleCode)));
	}
	
	@RestConfig(configName = "分页获取角色成员列表", method = "GET", url = "/rest/core/org/roles/members/listByPage")
	@Params({ @Param(id = "roleCode", name = "角色唯一id", required = true ,sample="" )  })
	public DocAndView listByPage() throws Exception {
		String roleCode = RequestUtil.getString("roleCode");
		// Only the current page's beans are returned, with no page metadata.
		return ViewUtil.getJsonView(JsonUtil.beans2Json( dao.listByPage(roleCode).getPageBeans()));
	}
	
	@RestConfig(configName = "删除角色成员数据", method = "POST", url = "/rest/core/org/roles/members/delete")
	@Params({ @Param(id = "roleCode", name = "角色唯一id", required = true ,sample="" )  })
	public DocAndView deleteById() throws Exception {
		// The ids parameter is handed to the DAO, and its result is returned under "number".
		String ids = RequestUtil.getString("ids");
		int r = dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}

	@RestConfig(configName = "根据id获取角色成员数据", method = "GET", url = "/rest/core/org/roles/members/{id}")
	@Params({ @Param(id = "id", name = "角色成员记录的_id", required = true ,sample="" ) })
	public DocAndView getById(@GetParam("id") String id) throws Exception {
		P_OrgRolesMembersEntry actionConfig = dao.getById(id);
		DocAndView dv = null;
		if (actionConfig == null) {
			dv = ViewUtil.getErrorView("Can't found the user by " + id);
		} else {
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		}
		return dv;
	}

	@RestConfig(configName = "保存或更新角色成员数据", method = "POST", url = "/rest/core/org/roles/members/save")
	@Params({ @Param(id = "DeleteIds", name = "要删除的id多个用逗号", required = false, sample=""),
			@Param(id = "GridData", name = "要保存的JSON", required = true, sample="" ) })
	public DocAndView save() throws Exception {
		// Deletions named in DeleteIds run before any row is processed.
		String deleteIds = RequestUtil.getString("DeleteIds");
		if (StringUtils.isNotBlank(deleteIds)) {
			dao.deleteByIds(deleteIds);
		}
		String gridJsonData = RequestUtil.getString("GridData");
		List<P_OrgRolesMembersEntry> paramsBean = JsonUtil.jsonArray2Beans(gridJsonData, P_OrgRolesMembersEntry[].class);
		int r = 0;
		for (P_OrgRolesMembersEntry obj : paramsBean) {
			String id = obj.getId();
			// An update is done as delete plus insert: the stored record is removed here and the
			// row is stored again below.
			if (id.length() > 10)// update
			{
				dao.deleteByIds(id);
			}
			// Every row goes on with an empty id, whether it arrived as new or as existing.
			obj.setId("");
			String rolceCode = obj.getRoleCode();
			// A row is stored only if it has a role code and no record already links that role to
			// the member. For example, resubmitting an unchanged existing row deletes it above, so
			// this check passes and the row is recreated.
			if (StringUtils.isNotBlank(rolceCode) && dao.getByMemberCode(obj.getRoleCode(), obj.getMemberCode()) == null) {
				IOrgRolesDao roleObj=OrgDaoBeanFactory.getBean("OrgRolesDao");
				P_OrgRolesEntry  orgRolesEntry = roleObj.getByRoleCode(obj.getRoleCode());
				
				// The role name is copied from the role record, not taken from the submitted row.
				obj.setRoleName(orgRolesEntry.getRoleName());
				dao.save(obj);
				// r counts only rows actually stored and is returned as "msg"; skipped rows are
				// not counted.
				r++;
			}
		}

		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		docAndView.getDoc().put("msg", r);
		return docAndView;
	}

}
