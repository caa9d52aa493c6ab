/*
 * Writes API access and exception records into the system MongoDB database through one shared
 * instance.
 */
package cn.dornetec.framework.analysis.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import org.bson.Document;

/**
 * API的访问日志和异常日志,保存在系统库的P_ActionUrlAccessLog表中
 */
public class APIAccessAndExceptionLog {

	private static final APIAccessAndExceptionLog apiAccessLogDao = new APIAccessAndExceptionLog();

	public static APIAccessAndExceptionLog getApiAccessLogDao() {
		return apiAccessLogDao;
	}

	/**
	 * 保存访问日志和异常日志,为null的不保存
	 */
	public void saveLog(Document accessLog, Document exceptionLog) {
		// The access log is saved first, then the exception log; either may be null, and two
		// non-null logs become two separate saved documents.
		for (Document log : new Document[] {accessLog, exceptionLog}) {
			if (log != null) {
				MongoUtil.save(AppContext.getSystemMongoDbName(), "P_ActionUrlAccessLog", log);
			}
		}
	}
}
