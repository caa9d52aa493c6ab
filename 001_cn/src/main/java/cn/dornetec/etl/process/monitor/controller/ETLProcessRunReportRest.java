/*
 * Builds a paged report of process definitions with run statistics for each one. It pages the
 * process model configs filtered by application and turns each config into a document. It then
 * adds run counts from the monitor DAO and totals summed from the instances listed for the current
 * date. The page bean is returned with its bean list replaced by these enriched documents.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.process.monitor.dao.IETLProcessMonitorDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 流程运行统计报表
 *
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessRunReportRest", beanName = "流程运行统计报表", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/monitor/report")
public class ETLProcessRunReportRest {
	
	// 流程定义处理Dao
    private IETLProcessModelConfigDao modelConfigDao;
    
    // 流程监控处理Dao
    private IETLProcessMonitorDao monitorDao;
	
	@RestConfig(configName = "分页列出流程统计信息", method = "GET", url = "/process")
	@Params({
        @Param(id = "pageNo", name = "当前页兼容page"),
        @Param(id = "pageSize", name = "每页显示数兼容rows"),
        @Param(id = "sort", name = "动态排序字段"),
        @Param(id = "order", name = "排序方向ASC|DESC"),
        @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
        @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
        @Param(id = "applicationId", name = "应用applicationId")
    })
	public DocAndView listByPage() throws Exception {

		String applicationId=RequestUtil.getString("applicationId");
		// The formatter prints the average run time without digit grouping and with at most three
		// fractional digits, so 1234.5678 becomes 1234.568.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(3);
		//  添加应用过滤条件
		Bson filters=ETLApplicationUtil.getApplicationFilters(null,applicationId);
		IBasePageBean<P_ETLProcessModelConfig> pageBean = this.modelConfigDao.listByPage(filters);
		
		List<P_ETLProcessModelConfig> processConfigs = pageBean.getPageBeans();
		List<Document> docs = new ArrayList<Document>();
		for(P_ETLProcessModelConfig processConfig : processConfigs){
			Document doc = DocumentUtil.bean2Doc(processConfig);
			docs.add(doc);
			
			//查询统计项
			int totalNum = this.monitorDao.getProcessRunStatusCount(processConfig.getProcessId(), "*");
			doc.put("totalNum", totalNum);
			
			int successNum = this.monitorDao.getProcessRunStatusCount(processConfig.getProcessId(), "1");
			doc.put("successNum", successNum);
			
			// Any run not counted under status 1 lands in errorNum, so 10 runs in total with 7
			// successful gives 3.
			doc.put("errorNum", (totalNum - successNum));
			
			//查询时间
			int totalRunTime = 0;
			int totalInsertCount = 0;
			int totalUpdateCount = 0;
			int totalDeleteCount = 0;
			int totalFaildCount = 0;
			//查询处理量
			List<Document> insDocs = this.monitorDao.listProcessInsByStartDate(processConfig.getProcessId(), DateTimeUtil.getNow("yyyy-MM-dd"));
			for(Document processDoc : insDocs){
				
				totalRunTime += processDoc.getInteger("totalRunTime", 0);
				
				totalInsertCount += processDoc.getInteger("insertSuccessCount", 0);
				totalUpdateCount += processDoc.getInteger("updateSuccessCount", 0);
				totalDeleteCount += processDoc.getInteger("deleteSuccessCount", 0);
				totalFaildCount += processDoc.getInteger("processTotalFailedCount", 0);
			}
			
			if(insDocs.size()>0){
				// The int division keeps whole milliseconds before the value is turned into
				// seconds. Runs of 1500 and 2001 ms sum to 3501, average to 1750 and print as
				// 1.75.
				double s=totalRunTime/insDocs.size();
				s=(s/1000.00);
				doc.put("avgRunTime", nf.format(s));
			}else{
				// With no instances for today, the average is shown as a dash instead of a number.
				doc.put("avgRunTime", "-");
			}
			
			doc.put("totalInsertCount", totalInsertCount);
			doc.put("totalUpdateCount", totalUpdateCount);
			doc.put("totalDeleteCount", totalDeleteCount);
			doc.put("totalFailedCount", totalFaildCount);
		}
		// The page bean carries the enriched documents in place of the raw config beans.
		pageBean.setPageBeans(null);
		pageBean.setPageDocs(docs);
		return ViewUtil.getJsonView(pageBean);
	}
	
	
}
