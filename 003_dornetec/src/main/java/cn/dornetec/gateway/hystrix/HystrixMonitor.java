/*
 * Reads live Hystrix metrics for gateway routes, turns them into BSON documents for REST
 * responses, and offers a global reset. A route's URL is used as both the Hystrix command key and
 * the thread-pool key, so a route only shows data once a command under that key exists. Each
 * metrics object is serialized to dashboard JSON and then parsed back into a Document. The DAO is
 * fetched once from the bean factory when the class loads and is shared by all the static methods.
 */
package cn.dornetec.gateway.hystrix;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;

import com.netflix.hystrix.Hystrix;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.netflix.hystrix.serial.SerialHystrixDashboardData;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * @ClassName HystrixMonitor
 * @Description 用于Hystrix数据监控处理，或有些管理需求处理
 */
public class HystrixMonitor {
    private static IGatewayRouterConfigDao dao =BeanFactory.getBean(IGatewayRouterConfigDao.class);

    /**
     * 重置Hystrix的全部状态
     */
    public static void restHystrix() throws Exception{
            // Clears all Hystrix state held in this JVM, so metrics returned by the other methods
            // start over afterwards.
            Hystrix.reset();
    }


    /**
     * 根据路由编号获取Hystrix的实例
     * @param routerId
     * @return
     */
    public static List<Document> getHystrixInstanceByRouterId(String routerId)throws Exception{
        // Loads the stored router config by id, then hands the metrics lookup to the config's URL.
        P_GatewayRouterConfig routerConfig=dao.getById(routerId);
        return getHystrixInstanceByRouter(routerConfig);
    }

    /**
     * 根据路由获取Hystrix的实例
     * @param routerConfig
     * @return
     */
    public static List<Document> getHystrixInstanceByRouter(P_GatewayRouterConfig routerConfig)throws Exception{
        // The route URL is the key: for route '/api/a', the command metrics and the thread-pool
        // metrics are both fetched under '/api/a'.
        String commandKey = routerConfig.getRouterUrl();
        boolean executionIsolationStrategy=true;
        List<Document> docs=new ArrayList<>();
        HystrixCommandMetrics hystrixCommandMetrics=HystrixCommandMetrics.getInstance(HystrixCommandKey.Factory.asKey(commandKey));
        // getInstance yields null when no command with this key has been created yet; in that case
        // the list gets no command entry.
        if(hystrixCommandMetrics != null) {
            Document doc=new Document();
            doc=JsonUtil.json2doc(SerialHystrixDashboardData.toJsonString(hystrixCommandMetrics));
            // Replaces the numeric currentTime with a formatted date string; the all-instances
            // path below keeps the raw number.
            doc.put("currentTime", DateTimeUtil.long2dateString(doc.getLong("currentTime"),""));
            docs.add(doc);
        }
        if(executionIsolationStrategy){
            HystrixThreadPoolMetrics hystrixThreadPoolMetrics=HystrixThreadPoolMetrics.getInstance(HystrixThreadPoolKey.Factory.asKey(routerConfig.getRouterUrl()));
            if(hystrixThreadPoolMetrics!=null) {
                Document doc=new Document();
                doc=JsonUtil.json2doc(SerialHystrixDashboardData.toJsonString(hystrixThreadPoolMetrics));
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * Hystrix监控
     * @return
     */
    public static List<Document> getAllHystrixInstance()throws Exception{
        List<Document> docs=new ArrayList<>();
        for(HystrixCommandMetrics hystrixCommandMetrics:HystrixCommandMetrics.getInstances()) {
            Document doc=new Document();
            doc=JsonUtil.json2doc(SerialHystrixDashboardData.toJsonString(hystrixCommandMetrics));
            docs.add(doc);
        }
        for(HystrixThreadPoolMetrics hystrixThreadPoolMetrics:HystrixThreadPoolMetrics.getInstances()){
            Document doc=new Document();
            doc=JsonUtil.json2doc(SerialHystrixDashboardData.toJsonString(hystrixThreadPoolMetrics));
            docs.add(doc);
        }
        return docs;
    }
}
