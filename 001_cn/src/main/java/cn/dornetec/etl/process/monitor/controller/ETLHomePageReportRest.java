/*
 * Home-page report endpoints built on MongoDB queries over process-instance records whose
 * pNodeType is "process". /home/count returns four documents titled "1" to "4". They hold today's
 * error and running figures, today's and all-time run counts, today's summed success and failure
 * record counts, and model, approval and data-source counts. /home/dailyruns and /home/avgruntime
 * each return parallel "date" and "total" arrays, newest first, grouped by start date and by
 * truncated start time.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.model.Filters;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 流程首页报表服务
 * @Title: ETLHomePageReportRest.java
 */
@BeanConfig(appId = "etl", beanId="ETLHomePageReportRest",beanName = "流程首页报表服务",beanType="Controller",autowired=true,singleton=true,hotMode=true)
@RestConfig(url="/rest/etl/process/report")
public class ETLHomePageReportRest {
	
	/**
	 * None of the three DAO fields is assigned in this class; they must be set before any endpoint
	 * runs, or the calls on them throw NullPointerException.
	 */
	private IETLProcessModelConfigDao processModelConfigDao;
	
	private IDataSourceConfigDao dataSourceConfigDao;
	
	private IETLProcessInstanceDao processInstanceDao;
	
	@RestConfig(configName="获取首页的流程运行统计数据",method="GET",url="/home/count")
	public DocAndView getToDayRunReportCount() throws Exception {
		String applicationId=RequestUtil.getString("applicationId");
		Document errorDoc=new Document();
		int totalToDayRunCount=0;
		int errorCount=0;
		List<Bson> filtersArray=new ArrayList<Bson>();
		// startDate is compared as a string with today's "yyyy-MM-dd", so only records storing
		// startDate in exactly that form are counted.
		filtersArray.add(new Document("$match", new Document("pNodeType", "process").append("applicationId", applicationId).append("startDate", new Document("$eq", DateTimeUtil.getNow("yyyy-MM-dd")))));
		// Groups today's runs by resultCode and counts each group; resultCode 0 is counted as an
		// error. Groups {0: 3} and {1: 7} give errorCount 3 and totalToDayRunCount 10.
		filtersArray.add(BsonDocument.parse("{$group :{_id : {resultCode:\"$resultCode\"},total : {$sum : 1}}}"));
		AggregateIterable<Document> aggdocs=processInstanceDao.getCollection().aggregate(filtersArray);
		if(aggdocs!=null) {
			for(Document aggdoc:aggdocs) {
				Document newdoc=new Document();
				newdoc.putAll(aggdoc.get("_id", Document.class));
				newdoc.put("total", aggdoc.get("total"));
				if(DocumentUtil.getInteger(newdoc, "resultCode")==0)
					errorCount+=newdoc.getInteger("total");
				totalToDayRunCount+=newdoc.getInteger("total");
			}
		}
		NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        String errorPercent="0";
        // Both counts must be non-zero, which avoids division by zero. The percentage keeps at
        // most two decimals and is parsed back to a double: 3/10 gives "30" and 30.0, while 1/3
        // gives "33.33".
        if(errorCount!=0&&totalToDayRunCount!=0)
        	errorPercent=numberFormat.format((float)errorCount/(float)totalToDayRunCount*100);
        // Running means currentStatus "current"; the application filter comes from
        // ETLApplicationUtil here, not from a direct applicationId match as in the aggregations.
        Bson filters=Filters.and(Filters.eq("pNodeType", "process"),Filters.eq("currentStatus", "current"));
        filters=ETLApplicationUtil.getApplicationFilters(filters, applicationId);
        int runingProcesssCount=MongoUtil.getCount(processInstanceDao.getCollection(), filters);
		errorDoc.put("title", "1");
		errorDoc.put("errorCount", errorCount);
		errorDoc.put("runingProcesssCount", runingProcesssCount);
		errorDoc.put("errorPercent", Double.parseDouble(errorPercent));
		
		Document successDoc=new Document();
		// No date condition, so totalRunCount covers every process run of the application.
		filters=ETLApplicationUtil.getApplicationFilters(Filters.eq("pNodeType", "process"), applicationId);
		int totalRunCount=MongoUtil.getCount(processInstanceDao.getCollection(),filters);
		successDoc.put("totalToDayRunCount", totalToDayRunCount);
		successDoc.put("totalRunCount", totalRunCount);
		successDoc.put("title", "2");
		
		Document timeDoc=new Document();
		timeDoc.put("title", "3");
		filtersArray=new ArrayList<Bson>();
		filtersArray.add(new Document("$match", new Document("pNodeType", "process").append("applicationId", applicationId).append("startDate", new Document("$eq", DateTimeUtil.getNow("yyyy-MM-dd")))));
		// Grouping on today's startDate yields at most one group; the loop still sums, so no group
		// leaves both totals at 0.
		filtersArray.add(BsonDocument.parse("{$group : {_id : {startDate:'$startDate'}, success : {$sum : '$processTotalSuccessCount'},error : {$sum : '$processTotalFailedCount'}}}"));
		aggdocs=processInstanceDao.getCollection().aggregate(filtersArray);
		int processTotalSuccessCount=0;
		int processTotalFailedCount=0;
		if(aggdocs!=null) {
			for(Document aggdoc:aggdocs) {
				processTotalSuccessCount+=DocumentUtil.getInteger(aggdoc, "success");
				processTotalFailedCount+=DocumentUtil.getInteger(aggdoc, "error");
			}
		}
		timeDoc.put("processTotalSuccessCount", processTotalSuccessCount);
		timeDoc.put("processTotalFailedCount", processTotalFailedCount);
		
		Document processDoc=new Document();
		processDoc.put("title", "4");
		int totalProcessCount=processModelConfigDao.getCountByCategoryId(applicationId, "*");
		int userProcessCount=processModelConfigDao.getCountByUserId(applicationId, AppContext.getUserId());
		// Equality on approverUserIds also matches when that field is an array containing the
		// current user, as MongoDB compares array elements.
		Bson filtersApprover=Filters.and(Filters.eq("approverUserIds",AppContext.getUserId()),Filters.eq("currentStatus","current"),Filters.eq("approverFlag", 1),Filters.eq("applicationId", applicationId));
		int approverProcessCount=MongoUtil.getCount(processInstanceDao.getCollection(), filtersApprover);
		processDoc.put("approverProcessCount",approverProcessCount);
		processDoc.put("totalProcessCount",totalProcessCount);
		processDoc.put("userProcessCount",userProcessCount);
		// Counts every data source configuration, with no application filter.
		processDoc.put("totalDataSourceCount",MongoUtil.getCount(dataSourceConfigDao.getCollection()));
		List<Document> docs=new ArrayList<Document>();
		docs.add(errorDoc);
		docs.add(successDoc);
		docs.add(timeDoc);
		docs.add(processDoc);
		return ViewUtil.getJsonView(docs);
	}
	
	@RestConfig(configName="获取最近几天时间段的每日流程运行数",method="GET",url="/home/dailyruns")
	@Params(@Param(id="dayNum",name="指定天数",defaultValue="15",required=true))
	public DocAndView getDailyRuns(int dayNum) throws Exception {
		// The $gte comparison works on "yyyy-MM-dd" strings because that layout sorts in date
		// order; this query has no applicationId condition.
		Date lastDate=DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 5, -dayNum);
		List<String> dateValues=new ArrayList<String>();
		List<Integer> totalValues=new ArrayList<Integer>();
		List<Bson> filters=new ArrayList<>();
		filters.add(BsonDocument.parse("{'$match':{\"pNodeType\":\"process\",\"startDate\":{$gte:'"+DateTimeUtil.formatDateTime(lastDate, "yyyy-MM-dd")+"'}}}"));
		filters.add(BsonDocument.parse("{$group : {_id : {startDate:\"$startDate\"}, total : {$sum : 1}}}"));
		filters.add(BsonDocument.parse("{'$sort':{_id:-1}}"));
		List<Document> docs=new ArrayList<Document>();
		AggregateIterable<Document> aggdocs=processInstanceDao.getCollection().aggregate(filters);
		if(aggdocs!=null) {
			for(Document doc:aggdocs) {
				Document newdoc=new Document();
				newdoc.putAll(doc.get("_id", Document.class));
				newdoc.put("total", doc.get("total"));
				// Both lists are filled in the same loop, so index i in "date" and "total" refers
				// to the same day, newest first after the descending sort.
				dateValues.add(newdoc.getString("startDate"));
				totalValues.add(DocumentUtil.getInteger(newdoc, "total"));
				docs.add(newdoc);
			}
		}
		Document doc=new Document();
		doc.put("date", dateValues);
		doc.put("total", totalValues);
		return ViewUtil.getJsonView(doc);
	}
	
	@RestConfig(configName="获取最近12小时内的数据传输量",method="GET",url="/home/avgruntime")
	public DocAndView getAvgRunTime() throws Exception {
		Date lastDate=DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 10, -12);
		List<String> dateValues=new ArrayList<String>();
		List<Integer> totalValues=new ArrayList<Integer>();
		List<Bson> filters=new ArrayList<>();
		// startTime is compared as a string, so the cutoff formatted with an empty pattern must
		// share the stored startTime layout for $gt to order correctly.
		filters.add(BsonDocument.parse("{'$match':{\"pNodeType\":\"process\",\"startTime\":{$gt:'"+DateTimeUtil.formatDateTime(lastDate, "")+"'}}},"));
		// $substr keeps the first 16 characters of startTime, so runs sharing them fall into one
		// bucket; with a "yyyy-MM-dd HH:mm:ss" layout that is one bucket per minute.
		filters.add(BsonDocument.parse("{'$project':{'startTime':{$substr:['$startTime',0,16]},processTotalSuccessCount:'$processTotalSuccessCount'}}"));
		// The group key is the time only, so each time value appears once in dateValues with its
		// summed total.
		filters.add(BsonDocument.parse("{$group : {_id : {startTime:'$startTime'}, total : {$sum : '$processTotalSuccessCount'}}}"));
		filters.add(BsonDocument.parse("{'$sort':{_id:-1}}"));
		AggregateIterable<Document> aggdocs=processInstanceDao.getCollection().aggregate(filters);
		if(aggdocs!=null) {
			for(Document doc:aggdocs) {
				Document newdoc=new Document();
				newdoc.putAll(doc.get("_id", Document.class));
				newdoc.put("total", doc.get("total"));
				dateValues.add(newdoc.getString("startTime"));
				// Each total is the summed processTotalSuccessCount for the bucket, read through
				// DocumentUtil.getInteger.
				totalValues.add(DocumentUtil.getInteger(newdoc, "total"));
			}
		}
		Document doc=new Document();
		doc.put("date", dateValues);
		doc.put("total", totalValues);
		return ViewUtil.getJsonView(doc);
	}
	
}
