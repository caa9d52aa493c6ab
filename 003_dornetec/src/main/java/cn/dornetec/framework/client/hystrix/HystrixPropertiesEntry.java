/*
 * Holds the settings of one Hystrix command as get/set pairs with no logic of their own. The field
 * initializers supply the defaults used until a setter changes them. The boolean isolation flag
 * selects between the thread-pool settings and the semaphore limit.
 */
package cn.dornetec.framework.client.hystrix;

/**
 * 一个Hystrix命令的属性(熔断规则中的同名属性复制而来)
 */
public class HystrixPropertiesEntry {

	private String groupName;
	private String commandKey;
	private String threadPoolKey;
	/** true为线程池隔离,false为信号量隔离 */
	private boolean executionIsolationStrategy;
	/**
	 * Core size of the command's thread pool, 10 by default; it applies when
	 * executionIsolationStrategy is true.
	 */
	private int threadPoolCoreSize = 10;
	/**
	 * Concurrent request limit, 10 by default; it applies under semaphore isolation (false).
	 */
	private int executionIsolationSemaphoreMaxConcurrentRequests = 10;
	/**
	 * 30000 ms, that is 30 s, before an execution times out.
	 */
	private int executionTimeoutInMilliseconds = 30000;
	/**
	 * At least 20 requests must fall in the rolling window before the breaker can open.
	 */
	private int circuitBreakerRequestVolumeThreshold = 20;
	/**
	 * 60000 ms, that is one minute, of an open breaker before a trial request is let through.
	 */
	private int circuitBreakerSleepWindowInMilliseconds = 60000;
	/**
	 * The breaker opens once 50 % or more of the requests in the window fail.
	 */
	private int circuitBreakerErrorThresholdPercentage = 50;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getCommandKey() {
		return commandKey;
	}

	public void setCommandKey(String commandKey) {
		this.commandKey = commandKey;
	}

	public String getThreadPoolKey() {
		return threadPoolKey;
	}

	public void setThreadPoolKey(String threadPoolKey) {
		this.threadPoolKey = threadPoolKey;
	}

	/**
	 * Named get rather than is. true means thread-pool isolation.
	 */
	public boolean getExecutionIsolationStrategy() {
		return executionIsolationStrategy;
	}

	public void setExecutionIsolationStrategy(boolean executionIsolationStrategy) {
		this.executionIsolationStrategy = executionIsolationStrategy;
	}

	public int getThreadPoolCoreSize() {
		return threadPoolCoreSize;
	}

	public void setThreadPoolCoreSize(int threadPoolCoreSize) {
		this.threadPoolCoreSize = threadPoolCoreSize;
	}

	public int getExecutionIsolationSemaphoreMaxConcurrentRequests() {
		return executionIsolationSemaphoreMaxConcurrentRequests;
	}

	public void setExecutionIsolationSemaphoreMaxConcurrentRequests(int executionIsolationSemaphoreMaxConcurrentRequests) {
		this.executionIsolationSemaphoreMaxConcurrentRequests = executionIsolationSemaphoreMaxConcurrentRequests;
	}

	public int getExecutionTimeoutInMilliseconds() {
		return executionTimeoutInMilliseconds;
	}

	public void setExecutionTimeoutInMilliseconds(int executionTimeoutInMilliseconds) {
		this.executionTimeoutInMilliseconds = executionTimeoutInMilliseconds;
	}

	public int getCircuitBreakerRequestVolumeThreshold() {
		return circuitBreakerRequestVolumeThreshold;
	}

	public void setCircuitBreakerRequestVolumeThreshold(int circuitBreakerRequestVolumeThreshold) {
		this.circuitBreakerRequestVolumeThreshold = circuitBreakerRequestVolumeThreshold;
	}

	public int getCircuitBreakerSleepWindowInMilliseconds() {
		return circuitBreakerSleepWindowInMilliseconds;
	}

	public void setCircuitBreakerSleepWindowInMilliseconds(int circuitBreakerSleepWindowInMilliseconds) {
		this.circuitBreakerSleepWindowInMilliseconds = circuitBreakerSleepWindowInMilliseconds;
	}

	public int getCircuitBreakerErrorThresholdPercentage() {
		return circuitBreakerErrorThresholdPercentage;
	}

	public void setCircuitBreakerErrorThresholdPercentage(int circuitBreakerErrorThresholdPercentage) {
		this.circuitBreakerErrorThresholdPercentage = circuitBreakerErrorThresholdPercentage;
	}
}
