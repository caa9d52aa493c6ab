/*
 * Watches the source directory given to setProjectSrcPath and compiles each created or changed
 * .java file into ClassLoaderUtil's compile path. startClassFileMonitor builds a commons-io
 * observer and a polling monitor that runs on a daemon thread. The listener calls compile, which
 * runs the system Java compiler against the current class path. The path must be set before
 * starting.
 */
package cn.dornetec.framework.core.classmonitor;

import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * 监控项目源文件路径中Java文件的变化,变化的文件编译到class存放路径
 */
public class ClassFileMonitor {

	private static String projectSrcPath;
	private static FileAlterationMonitor monitor;

	public static String getProjectSrcPath() {
		return projectSrcPath;
	}

	public static void setProjectSrcPath(String projectSrcPath) {
		ClassFileMonitor.projectSrcPath = projectSrcPath;
	}

	/**
	 * 源文件路径存在时开始监控,interval为检查间隔的毫秒数
	 */
	public static synchronized void startClassFileMonitor(long interval) throws Exception {
		// new File(null) throws NullPointerException, so projectSrcPath must be set first.
		File srcDir = new File(projectSrcPath);
		// Once a monitor exists, later calls return here without starting another.
		if (monitor != null || !srcDir.isDirectory()) {
			LogUtil.info("提示:源文件路径(" + projectSrcPath + ")不存在,不监控Java文件的变化");
			return;
		}
		FileAlterationObserver observer = new FileAlterationObserver(srcDir,
				FileFilterUtils.or(FileFilterUtils.directoryFileFilter(), FileFilterUtils.suffixFileFilter(".java")));
		observer.addListener(new FileAlterationListenerAdaptor() {
			@Override
			public void onFileCreate(File file) {
				compile(file);
			}

			@Override
			public void onFileChange(File file) {
				compile(file);
			}
		});
		// The observer is polled every interval milliseconds; for example, 2000 checks every two
		// seconds.
		monitor = new FileAlterationMonitor(interval, observer);
		monitor.setThreadFactory(r -> {
			Thread thread = new Thread(r, "ClassFileMonitor");
			// A daemon thread does not keep the JVM alive at shutdown.
			thread.setDaemon(true);
			return thread;
		});
		monitor.start();
	}

	private static void compile(File javaFile) {
		try {
			// getSystemJavaCompiler returns null on a runtime without a compiler; the resulting
			// exception is caught and logged below.
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			// Null streams mean the compiler uses standard in, out and err, and a result of 0
			// means success. The whole application class path is passed so sources can refer to
			// loaded classes. Deleted sources are not handled, so their compiled classes stay.
			int result = compiler.run(null, null, null, "-encoding", "UTF-8", "-cp", System.getProperty("java.class.path"),
					"-d", ClassLoaderUtil.getCompilePath(), javaFile.getPath());
			LogUtil.info("提示:编译" + javaFile.getName() + (result == 0 ? "成功" : "失败"));
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}
}
