/*
 * Reports how many queued tasks each server has taken, by running a MongoDB aggregation over the
 * task collection obtained from the queue DAO. The pipeline can first keep only tasks created in a
 * time window. It then groups the tasks by serverId with a count, and the groups are reshaped into
 * flat documents and returned as JSON.
 */
package cn.dornetec.etl.process.task.controller;

import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl",beanId = "ETLProcessTaskReportRest", beanName = "ETL任务的报表", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/task/report")
public class ETLProcessTaskReportRest {

	@RestConfig(configName = "任务领取情况分布图", method = "GET", url = "/server/counts")
	@Params({ @Param(id = "startTime", name = "开始时间", required = false),@Param(id = "endTime", name = "结束时间", required = false)})
	public DocAndView serverRunCounts(String startTime,String endTime) throws Exception {
		List<Bson> filters = new ArrayList<Bson>();
		// The window applies only when both bounds are given; if either is missing, all tasks are
		// counted. createTime is compared as stored, inclusive at both ends.
		if (StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)) {
			filters.add(new Document("$match",
					new Document("createTime", new Document("$gte", startTime).append("$lte", endTime))));
		}
		filters.add(BsonDocument.parse(
				"{$group :{" +
				"      _id : {item:\"$serverId\"}," +
				"      total : {$sum : 1}}}"
				));
		// This caps the grouped output, which is the number of distinct servers, not the number of
		// tasks counted.
		filters.add(BsonDocument.parse("{ $limit :100000 }"));
		List<Document> docs = new ArrayList<Document>();
		AggregateIterable<Document> aggdocs = dao.getCollection().aggregate(filters);
		if(aggdocs!=null) {
			MongoCursor cursor = aggdocs.iterator();
			for (Iterator iterator = cursor; iterator.hasNext();) {
				 Document doc = (Document) iterator.next();
				 Document newdoc = new Document();
				 // Flattens each group, so {_id:{item:"s1"}, total:5} becomes {item:"s1",
				 // count:5}.
				 newdoc.putAll((Document) doc.get("_id"));
				 newdoc.put("count", doc.get("total"));
				 docs.add(newdoc);
			}
		}
		return ViewUtil.getJsonView(docs);
	}

	private IETLProcessTaskQueueDao dao;
}
