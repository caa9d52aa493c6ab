/*
 * Serves HTTP endpoints for permission configuration records: a dropdown list, a paged list,
 * lookup by id, save, delete and an existence check. Every handler goes through the one permission
 * config DAO taken from PermissionLogic. Each reads request values with RequestUtil or a path
 * parameter and returns a JSON DocAndView built by ViewUtil. Only the dropdown list assembles JSON
 * text itself, escaping each field with escapeJson first.
 */
package cn.dornetec.coreservice.permission.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

/**
 * 权限配置管理服务类
 */
@BeanConfig(
		appId = "core",
		beanId = "PermissionConfigRest",
		beanName = "权限配置管理服务类",
		beanType = "Controller",
		autowired = true,
		singleton = true,
		hotMode = true)
public class PermissionConfigRest {
	/**
	 * The DAO comes from PermissionLogic when the instance is constructed and is shared by every
	 * handler below.
	 */
	@NotAutowired
	private IPermissionConfigDao dao=PermissionLogic.getPermissionConfigDao();
	
	@RestHelp("所有权限(下拉列表选择用)")
	@RestConfig(configName = "所有权限列表选择用", url = "/rest/core/permission/select", method = "GET")
	public DocAndView listAllPermissions() throws Exception {
		List<P_PermissionConfigEntry> configList = this.dao.listAll();
		StringBuilder jsonStr = new StringBuilder();
		// Each entry's text is the appId and the permission name joined by a dot, so app core with
		// name Edit shows as core.Edit. Its value is the permission id. Commas go between objects
		// only after the first one.
		for(P_PermissionConfigEntry cfgObj : configList) {
			if (jsonStr.length() > 0) {
				jsonStr.append(",");
			}
			
			jsonStr.append("{\"text\":\"")
			.append(escapeJson(cfgObj.getAppId()))
			.append(".")
			.append(escapeJson(cfgObj.getPermissionName()))
			.append("\",\"value\":\"")
			.append(escapeJson(cfgObj.getPermissionId()))
			.append("\"}");
		}
		
		// Wrapping after the loop keeps an empty result valid as [].
		jsonStr.insert(0, "[").append("]");
		DocAndView docAndView = ViewUtil.getJsonView(jsonStr.toString());
		return docAndView;
	}
	
	@RestConfig(configName = "分页列出权限配置", url = "/rest/core/permissions/listByPage", method = "GET")
	public DocAndView listByPage() throws Exception {
		// The paged result serializes itself through toJson before it is wrapped in the view.
		DocAndView docAndView=ViewUtil.getJsonView(this.dao.listByPage().toJson());
		return docAndView;
	}
	
	@RestConfig(configName = "删除权限配置", url = "/rest/core/permissions/delete", method = "POST")
	public DocAndView deleteById() throws Exception {
		String ids=RequestUtil.getString("ids");
		int r=this.dao.deleteByIds(ids);
		DocAndView docAndView=ViewUtil.getJsonView();
		// number is the count returned by deleteByIds for the raw ids string.
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "获取权限配置信息", url = "/rest/core/permissions/{id}", method = "GET")
	public DocAndView getById(@GetParam("id") String id) throws Exception {
		
		P_PermissionConfigEntry actionConfig=this.dao.getById(id);
		DocAndView dv;
		// An unknown id produces an error view naming that id rather than an empty JSON body.
		if(actionConfig==null){
			dv=ViewUtil.getErrorView("Can't found the data by "+id);
		}else{
			dv=ViewUtil.getJsonView(actionConfig.toJson());
		}
		return dv;
	}
	
	@RestConfig(configName = "保存权限配置", url = "/rest/core/permissions/save", method = "POST")
	public DocAndView save() throws Exception {
		// RequestUtil.getBean builds the entry from request parameters. The response reports state
		// true and msg 1 once save returns, and failures propagate as exceptions.
		P_PermissionConfigEntry obj=(P_PermissionConfigEntry)RequestUtil.getBean(P_PermissionConfigEntry.class);
		
		this.dao.save(obj);
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}
	
	@RestConfig(configName = "验证权限的唯一Id是否已存在", url = "/rest/core/permissions/validatePermissionId", method = "POST")
	public DocAndView validate() throws Exception {
		String id=RequestUtil.getString("id");
		String fieldName=RequestUtil.getString("fieldName");
		String fieldValue=RequestUtil.getString("fieldValue");
		boolean isExist=this.dao.isExistFieldValue(id, fieldName, fieldValue);
		DocAndView docAndView=ViewUtil.getJsonView();
		// state reports whether fieldValue already exists for fieldName, so true means the value
		// is taken. id is passed to the DAO unchanged.
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}
	
	private static String escapeJson(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
