/*
 * Reads heap, system memory and CPU figures through Runtime and the com.sun OperatingSystemMXBean,
 * and can request a garbage collection.
 */
package cn.dornetec.framework.core.classmonitor;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.bson.Document;

/**
 * 本服务器JVM的运行状况
 */
public class JvmMonitor {

	/** 当前内存使用率(0-100): 堆中已用的内存占最大可用内存的百分比 */
	public static long getCurrentMemoryUseRate() {
		Runtime runtime = Runtime.getRuntime();
		// Used heap over the heap ceiling, truncated by integer division: 300 MB used of 1024 MB
		// max gives 29.
		return (runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory();
	}

	/** 本服务器的运行状态: 系统CPU使用率(0-100),系统内存及JVM堆内存的已用量和总量(字节) */
	public static Document getServerStatus() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Runtime runtime = Runtime.getRuntime();
		// getCpuLoad may return a negative value when the load is unavailable, so it is clamped to
		// 0; a load of 0.457 becomes 46.
		return new Document("systemCpuUsage", (int) Math.max(0, Math.round(os.getCpuLoad() * 100)))
				.append("systemMemoryUse", os.getTotalMemorySize() - os.getFreeMemorySize()).append("systemMemoryTotal", os.getTotalMemorySize())
				.append("jvmHeapMemoryUse", runtime.totalMemory() - runtime.freeMemory()).append("jvmHeapMemoryTotal", runtime.maxMemory());
	}

	/** 回收本服务器JVM中不再使用的内存 */
	public static void SystemGCForCurrentServer() {
		// Only a request; the JVM may ignore it.
		System.gc();
	}
}
