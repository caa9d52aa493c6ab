package cn.dornetec.framework.core.classloader;

import cn.dornetec.framework.core.classloader.jarloader.JarClassLoader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 动态编译和加载Java类
 */
public class ClassLoaderUtil {

	/** 动态编译后的class文件存放路径 */
	private static String compilePath;

	public static String getCompilePath() {
		return compilePath;
	}

	public static void setCompilePath(String compilePath) {
		ClassLoaderUtil.compilePath = compilePath;
	}

	/**
	 * 程序的classpath及上传加载的jar包,用分号分隔
	 */
	public static String getClasspath() {
		List<String> paths = new ArrayList<String>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		for (URL url : JarClassLoader.getInstance().getURLs()) {
			paths.add(url.getPath());
		}
		return String.join(";", paths);
	}

	/**
	 * 用无参构造函数创建类的对象,类在程序的classpath或上传加载的jar包中
	 */
	public static Object getObjectByJvm(String classPath) throws Exception {
		return Class.forName(classPath, true, JarClassLoader.getInstance()).getDeclaredConstructor().newInstance();
	}
}
