/*
 * Keeps a process-wide in-memory map of the input documents handed to running process engines.
 * addToDataStream stores each new input object once per transaction under the key
 * "transactionId_processId_n", wrapped with the process name, ids and creation time.
 * removeIndocMemroy drops every entry whose key starts with the transaction id, and
 * getIndocStreamMaps hands out the live map itself rather than a copy.
 */
package cn.dornetec.etl.process.monitor.memory;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.framework.core.util.DateTimeUtil;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

public class EngineMemroyStreamCacheUtil {
  /**
   * Shared by all threads; each value is a wrapper document whose "indoc" field holds the engine's
   * input document.
   */
  private static ConcurrentHashMap<String, Document> indocStreamMaps = new ConcurrentHashMap<>();

  public static void addToDataStream(
      IETLBaseProcessEngine engine, Document indoc) {
    String transactionId = engine.getTransactionId();
    String processId = engine.getProcessId();
    String key = transactionId + "_" + processId;
    // The check compares object identity within the transaction, so a distinct Document with equal
    // content is still stored.
    boolean isExistsFlag = existsIndoc(transactionId, indoc);
    if (!isExistsFlag) {
      // The suffix counts the entries already held for the whole transaction, across all its
      // processes: with two stored for T1, a new entry from process P2 gets key T1_P2_2.
      key = key + "_" + getIndex(transactionId);
      Document dataDoc = new Document();
      dataDoc.put("processName", engine.getProcessNodeConfig().getConfigName());
      dataDoc.put("processId", processId);
      dataDoc.put(
          "applicationId", engine.getProcessNodeConfig().getApplicationId());
      dataDoc.put("transactionId", transactionId);
      dataDoc.put("createTime", DateTimeUtil.getNow());
      dataDoc.put("indoc", indoc);
      indocStreamMaps.put(key, dataDoc);
    }
  }

  public static void removeIndocMemroy(IETLBaseProcessEngine engine) {
    String transactionId = engine.getTransactionId();
    Iterator<String> it = indocStreamMaps.keySet().iterator();
    while (it.hasNext()) {
      String key = it.next();
      if (key.startsWith(transactionId + "_")) {
        indocStreamMaps.remove(key);
      }
    }
  }

  private static int getIndex(String transactionId) {
    int i = 0;
    for (String key : indocStreamMaps.keySet()) {
      if (key.startsWith(transactionId + "_")) {
        i++;
      }
    }
    return i;
  }

  private static boolean existsIndoc(
      String transactionId, Document indoc) {
    for (String key : indocStreamMaps.keySet()) {
      if (key.startsWith(transactionId + "_")) {
        Document dataDoc = indocStreamMaps.get(key);
        Document oldInDoc = dataDoc.get("indoc", Document.class);
        if (oldInDoc == indoc) {
          return true;
        }
      }
    }
    return false;
  }

  public static ConcurrentHashMap<String, Document> getIndocStreamMaps() {
    return indocStreamMaps;
  }
}
