/*
 * Exposes HTTP endpoints for role records: a dropdown list, a paged list, lookup by id, save,
 * delete and a code uniqueness check. Each handler reads its inputs through RequestUtil or a path
 * parameter. It calls the role DAO, or OrgRolesLogic for paging, and wraps the result in a JSON
 * DocAndView from ViewUtil. Only the dropdown list builds JSON text by hand, passing each role
 * name and code through jsonEscape before placing it inside string literals.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;
import cn.dornetec.framework.org.service.OrgRolesLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

@BeanConfig(
		appId = "core",
		beanId = "OrgRolesRest",
		beanName = "角色管理服务",
		beanType = "Controller",
		autowired = false,
		singleton = true,
		hotMode = true)
public class OrgRolesRest {
	/**
	 * Both collaborators are looked up by bean id when the object is built, so every request
	 * reuses the same DAO and logic instances for the life of this bean.
	 */
	private IOrgRolesDao dao = (IOrgRolesDao)OrgDaoBeanFactory.getBean("OrgRolesDao");
	private OrgRolesLogic orgRolesLogic = (OrgRolesLogic)BeanFactory.getBean("OrgRolesLogic");
	
	@RestHelp("角色下拉列表选择用")
	@RestConfig(configName = "获取所有角色列表", url = "/rest/core/org/roles", method = "GET")
	public DocAndView listAllRoles() throws Exception {
		List<P_OrgRolesEntry> configList = this.dao.listAll();
		StringBuilder jsonStr = new StringBuilder();
		// Each role becomes one object with its name as text and its code as value. A comma is
		// added only when the buffer already holds an earlier object, so two roles give
		// [{"text":"A","value":"a"},{"text":"B","value":"b"}].
		for(P_OrgRolesEntry cfgObj : configList) {
			if (jsonStr.length() > 0) {
				jsonStr.append(",");
			}
			
			jsonStr.append("{\"text\":\"")
			.append(jsonEscape(cfgObj.getRoleName()))
			.append("\",\"value\":\"")
			.append(jsonEscape(cfgObj.getRoleCode()))
			.append("\"}");
		}
		
		// The brackets are added after the loop, so an empty role list still yields the valid
		// array [].
		jsonStr.insert(0, "[").append("]");
		DocAndView docAndView = ViewUtil.getJsonView(jsonStr.toString());
		return docAndView;
	}
	
	/**
	 * 分页获取角色信息
	 */
	@RestConfig(configName = "分页获取角色列表", url = "/rest/core/org/roles/list", method = "GET")
	public DocAndView listByPage() throws Exception {
		DocAndView docAndView=ViewUtil.getJsonView(orgRolesLogic.listRolesByPage());
		return docAndView;
	}
	
	
	/**
	 * 删除角色信息
	 */
	@RestConfig(configName = "删除角色信息", url = "/rest/core/org/roles/delete", method = "POST")
	public DocAndView deleteById() throws Exception {
		String ids=RequestUtil.getString("ids");
		int r=dao.deleteByIds(ids);
		DocAndView docAndView=ViewUtil.getJsonView();
		// number carries the count that deleteByIds reports for the raw ids string, passed through
		// unchanged.
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	
	@RestConfig(configName = "根据id获取角色信息", url = "/rest/core/org/roles/{id}", method = "GET")
	public DocAndView getById(@GetParam("id") String id) throws Exception {
		P_OrgRolesEntry actionConfig=dao.getById(id);
		DocAndView dv;
		// A role that is not found yields an error view instead of a JSON body.
		if(actionConfig==null){
			dv=ViewUtil.getErrorView("Can't found the user by "+id);
		}else{
			dv=ViewUtil.getJsonView(actionConfig.toJson());
		}
		return dv;
	}
	
	/**
	 * 保存或更新角色信息
	 */
	@RestConfig(configName = "保存或更新角色信息", url = "/rest/core/org/roles/save", method = "POST")
	public DocAndView save() throws Exception {
		P_OrgRolesEntry obj=(P_OrgRolesEntry)RequestUtil.getBean(P_OrgRolesEntry.class);
		dao.save(obj);
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		// msg is the constant 1 once save returns. A failure reaches the caller only as a thrown
		// exception.
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}
	
	/**
	 * 返回{state:true/false}
	 */
	@RestHelp("验证角色编码是否已经存在")
	@RestConfig(configName = "验证角色id是否已存在", url = "/rest/core/org/roles/validate", method = "POST")
	public DocAndView validateRoleCode() throws Exception {
		String id=RequestUtil.getString("id");
		String fieldName=RequestUtil.getString("fieldName");
		String fieldValue=RequestUtil.getString("fieldValue");
		boolean isExist=dao.isExistFieldValue(id, fieldName, fieldValue);
		DocAndView docAndView=ViewUtil.getJsonView();
		// state is true when the DAO finds fieldValue already stored under fieldName. id is
		// forwarded to the DAO unchanged.
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}

	private static String jsonEscape(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
