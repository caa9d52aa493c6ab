/*
 * Defines the store for recent API request records. Writers add each record under a key, and
 * readers fetch the shared queue or one key's queue, or overwrite one field across a key's
 * records.
 */
package cn.dornetec.framework.analysis.apiqueue;

import cn.dornetec.framework.core.base.LimitedLinkedList;

import java.util.HashMap;

/**
 * 最近的API请求信息队列: 所有请求一个队列,每个服务或URL(key)一个队列。
 * 每项为请求信息HashMap(requestTime,responseTime,responseCode,ip,userId,requestUrl,host)
 */
public interface IAPIRequestInfoQueueCache {

	/** 记录一次请求到所有请求的队列和key的队列 */
	void addAPIRequestInfo(String key, HashMap<String, Object> requestInfo);

	/**
	 * The queue that holds every recorded request, whatever its key.
	 */
	LimitedLinkedList getAllRequestQueue();

	/** key的请求队列,还没有请求时为null */
	LimitedLinkedList getApiRequestQueue(String key);

	/** key的队列中每项的fieldId置为value(如已预警的响应码置为0,不再参与计数) */
	void restAPIRequestQueueDataItem(String key, String fieldId, Object value);
}
