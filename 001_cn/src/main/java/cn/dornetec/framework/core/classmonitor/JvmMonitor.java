package cn.dornetec.framework.core.classmonitor;

/**
 * 本服务器JVM的运行状况
 */
public class JvmMonitor {

	/** 当前内存使用率(0-100): 堆中已用的内存占最大可用内存的百分比 */
	public static long getCurrentMemoryUseRate() {
		Runtime runtime = Runtime.getRuntime();
		return (runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory();
	}

	/** 回收本服务器JVM中不再使用的内存 */
	public static void SystemGCForCurrentServer() {
		System.gc();
	}
}
