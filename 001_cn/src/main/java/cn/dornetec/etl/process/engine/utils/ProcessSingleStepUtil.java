/*
 * Holds per-transaction state for single-step process runs in static concurrent maps keyed by
 * transaction ID, shared by every caller in the JVM. The state is a flow flag (1 continue, 0
 * stop), an input document, a global-variable map and a request document. goToNextStep sets the
 * flag to 1, and endStepNode only turns an existing flag to 0. getSingleStepRunStatus reads the
 * flag and returns 1 when there is none. removeSingleStepRunData drops the transaction's entry
 * from all four maps.
 */
package cn.dornetec.etl.process.engine.utils;

import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

/**
 * 用于单步运行的标识临时存储相关信息
 * @Title: ProcessSingleStepUtil.java
 */
public class ProcessSingleStepUtil {
	
	/**
	 * 流转标识,1：流转，0：不流转
	 */
	private static ConcurrentHashMap<String, Integer> runTransactionIdList=new ConcurrentHashMap<String, Integer>();
	
	/**
	 * 输入的参数对象
	 */
	private static ConcurrentHashMap<String, Document> runTransactionIdInDocList=new ConcurrentHashMap<String, Document>();
	
	/**
	 * 流程运行时的全局变量
	 */
	private static ConcurrentHashMap<String, ConcurrentHashMap<String,Object>> runTransactionIdGlobalVariant=new ConcurrentHashMap<String, ConcurrentHashMap<String,Object>>();
	
	/**
	 * No setter exists for this map, so callers fill it through getRequestDocuments, which hands
	 * out the live map; removeSingleStepRunData clears its entry together with the others.
	 */
	private static ConcurrentHashMap<String, Document> requestDocuments=new ConcurrentHashMap<String, Document>();
	
	/**
	 * 标记流程走到下一步
	 * @Title: goToNextStep 
	 * @param transactionId
	 */
	public static void goToNextStep(String transactionId) {
		runTransactionIdList.put(transactionId, 1);
	}
	
	/**
	 * 结束流程，不再往下走
	 * @Title: endStepNode 
	 * @param transactionId
	 */
	public static void endStepNode(String transactionId) {
		// The containsKey check means a transaction that never called goToNextStep gets no entry
		// here, so its status still reads as the default 1 after this call.
		if(runTransactionIdList.containsKey(transactionId)) {
			runTransactionIdList.put(transactionId, 0);
		}
	}
	
	/**
	 * 清除一条单步运行记录的相关数据
	 * @Title: removeSingleStepRunData 
	 * @param transactionId
	 */
	public static void removeSingleStepRunData(String transactionId) {
		runTransactionIdList.remove(transactionId);
		runTransactionIdInDocList.remove(transactionId);
		runTransactionIdGlobalVariant.remove(transactionId);
		requestDocuments.remove(transactionId);
	}
	
	/**
	 * 获取当前事务ID的单步运行状态，1：流转，0：停止流转
	 * @Title: getSingleStepRunStatus 
	 * @param transactionId
	 */
	public static int getSingleStepRunStatus(String transactionId) {
		// A missing entry, for an unknown transaction or one already passed to
		// removeSingleStepRunData, falls through to 1, so it is treated as still flowing.
		Integer status=runTransactionIdList.get(transactionId);
		if(status!=null) {
			return status;
		}else {
			return 1;
		}
	}
	
	public static Document getIndoc(String transactionId) {
		return runTransactionIdInDocList.get(transactionId);
	}
	
	public static void setIndoc(String transactionId,Document indoc) {
		runTransactionIdInDocList.put(transactionId, indoc);
	}
	
	public static ConcurrentHashMap<String, Object> getGlobalVariant(String transactionId) {
		return runTransactionIdGlobalVariant.get(transactionId);
	}
	
	public static void setGlobalVariant(String transactionId,ConcurrentHashMap<String, Object> gvariant) {
		runTransactionIdGlobalVariant.put(transactionId, gvariant);
	}

	
	/**
	 * These getters return the live static maps, so changes made through them are seen by every
	 * caller; the setters swap the whole map for all transactions at once.
	 */
	public static ConcurrentHashMap<String, Integer> getRunTransactionIdList() {
		return runTransactionIdList;
	}

	public static void setRunTransactionIdList(ConcurrentHashMap<String, Integer> runTransactionIdList) {
		ProcessSingleStepUtil.runTransactionIdList = runTransactionIdList;
	}

	public static ConcurrentHashMap<String, Document> getRunTransactionIdInDocList() {
		return runTransactionIdInDocList;
	}

	public static void setRunTransactionIdInDocList(ConcurrentHashMap<String, Document> runTransactionIdInDocList) {
		ProcessSingleStepUtil.runTransactionIdInDocList = runTransactionIdInDocList;
	}

	public static ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getRunTransactionIdGlobalVariant() {
		return runTransactionIdGlobalVariant;
	}

	public static void setRunTransactionIdGlobalVariant(
			ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> runTransactionIdGlobalVariant) {
		ProcessSingleStepUtil.runTransactionIdGlobalVariant = runTransactionIdGlobalVariant;
	}

	public static ConcurrentHashMap<String, Document> getRequestDocuments() {
		return requestDocuments;
	}

	
}
