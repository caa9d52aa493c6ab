/*
 * Reports on and resets the in-memory state used by transaction-isolated ETL runs: the shared
 * node-data cache held by ETLTransactionNodeDataCacheService and the scheduler's active-task
 * counter. The list endpoint reads both without changing them, and the clear endpoint empties the
 * cache and sets the counter to zero.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.scheduler.ETLSchedulerTaskQueueDispatcher;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.bson.Document;

/**
 * ETL事务隔离流程缓存的节点数据监控
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessDataCacheRest", beanName = "ETL缓存的节点数据监控", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/datacache")
public class ETLProcessDataCacheRest {


    @RestConfig(configName = "查询所有事务缓存的临时数据量和当前正在执行的任务数", method = "POST", url = "/list")
    public DocAndView list() throws Exception {
        ConcurrentMap<String, Object> cacheObjs = ETLTransactionNodeDataCacheService.getCacheDataStore();

        List<Document> docs = new ArrayList<>();

        // Each cache key yields one entry whose value is an element count. A List of 3 items gives
        // {key: 3} and a Map of 2 entries gives {key: 2}. Any other value type gives 0, and so
        // does a key that another thread removes between keySet and get.
        for (String key : cacheObjs.keySet()) {
            Object obj = cacheObjs.get(key);
            int num = 0;
            if (obj instanceof List) {
                num = ((List<Object>) obj).size();
            } else if (obj instanceof Map) {
                num = ((Map<String, Object>) obj).size();
            }

            Document doc = new Document();
            doc.put(key, num);

            docs.add(doc);
        }

        Document returnDoc = new Document();
        // total is the number of cache keys, not the number of cached items.
        returnDoc.put("total", docs.size());
        returnDoc.put("data", docs);
        returnDoc.put("currentActiveTask", ETLSchedulerTaskQueueDispatcher.getCurrentActiveTask());
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "清空所有当前缓存的数据和正在执行的任务数", method = "POST", url = "/clear")
    public DocAndView clear() throws Exception {
        // The cache is cleared and the counter zeroed in two separate steps, so the reset is not
        // atomic.
        ETLTransactionNodeDataCacheService.getCacheDataStore().clear();
        ETLSchedulerTaskQueueDispatcher.setCurrentActiveTask(0);
        return ViewUtil.getSuccessView("ok");
    }

}
