/*
 * Builds JSON data for selection trees. The department endpoint returns the top-level company JSON
 * when no deptCode is given. Otherwise it returns that department's sub-departments together with
 * their people. The permission and role endpoint reads every permission config and every role. It
 * wraps them as leaf nodes under two fixed root nodes with title, value, key and isLeaf fields.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;
import cn.dornetec.framework.org.service.OrgDepartmentsLogic;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "OrgBaseServiceRest", beanName = "组织机构公共服务类", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class OrgBaseServiceRest {

	/**
	 * The logic bean is resolved once, when this singleton controller is built, and then shared by
	 * all requests.
	 */
	private OrgDepartmentsLogic orgDepartmentsLogic = (OrgDepartmentsLogic) BeanFactory.getBean("OrgDepartmentsLogic");

	@RestHelp(value="获取指定部门以及人员和所有子部门的JSON对像人员选择用")
	@RestConfig(configName = "人员选择树TreeJson", method = "GET", url = "/rest/base/org/dept/getPersonJsonByDeptId")
	public DocAndView getDeptAndPersonTreeJsonByDeptCode() throws Exception {
		String jsonStr = "";
		String parentDepartmentCode = RequestUtil.getString("deptCode");
		// A blank or missing deptCode selects the company-level tree instead of a department
		// subtree.
		if (StringUtils.isBlank(parentDepartmentCode)) {
			// 如果没有输入部门编码,则返回他所有一级部门
			jsonStr = orgDepartmentsLogic.getCompanyJson();
		} else {
			// 根据部门编码,查询该部门下的所有子部门以及这些部门存在的人员,并一致返回
			jsonStr = orgDepartmentsLogic.getSubDepartmentAndPersionJsonForSelect(parentDepartmentCode);
		}
		// The string built by the logic layer is passed through without reparsing.
		return ViewUtil.getJsonView(jsonStr);
	}

	@RestConfig(configName = "权限及角色选择树", method = "GET", url = "/rest/base/org/permission_roles/select")
	public DocAndView listPermissionAndRoles() throws Exception {
		Document acldoc=new Document();
		acldoc.put("title", "权限列表");
		acldoc.put("value", "--");
		acldoc.put("key", "aclList");
		acldoc.put("isLeaf",false);
		// The children list is attached before it is filled. Later adds appear in the node because
		// it holds the same list.
		List<Document> subdocs=new ArrayList<Document>();
		acldoc.put("children", subdocs);
		IPermissionConfigDao acldao=PermissionLogic.getPermissionConfigDao();
		List<P_PermissionConfigEntry> configList=acldao.listAll();
		for (P_PermissionConfigEntry cfgObj : configList) {
			Document subdoc=new Document();
			subdoc.put("title", cfgObj.getPermissionName());
			subdoc.put("value", cfgObj.getPermissionId());
			// value and key are both the permission id, so a selected leaf yields the id.
			subdoc.put("key", cfgObj.getPermissionId());
			subdoc.put("isLeaf",true);
			subdocs.add(subdoc);
		}
		
		Document roledoc=new Document();
		roledoc.put("title", "角色列表");
		roledoc.put("value", "-");
		roledoc.put("key", "rolesList");
		roledoc.put("isLeaf",false);
		List<Document> rolesubdocs=new ArrayList<Document>();
		roledoc.put("children", rolesubdocs);
		// Roles come from the org DAO factory, while permissions come from PermissionLogic's DAO.
		IOrgRolesDao roledao=(IOrgRolesDao)OrgDaoBeanFactory.getBean("OrgRolesDao");
		List<P_OrgRolesEntry> configRoleList=roledao.listAll();
		for (P_OrgRolesEntry cfgObj : configRoleList) {
			Document subdoc=new Document();
			subdoc.put("title", cfgObj.getRoleName());
			subdoc.put("value", cfgObj.getRoleCode());
			// Role leaves use the role code as both value and key.
			subdoc.put("key", cfgObj.getRoleCode());
			subdoc.put("isLeaf",true);
			rolesubdocs.add(subdoc);
		}	
		
		// The response is always a two-element array, permissions root first and roles root
		// second. Empty tables give roots with empty children lists.
		List<Document> returnDocs=new ArrayList<Document>();
		returnDocs.add(acldoc);
		returnDocs.add(roledoc);
		return ViewUtil.getJsonView(returnDocs);
	}
	
}
