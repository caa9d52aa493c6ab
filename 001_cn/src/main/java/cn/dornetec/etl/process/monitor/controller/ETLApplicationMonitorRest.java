/*
 * REST controller under /rest/etl/apps with three GET endpoints. Each one reads the request's
 * context document and passes it unchanged to a statistics service bean fetched from Spring. It
 * returns that service's list of documents as a JSON view. The grouping itself happens in the
 * services; this class only connects request, service and view.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.process.monitor.service.statistics.ETLApiStateStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.ETLDataSourceStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.ETLExecuteTypeStatisticsService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "etl", beanId="ETLApplicationMonitorRest",beanName = "ETL应用管理服务类",beanType="Controller",autowired=true,singleton=true,hotMode=true)
@RestConfig(url="/rest/etl/apps")
public class ETLApplicationMonitorRest {
	
	@RestConfig(configName="根据应用ID列出各个流程数据源的分组聚合统计",method="GET",url="/listAllDataSource")
	public DocAndView listAllDataSource() throws Exception {
		Document doc=RequestUtil.getContextDocument();
		// The service is looked up from the Spring context on each request rather than held in a
		// field.
		ETLDataSourceStatisticsService dataSourceStatisticsService=SpringbootUtil.getBean(ETLDataSourceStatisticsService.class);
		// The whole context document is forwarded; which keys decide the grouping is settled
		// inside the service.
		List<Document> ss=dataSourceStatisticsService.statisticsExec(doc);
		return ViewUtil.getJsonView(ss);
	}
	
	@RestConfig(configName="根据应用ID列出流程执行类型的分组聚合统计",method="GET",url="/listAllExecuteType")
	public DocAndView listAllExecuteType() throws Exception {
		Document doc=RequestUtil.getContextDocument();
		ETLExecuteTypeStatisticsService executeTypeStatisticsService=SpringbootUtil.getBean(ETLExecuteTypeStatisticsService.class);
		// Same flow as listAllDataSource, using the execute-type statistics service.
		List<Document> documents=executeTypeStatisticsService.statisticsExec(doc);
		return  ViewUtil.getJsonView(documents);
	}
	
	@RestConfig(configName="根据应用ID列出流程api调用状态的分组聚合统计",method="GET",url="/listAllApiState")
	public DocAndView listAllApiState() throws Exception {
		Document doc=RequestUtil.getContextDocument();
		ETLApiStateStatisticsService apiStateStatisticsService=SpringbootUtil.getBean(ETLApiStateStatisticsService.class);
		// Same flow again, using the API-state statistics service.
		List<Document> documents=apiStateStatisticsService.statisticsExec(doc);
		return  ViewUtil.getJsonView(documents);
	}
	
}
