/*
 * Builds and synchronously runs a ClientHystrixHttpCommand for one business-method call. Keys and
 * circuit-breaker properties come from a HystrixPropertiesEntry when one is given, and from fixed
 * defaults otherwise. The finished Setter is passed to the command, and execute() blocks until
 * run() or getFallback() yields a value. Hystrix caches command properties per command key the
 * first time it sees that key. A later call with the same key but different entry values therefore
 * keeps the first settings.
 */
package cn.dornetec.framework.client.hystrix;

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
 * Hystrix工具类
 */
public class ClientHystrixUtil {
    /**
     * 熔断处理
     *
     * @param hystrixPropertiesEntry 熔断属性
     * @param beanObj                业务对象
     * @param methodName             方法名
     * @param params                 参数
     * @return 结果
     */
    public static Object execute(HystrixPropertiesEntry hystrixPropertiesEntry, Object beanObj, String methodName, Object[] params) throws InterruptedException, ExecutionException {
        String groupName = "DorneTec";
        String commandKey = "DorneTecCommandKey";
        // With no entry, every call uses the same default group and command key, so all such calls
        // share one breaker and one set of statistics.
        if (hystrixPropertiesEntry != null) {
            commandKey = hystrixPropertiesEntry.getCommandKey();
            groupName = hystrixPropertiesEntry.getGroupName();
        }
        HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupName));
        setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
        HystrixCommandProperties.Setter propsSetter = HystrixCommandProperties.Setter();
        // Without this, a failed run() would reach the caller as a HystrixRuntimeException instead
        // of the error view from getFallback().
        propsSetter.withFallbackEnabled(true);//开启可回落处理
        if (hystrixPropertiesEntry == null) {
            //请求总量阈值(统计窗口内若请求总量未达到20,熔断器始终关闭)
            propsSetter.withCircuitBreakerRequestVolumeThreshold(20);
            //熔断触发后尝试恢复一个时间间隔(单位毫秒)
            propsSetter.withCircuitBreakerSleepWindowInMilliseconds(60000);
            //默认信号量隔离策略
            propsSetter.withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE);
            // After 3000 ms Hystrix times the call out and answers with the fallback. This branch
            // leaves the semaphore concurrency limit at the library default.
            propsSetter.withExecutionTimeoutInMilliseconds(3000);
            //错误率百分比阈值(错误失败率达到或超过50%会触发熔断)
            propsSetter.withCircuitBreakerErrorThresholdPercentage(50);
        } else {
            // true selects thread isolation: the call runs on a pool named by the entry's thread
            // pool key, with the entry's core size. false keeps the call on the caller's thread,
            // capped by the entry's semaphore limit.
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
        ClientHystrixHttpCommand hystrixCommand = new ClientHystrixHttpCommand(setter, beanObj, methodName, params);
        // Returns either the business result or the fallback view built by
        // ClientHystrixHttpCommand.
        return hystrixCommand.execute();//同步
    }
}
