/*
 * Serves REST endpoints under /rest/core/platform/temlateconfigs to list, read, save, delete and
 * export P_PlatformTemlateConfig records, leaving storage to the dao field and answering each
 * request with a DocAndView. Unlike the platform settings controller, listing takes no filter,
 * saving stores the request bean with no category default or cache removal, and /value returns any
 * stored value with no password check.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformTemlateConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@RestConfig(url = "/rest/core/platform/temlateconfigs")
@BeanConfig(appId = "core", beanName = "系统模板及代码配置", beanType = "Controller", beanId = "PlatformTemlateConfigRest",autowired = true,singleton = true,hotMode = true)
public class PlatformTemlateConfigRest {
	
	private IPlatformTemlateConfigDao dao;
	
	@RestConfig(configName = "分页列出应用设置", url = "/list", method = "GET")
	public DocAndView listByPage() throws Exception {
		// No filter is passed, so every caller pages over all template configs.
		return ViewUtil.getJsonView(dao.listByPage().toJson());
	}
	
	@RestConfig(configName = "根据id删除应用设置", url = "/delete", method = "POST")
	public DocAndView deleteById() throws Exception {
		String ids = RequestUtil.getString("ids");
		// ids goes to the dao as a single string, and the count it reports is returned under
		// "number".
		int r = dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "根据id列出应用设置", url = "/{id}", method = "GET")
	public DocAndView getById(@GetParam("id")String id) throws Exception {
		P_PlatformTemlateConfig actionConfig = dao.getById(id);
		DocAndView dv;
		// A missing id gives an error view that names the id.
		if(actionConfig == null){
			dv = ViewUtil.getErrorView("Can't found the data by " + id);
		}else{
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		}
		return dv;
	}
	
	/**
	 * Mapped to POST here rather than GET; whatever getByConfigId returns is put under
	 * configValue, with no check on the kind of entry.
	 */
	@RestConfig(configName = "根据ConfigId获取设置值", url = "/value", method = "POST")
	public DocAndView getValueByConfigId() throws Exception {
		String configId = RequestUtil.getString("configId");
		String configValue = dao.getByConfigId(configId);
		DocAndView dv = ViewUtil.getJsonView();
		dv.getDoc().put("configValue", configValue);
		return dv;
	}
	
	@RestConfig(configName = "保存或更新应用设置", url = "/save", method = "POST")
	public DocAndView save() throws Exception {
		P_PlatformTemlateConfig obj = RequestUtil.getBean(P_PlatformTemlateConfig.class);
		// The bean is saved exactly as bound from the request, and the response always carries
		// state true and msg 1.
		dao.save(obj);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}
	
	@RestConfig(configName = "导出平台模板代码配置", url = "/export", method = "POST")
	@Params({
		@Param(id = "ids", name = "根据id导出模板代码配置多个用逗号分隔", required = true)
	})
	public DocAndView exportById(String ids) throws Exception {
		String fileName = "";
		List<P_PlatformTemlateConfig> configList = dao.listByIds(ids);
		List<Document> outdocs = new ArrayList<Document>();
		for (P_PlatformTemlateConfig cfgObj : configList) {
			Document outdoc = new Document();
			// Works like the platform-config export: fileName is the first non-blank configName
			// and stays empty when no ids match.
			if(StringUtils.isBlank(fileName)){
				fileName = cfgObj.getConfigName();
			}
			// Each record becomes a one-key Document keyed by P_PlatformTemlateConfig's @Table
			// name and holding the bean converted by DocumentUtil.
			outdoc.put(P_PlatformTemlateConfig.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
		return ViewUtil.getSuccessView(filePath);
	}
	
	
}
