/*
 * REST endpoints for managing cluster server status records, with every read and delete going
 * through the injected status DAO. Deletion can target specific ids or all records, and master
 * switching is passed to ClusterServerServiceUtil. The paged listing adds a time-label string for
 * each server's memory samples. The two selection lists trim or deduplicate the records before
 * returning them.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ClusterServerServiceRest", beanName = "集群服务器管理服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/cluster/server")
public class ClusterServerServiceRest {
	
	/**
	 * Never assigned in this class; the bean annotation sets autowired = true, and every endpoint
	 * except changeMasterServer uses this field.
	 */
	private IClusterServerStatusDao serverDao;
	
	@RestConfig(configName = "删除集群服务器", method = "POST", url = "/delete")
	@Params({ @Param(id = "ids", required = true, name = "唯一ids", tip = "ids不能为空") })
	public DocAndView deleteById() throws Exception {
		// The ids string is handed to the DAO without any splitting, and the returned count is
		// reported as "number".
		String ids = RequestUtil.getString("ids");
		int r = serverDao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}

	@RestConfig(configName = "手动切换主服务器", method = "POST", url = "/changeMasterServer")
	@Params({ @Param(id = "serverId", name = "主服务器serverId") })
	public DocAndView changeMasterServer(String serverId) throws Exception {
		// serverId is optional in the parameter list, so it can reach the util as null.
		ClusterServerServiceUtil.changeMasterServer(serverId);
		return ViewUtil.getSuccessView("ok");
	}
	
	@RestConfig(configName = "Drop所有集群服务器", method = "POST", url = "/clear")
	public DocAndView clear() throws Exception {
		// Removes every status record in one call, with no filter.
		serverDao.deleteAll();
		return ViewUtil.getSuccessView("Y");
	}
	

	@RestConfig(configName = "分页列出所有集群服务器", method = "GET", url = "/listByPage")
	@Params({
			@Param(id = "PageNo", name = "当前页兼容page"),
			@Param(id = "pageSize", name = "每页显示数兼容rows"),
			@Param(id = "sort", name = "动态排序字段"),
			@Param(id = "order", name = "排序方向ASC|DESC"),
			@Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
			@Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}") })
	
	public DocAndView listByPage() throws Exception {
		// Paging, sorting and filter parameters are not read here; the DAO's listByPage gets no
		// arguments.
		IBasePageBean<P_ClusterServerStatusEntry> pageBean = serverDao.listByPage();
		Date tmpDate = DateTimeUtil.getNowDate();
		for(P_ClusterServerStatusEntry clusterServerStatusEntry : pageBean.getPageBeans()) {
			String memoryUsageDateTime = "";
			// Memory usage is a comma-separated string, and one label is made for each element.
			String[] memoryUsageArray = clusterServerStatusEntry.getMemoryUsage().split(",");
			int s = 0;			
			// one sample every 30 seconds, going back from now
			for(String memoryUsage : memoryUsageArray) {
				s -= 30;
				// The HH:mm format drops seconds, so neighbouring labels can match. At 10:00:00
				// with three samples, the offsets -30, -60 and -90 give "09:59", "09:59" and
				// "09:58".
				String dtime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(tmpDate, Calendar.SECOND, s), "HH:mm");
				// The first label is stored without a comma. Each later, older label is put in
				// front, so the example ends as "09:58,09:59,09:59" in ascending time order.
				if (StringUtils.isBlank(memoryUsageDateTime)) {
					memoryUsageDateTime = dtime;
					continue;
				}
				memoryUsageDateTime = dtime + "," + memoryUsageDateTime;
			}		
			clusterServerStatusEntry.setMemoryUsageDateTime(memoryUsageDateTime);
		}
		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "列出所有集群服务器(选择时用)", method = "GET", url = "/list")
	public DocAndView listAll() throws Exception {
		List<P_ClusterServerStatusEntry> servers = serverDao.listAll();
		for(P_ClusterServerStatusEntry server : servers) {
			// The memory sample string is cleared on each returned record, because the selection
			// list doesn't need it.
			server.setMemoryUsage(null);
		}
		return ViewUtil.getJsonView(servers);
	}
	
	@RestConfig(configName = "列出所有集群服务器的ServiceName(选择时用)", method = "GET", url = "/serviceName/list")
	public DocAndView listAllServiceName() throws Exception {
		List<P_ClusterServerStatusEntry> servers = serverDao.listAll();
		List<Document> docs = new ArrayList<Document>();
		HashMap<String,String> serverMap = new HashMap<String,String>();
		for(P_ClusterServerStatusEntry serverObj : servers) {
			// The map acts as a seen-set. The first server with each service name produces a
			// document, and later ones are skipped, keeping first-seen order. A null name is a
			// valid HashMap key, so it is kept only once.
			if (serverMap.containsKey(serverObj.getCurrentServiceName())) {
				continue;
			}
			serverMap.put(serverObj.getCurrentServiceName(), serverObj.getCurrentServiceName());
			Document doc = new Document();
			doc.put("serviceName", serverObj.getCurrentServiceName());
			docs.add(doc);
		}
		return ViewUtil.getJsonView(docs);
	}
}
