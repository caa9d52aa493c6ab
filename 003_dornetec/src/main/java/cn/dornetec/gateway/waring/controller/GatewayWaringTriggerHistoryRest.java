/*
 * Lists, deletes and clears the trigger history records of alert rules, each handler passing
 * request values straight to the history DAO and wrapping the result in a view. Records belong to
 * a rule through parentId: listing and clearing work on one rule, deletion on explicit record ids.
 */
package cn.dornetec.gateway.waring.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.waring.dao.IGatewayWaringTriggerHistoryDao;
import cn.dornetec.gateway.waring.model.GatewayWaringTriggerHistoryEntry;
import cn.dornetec.gateway.waring.service.WaringRuleConfigServiceUtil;

@BeanConfig(appId="core",beanId="GatewayWaringTriggerHistoryRest", beanName = "网关触发器的历史消息列表",beanType = "Controller",autowired = true,singleton = true,hotMode=true)
@RestConfig(url = "/rest/core/waring/history")
public class GatewayWaringTriggerHistoryRest{
	@NotAutowired
	private IGatewayWaringTriggerHistoryDao dao=WaringRuleConfigServiceUtil.getGatewayWaringTriggerHistoryDao();

	@RestConfig(configName = "删除日志", method = "POST", url = "/delete")
	@Params({
		@Param(id = "ids", name="唯一ids", required = true, tip="ids不能为空")
	})
	public  DocAndView deleteById() throws Exception{
		String ids=RequestUtil.getString("ids");
		// r is whatever deleteByIds reports, returned unchanged as "number".
		int r=dao.deleteByIds(ids);
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "分页列出日志", method = "GET", url = "/list")
	@Params({
		@Param(id = "PageNo", name="当前页兼容page"),
		@Param(id = "pageSize", name="每页显示数兼容rows"),
		@Param(id = "sort", name="动态排序字段"),
		@Param(id = "order", name="排序方向ASC|DESC"),
		@Param(id = "filters", name="动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
		@Param(id = "searchFilters", name="动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
		@Param(id = "parentId", name="预警规则的唯一id", required = true)
    })
	public  DocAndView listByPage() throws Exception{	
		String parentId=RequestUtil.getString("parentId");
		// Only parentId is passed to the DAO; the other parameters listed above are not read in
		// this handler.
		IBasePageBean<GatewayWaringTriggerHistoryEntry> pageBean=dao.listByPage(parentId);
		return ViewUtil.getJsonView(pageBean);
	}
	
	@RestConfig(configName = "清空日志", method = "POST", url = "/clear")
	@Params({
		@Param(id = "parentId", name="预警规则的唯一id", required = true)
	})
	public  DocAndView clear(String parentId) throws Exception{
		// The reply is a fixed "ok" carrying no count of what dao.clear removed.
		dao.clear(parentId);
		return ViewUtil.getSuccessView("ok");
	}
}
