/*
 * Keeps recent request records in memory through one shared instance. Each add puts the same map
 * into the global queue and into its key's queue, which are bounded at 5000 and 1000 entries. It
 * also bumps a per-host counter. The reset method overwrites one field on every record in a key's
 * queue.
 */
package cn.dornetec.framework.analysis.apiqueue.impl;

import cn.dornetec.framework.analysis.apiqueue.IAPIRequestInfoQueueCache;
import cn.dornetec.framework.core.base.LimitedLinkedList;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 内存中的API请求信息队列(单例): 所有请求最近5000个,每个key最近1000个;并按后端主机(host)计请求数
 */
public class APIRequestInfoQueueCacheImpl implements IAPIRequestInfoQueueCache {

	/**
	 * Created eagerly at class load, so getInstance always returns this same object.
	 */
	private static final APIRequestInfoQueueCacheImpl instance = new APIRequestInfoQueueCacheImpl();

	private final LimitedLinkedList allRequestQueue = new LimitedLinkedList(5000);
	private final ConcurrentHashMap<String, LimitedLinkedList> apiRequestQueues = new ConcurrentHashMap<String, LimitedLinkedList>();
	private final ConcurrentHashMap<String, Integer> currentConnectionHosts = new ConcurrentHashMap<String, Integer>();

	public static APIRequestInfoQueueCacheImpl getInstance() {
		return instance;
	}

	@Override
	public void addAPIRequestInfo(String key, HashMap<String, Object> requestInfo) {
		allRequestQueue.add(requestInfo);
		// computeIfAbsent creates a key's 1000-entry queue once, atomically, on its first request;
		// the same map object goes into both queues.
		apiRequestQueues.computeIfAbsent(key, k -> new LimitedLinkedList(1000)).add(requestInfo);
		String host = (String) requestInfo.get("host");
		if (StringUtils.isNotBlank(host)) {
			// merge adds 1 atomically, so a host seen twice holds 2. Blank or missing hosts are
			// not counted, and nothing in this class lowers a count.
			currentConnectionHosts.merge(host, 1, Integer::sum);
		}
	}

	@Override
	public LimitedLinkedList getAllRequestQueue() {
		return allRequestQueue;
	}

	@Override
	public LimitedLinkedList getApiRequestQueue(String key) {
		// Null for a key that has never been added.
		return apiRequestQueues.get(key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restAPIRequestQueueDataItem(String key, String fieldId, Object value) {
		LimitedLinkedList queue = apiRequestQueues.get(key);
		// An unknown key does nothing.
		if (queue != null) {
			// Each item is cast to HashMap, which matches what addAPIRequestInfo stores.
			for (Object item : queue.getCopyList()) {
				((HashMap<String, Object>) item).put(fieldId, value);
			}
		}
	}

	/** 网关转发过请求的后端主机(ip:端口)及转发给它的请求数 */
	public ConcurrentHashMap<String, Integer> getCurrentConnectionHosts() {
		return currentConnectionHosts;
	}
}
