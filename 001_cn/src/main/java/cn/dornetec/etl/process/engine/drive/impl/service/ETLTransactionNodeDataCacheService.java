/*
 * Keeps node output in one static in-memory map shared by every transaction, keyed as
 * transactionId#processId#nodeId. Nodes add, read and remove single entries, and removal by
 * transaction id alone drops all entries belonging to that transaction.
 */
package cn.dornetec.etl.process.engine.drive.impl.service;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ETLTransactionNodeDataCacheService {
    private static ConcurrentMap<String, Object> cacheDataStore= new ConcurrentHashMap<>();

    public static ConcurrentMap<String, Object> getCacheDataStore(){
        return cacheDataStore;
    }

    /**
    * @descriptions: 根据事务id删除缓存的数据
    **/
    public static void removeNodeCacheData(String transactionId){
        // The trailing # keeps transaction t1 from also clearing keys that belong to t10.
        String key = transactionId+"#";
        Iterator<String> it = cacheDataStore.keySet().iterator();
        while(it.hasNext()) {
            String key1 = it.next();
            if(key1.startsWith(key)){
                // ConcurrentHashMap iterators support remove and do not throw on concurrent
                // changes, though entries added during the scan may be missed.
                it.remove();
            }
        }
    }

    /**
    * @descriptions: 获取节点缓存的数据
    **/
    public static Object getNodeCacheData(String processId,String transactionId,String nodeId){
        String cacheKey = transactionId+"#"+processId+"#"+nodeId;
        return cacheDataStore.get(cacheKey);
    }

    /**
    * @descriptions: 删除节点缓存的数据
    **/
    public static void removeNodeCacheData(String processId,String transactionId,String nodeId){
        String cacheKey = transactionId+"#"+processId+"#"+nodeId;
        cacheDataStore.remove(cacheKey);
    }
    /**
    * @descriptions: 增加节点缓存的数据
    **/
    public static void addNodeCacheData(String processId,String transactionId,String nodeId,Object obj){
        String cacheKey = transactionId+"#"+processId+"#"+nodeId;
        // ConcurrentHashMap rejects null, so a null obj throws NullPointerException; an existing
        // entry under the same key is replaced.
        cacheDataStore.put(cacheKey,obj);
    }

}
