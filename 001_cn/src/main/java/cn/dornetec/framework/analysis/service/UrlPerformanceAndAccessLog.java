/*
 * Computes API response statistics by loading access-log documents from the system database and
 * averaging their totalTime values in memory.
 */
package cn.dornetec.framework.analysis.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

/**
 * API的性能: 按访问日志(P_ActionUrlAccessLog表)统计
 */
public class UrlPerformanceAndAccessLog {

	/** API或路由(id)的平均响应时间(毫秒,averageResTime)与访问次数(totalAccessNum) */
	public static ConcurrentHashMap<String, Long> getAverageResTimeByUrl(String id) throws Exception {
		// Loads every log whose serviceId equals id into memory at once.
		List<Document> logs = MongoUtil.listDocs(AppContext.getSystemMongoDbName(), "P_ActionUrlAccessLog", Filters.eq("serviceId", id));
		long totalTime = 0;
		for (Document log : logs) {
			// A log without totalTime counts as 0 but still adds to the count, which lowers the
			// average: times of 100 and 200 plus one missing value give 300/3 = 100.
			totalTime += ((Number) log.get("totalTime", 0)).longValue();
		}
		ConcurrentHashMap<String, Long> result = new ConcurrentHashMap<String, Long>();
		// Integer division truncates, so times of 100 and 101 give 100; with no logs the average
		// is 0 rather than a division by zero.
		result.put("averageResTime", logs.isEmpty() ? 0 : totalTime / logs.size());
		result.put("totalAccessNum", (long) logs.size());
		return result;
	}

	/** 所有API和路由的平均响应时间(毫秒) */
	public static long getAverageResTime() throws Exception {
		long totalTime = 0;
		// Reads the whole collection, so cost grows with the size of the log.
		List<Document> logs = MongoUtil.listAllDocs(AppContext.getSystemMongoDbName(), "P_ActionUrlAccessLog");
		for (Document log : logs) {
			totalTime += ((Number) log.get("totalTime", 0)).longValue();
		}
		return logs.isEmpty() ? 0 : totalTime / logs.size();
	}

	/** 访问总次数(totalAccessNum) */
	public static HashMap<String, Integer> getTotalAccessNum() throws Exception {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		// Counts in the database rather than loading the documents.
		result.put("totalAccessNum", MongoUtil.getCount(AppContext.getSystemMongoDbName(), "P_ActionUrlAccessLog"));
		return result;
	}
}
