package cn.dornetec.framework.core.classloader;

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
}
