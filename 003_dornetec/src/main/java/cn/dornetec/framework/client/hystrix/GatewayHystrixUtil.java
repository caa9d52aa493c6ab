/*
 * Builds and synchronously runs a GatewayHystrixHttpCommand for one downstream request. Keys and
 * circuit-breaker properties come from a HystrixPropertiesEntry when one is given, and from fixed
 * defaults otherwise. The finished Setter is passed to the command, and execute() blocks until
 * run() or getFallback() yields a response. Hystrix caches command properties per command key on
 * first use. Requests sent later under the same key keep those first settings, even if their entry
 * holds other values.
 */
package cn.dornetec.framework.client.hystrix;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.core.util.ConfigUtil;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * 网关Hystrix工具类
 */
public class GatewayHystrixUtil {
    /**
     * 网关熔断处理
     *
     * @param clientRequestEntry     请求实体
     * @param hystrixPropertiesEntry 熔断属性
     * @return 结果
     */
    public static ClientResponseEntry execute(ClientRequestEntry clientRequestEntry, HystrixPropertiesEntry hystrixPropertiesEntry) throws InterruptedException, ExecutionException {
        String groupName = "DorneTec";
        String commandKey = "DorneTecCommandKey";
        // With no entry, every gateway request shares the default keys. These are the same keys
        // ClientHystrixUtil uses by default, so both share one breaker's statistics.
        if (hystrixPropertiesEntry != null) {
            commandKey = hystrixPropertiesEntry.getCommandKey();
            groupName = hystrixPropertiesEntry.getGroupName();
        }
        HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupName));
        setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
        HystrixCommandProperties.Setter propsSetter = HystrixCommandProperties.Setter();
        // With fallback disabled, timeouts and open-circuit rejections would reach the caller as
        // HystrixRuntimeException instead of the synthetic 500 response.
        propsSetter.withFallbackEnabled(true);//开启可回落处理
        if (hystrixPropertiesEntry == null) {
            //请求总量阈值(统计窗口内若请求总量未达到20,熔断器始终关闭)
            propsSetter.withCircuitBreakerRequestVolumeThreshold(20);
            //熔断触发后尝试恢复一个时间间隔(单位毫秒)
            propsSetter.withCircuitBreakerSleepWindowInMilliseconds(60000);
            //默认信号量隔离策略
            propsSetter.withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE);
            // A request still running after 3000 ms is timed out by Hystrix and answered by the
            // fallback. This branch leaves the semaphore limit at the library default.
            propsSetter.withExecutionTimeoutInMilliseconds(3000);
            //错误率百分比阈值(错误失败率达到或超过50%会触发熔断)
            propsSetter.withCircuitBreakerErrorThresholdPercentage(50);
        } else {
            // true runs the request on a pool named by the entry's thread pool key, with the
            // entry's core size. false keeps it on the caller's thread, capped by the entry's
            // semaphore limit.
            if (hystrixPropertiesEntry.getExecutionIsolationStrategy()) {
                propsSetter.withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.THREAD);
                setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(hystrixPropertiesEntry.getThreadPoolKey()));
                setter.andThreadPoolPropertiesDefaults(HystrixThreadPoolProperties.Setter().withCoreSize(hystrixPropertiesEntry.getThreadPoolCoreSize()));
            } else {
                propsSetter.withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE);
                propsSetter.withExecutionIsolationSemaphoreMaxConcurrentRequests(hystrixPropertiesEntry.getExecutionIsolationSemaphoreMaxConcurrentRequests());
            }
            propsSetter.withExecutionTimeoutInMilliseconds(hystrixPropertiesEntry.getExecutionTimeoutInMilliseconds());
            propsSetter.withCircuitBreakerRequestVolumeThreshold(hystrixPropertiesEntry.getCircuitBreakerRequestVolumeThreshold());
            propsSetter.withCircuitBreakerSleepWindowInMilliseconds(hystrixPropertiesEntry.getCircuitBreakerSleepWindowInMilliseconds());
            propsSetter.withCircuitBreakerErrorThresholdPercentage(hystrixPropertiesEntry.getCircuitBreakerErrorThresholdPercentage());
            //统计滑动窗口的时长(毫秒)
            String metricsRollingStatisticalWindowInMilliseconds = ConfigUtil.getConfig("MetricsRollingStatisticalWindowInMilliseconds");
            if (StringUtils.isNotBlank(metricsRollingStatisticalWindowInMilliseconds)) {
                propsSetter.withMetricsRollingStatisticalWindowInMilliseconds(Integer.parseInt(metricsRollingStatisticalWindowInMilliseconds));
            }
            //统计滑动窗口划分的“桶”的数量
            String metricsRollingStatisticalWindowBuckets = ConfigUtil.getConfig("MetricsRollingStatisticalWindowBuckets");
            if (StringUtils.isNotBlank(metricsRollingStatisticalWindowBuckets)) {
                propsSetter.withMetricsRollingStatisticalWindowBuckets(Integer.parseInt(metricsRollingStatisticalWindowBuckets));
            }
        }
        setter.andCommandPropertiesDefaults(propsSetter);
        GatewayHystrixHttpCommand hystrixCommand = new GatewayHystrixHttpCommand(setter, clientRequestEntry);
        // Returns the downstream response or the fallback's 500 response. A
        // HystrixBadRequestException from run() is thrown to the caller instead.
        return hystrixCommand.execute();//同步
    }
}
