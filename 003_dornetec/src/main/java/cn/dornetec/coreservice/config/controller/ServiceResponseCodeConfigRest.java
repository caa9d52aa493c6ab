/*
 * Stores and lists the response codes configured for one REST service record. save loads the
 * service by configId, replaces its whole response list with the entries parsed from the grid
 * JSON, and saves it through the DAO with an operation label. The two list endpoints read the same
 * list through dao.listResponseConfigs: one returns the beans as they are, the other builds a
 * text/value array for a select control.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

/**
 * API服务响应编码配置REST服务类
 *
 */
@BeanConfig(appId="core",beanId = "ServiceResponseCodeConfigRest",beanName = "服务响应编码配置",beanType="Controller",autowired = true,singleton = true,hotMode = true)
@RestConfig(url="/rest/core/services/responsecode")
public class ServiceResponseCodeConfigRest {

	private IActionUrlConfigDao dao;
	
	@RestConfig(configName = "保存服务响应编码配置",method = "POST",url="/save")
	@Params({@Param(id="configId",name="Rest服务的唯一id",required=true),
		@Param(id="GridData",name="要保存或更新的记录")          
	})
	public DocAndView save(String configId,String gridJsonData) throws Exception{
		P_ActionUrlConfigEntry serviceObj=dao.getRestById(configId);
		// The parsed list replaces the stored one rather than merging with it, so codes left out
		// of the grid are dropped on save.
		List<P_ServiceResponseConfigEntry> responseBeans=JsonUtil.jsonArray2Beans(gridJsonData, P_ServiceResponseConfigEntry[].class);
		serviceObj.setResponseBeans(responseBeans);
		
		dao.save(serviceObj,"修改","修改错误编码");
		
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}

	@RestConfig(configName = "列出Rest服务的所有输出编码配置",method = "GET",url="/listConfigs")
	@Params(@Param(id="configId",name="Rest服务的唯一id",required=true))
	public DocAndView listErrorCodesConfigByServiceId(String configId) throws Exception{
		List<P_ServiceResponseConfigEntry> paramsList=dao.listResponseConfigs(configId);
		return  ViewUtil.getJsonView(paramsList);
	}
	
	@RestConfig(configName = "列出API所有输出编码配置选择用",method = "GET",url="/listConfigs/select")
	@Params(@Param(id="configId",name="Rest服务的唯一id",required=true))
	public DocAndView listErrorCodesByServiceIdForSelect(String configId) throws Exception{
		List<P_ServiceResponseConfigEntry> objsList=dao.listResponseConfigs(configId);
		// The array is built by hand, with each entry as {"text":"code|message","value":"code"}.
		// Code 404 and message Not found give {"text":"404|Not found","value":"404"}, and an empty
		// list yields "[]".
		StringBuilder jsonStr=new StringBuilder();
		for(P_ServiceResponseConfigEntry errorCodeObj:objsList){
			if (jsonStr.length()>0){
				jsonStr.append(",");
			}
			jsonStr.append("{\"text\":\"").append(escapeJson(errorCodeObj.getCode())).append("|").append(escapeJson(errorCodeObj.getMessage()))
			.append("\",\"value\":\"").append(escapeJson(errorCodeObj.getCode())).append("\"}");
		}
		jsonStr.insert(0, "[").append("]");
		return  ViewUtil.getJsonView(jsonStr.toString());
	}

	private static String escapeJson(String s) {
		// String.valueOf turns null into the text "null". Backslashes are doubled before quotes
		// are escaped, so the backslash added for a quote is not doubled again.
		return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
