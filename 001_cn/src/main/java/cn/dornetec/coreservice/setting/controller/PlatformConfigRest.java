/*
 * Serves REST endpoints under /rest/core/platformConfig to list, read, save, delete and export
 * platform configuration entries, leaving storage to the dao field. Category scoping comes from
 * categoryService: listing is limited to the custom category, plus "root" for system super admins,
 * and an entry saved without a category goes into the custom category. Entries flagged as password
 * values are guarded: both value-lookup endpoints refuse them, and save passes their value through
 * DesUtil before storing it.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;
import cn.dornetec.framework.setting.service.IPlatformConfigCategoryService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@RestConfig(url = "/rest/core/platformConfig")
@BeanConfig(appId = "core", beanName = "平台设置服务类", beanType = "Controller", beanId = "PlatformConfigRest", autowired = true)
public class PlatformConfigRest {
	
	private IPlatformConfigDao dao;
	private IPlatformConfigCategoryService categoryService;
	
	@RestConfig(configName = "分页列出平台设置", url = "/list", method = "GET")
	public DocAndView listByPage() throws Exception {
		PlatformConfigCategoryEntry customCategory = categoryService.getCustomCategory();
		String categoryId = customCategory.getCategoryId();
		Bson filters = Filters.eq("categoryId",categoryId);
		// Ordinary users see only the custom category; system super admins also see entries whose
		// categoryId is "root".
		if(AppContext.getUserContext().isSystemSuperAdmin()){
			filters = Filters.or(Filters.eq("categoryId",categoryId),Filters.eq("categoryId","root"));
		}
		return ViewUtil.getJsonView(dao.listByPage(filters).toJson());
	}
	
	@RestConfig(configName = "根据id删除平台设置", url = "/delete", method = "POST")
	public DocAndView deleteById() throws Exception {
		String ids = RequestUtil.getString("ids");
		// ids goes to the dao as a single string (the export endpoint describes the same parameter
		// as comma-separated), and the count it reports is returned under "number".
		int r = dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "根据id列出平台设置", url = "/{id}", method = "GET")
	public DocAndView getById(@GetParam("id")String id) throws Exception {
		P_PlatformConfigEntry actionConfig = dao.getById(id);
		DocAndView dv;
		if(actionConfig == null){
			dv = ViewUtil.getErrorView("Can't found the data by " + id);
		}else{
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		}
		return dv;
	}
	
	@RestConfig(configName = "根据ConfigId获取平台设置值", url = "/value", method = "GET")
	public DocAndView getValueByConfigId() throws Exception {
		String configId = RequestUtil.getString("configId");
		// IdentityTokenPwd is refused by name, matched case-insensitively, before any lookup, so
		// it stays blocked even if its entry is not flagged as a password.
		if(configId.equalsIgnoreCase("IdentityTokenPwd")){
			return ViewUtil.getErrorView("Error:Can't get the "+ configId +" value!");
		}
		P_PlatformConfigEntry configObj = dao.getBeanByConfigId(configId);
		// An entry flagged as a password value is refused, but a configId with no entry falls
		// through and is still read by getByConfigId.
		if(configObj != null && configObj.getPasswordValue() == true){
			return ViewUtil.getErrorView("Error:Can't get the "+ configId +" value!");
		}
		String configValue = dao.getByConfigId(configId);
		DocAndView dv = ViewUtil.getJsonView();
		dv.getDoc().put("configValue", configValue);
		return dv;
	}
	
	@RestConfig(configName = "根据ConfigId获取平台设置值", url = "/jsonvalue", method = "GET")
	public DocAndView getJsonValueByConfigId() throws Exception {
		
		String configId = RequestUtil.getString("configId");
		P_PlatformConfigEntry configObj = dao.getBeanByConfigId(configId);
		// Stricter than /value: a missing entry is refused too, and the stored string itself is
		// given to getJsonView rather than placed under a configValue key.
		if(configObj != null && configObj.getPasswordValue() == false){
			String configValue = dao.getByConfigId(configId);
			return ViewUtil.getJsonView(configValue);
		}
		return ViewUtil.getErrorView("本服务不允许获取加密的配置值或者配置不存在!");
		
	}
	
	@RestConfig(configName = "保存或更新平台设置", url = "/save", method = "POST")
	public DocAndView save() throws Exception {
		P_PlatformConfigEntry obj = RequestUtil.getBean(P_PlatformConfigEntry.class);
		String configValue = obj.getConfigValue();
		// For a password entry with a non-blank value, the value is decrypted and then encrypted
		// again, so the stored value is the output of encrypt; blank values and non-password
		// entries are stored unchanged.
		if(obj.getPasswordValue() == true && StringUtils.isNotBlank(configValue)){
			configValue = DesUtil.decrypt(configValue);
			configValue = DesUtil.encrypt(configValue);;
		}
		obj.setConfigValue(configValue);
		if(StringUtils.isBlank(obj.getCategoryId())){
			PlatformConfigCategoryEntry customCategory = categoryService.getCustomCategory();
			obj.setCategoryId(customCategory.getCategoryId());
		}
		dao.save(obj);
		// After the write, ConfigUtil's cache entry keyed by this configId is removed.
		ConfigUtil.removeCache(obj.getConfigId());
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}
	
	@RestConfig(configName = "导出应用配置", url = "/export", method = "POST")
	@Params({
		@Param(id = "ids", name = "根据id导出应用配置多个用逗号分隔", required = true)
	})
	public DocAndView exportById(String ids) throws Exception {
		String fileName = "";
		List<P_PlatformConfigEntry> configList = dao.listByIds(ids);
		List<Document> outdocs = new ArrayList<Document>();
		for (P_PlatformConfigEntry cfgObj : configList) {
			Document outdoc = new Document();
			// The file name is the first non-blank configName; if ids match nothing, fileName
			// stays empty and outdocs stays empty.
			if(StringUtils.isBlank(fileName)){
				fileName = cfgObj.getConfigName();
			}
			// Each entry gets its own Document keyed by P_PlatformConfigEntry's @Table name, so
			// ids "a,b" matching two entries give two one-key documents.
			outdoc.put(P_PlatformConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
		return ViewUtil.getSuccessView(filePath);
	}
	
	
}
