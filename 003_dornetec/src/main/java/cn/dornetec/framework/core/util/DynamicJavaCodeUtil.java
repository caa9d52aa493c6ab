/*
 * Compiles Java source given as text into an object through ClassLoaderUtil, stores it in
 * BeanCacheUtil under a bean id, and calls its run method through BeanEngine. A bare class body is
 * wrapped in a fixed package, a fixed set of imports, and a class named after the bean id. Source
 * that contains both package and import text is used as is, and its class name is read from that
 * text. Once a bean id is cached, later calls reuse the object and ignore the code they pass.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanEngine;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 动态编译并执行Java代码的方法，编译后的对象按beanId缓存，获取方法为BeanCacheUtil.getBeanFromCache(beanId);
 */
public class DynamicJavaCodeUtil {

	/**
	 * Example: beanId "Calc1" with body "public Document run(){...}" becomes class
	 * cn.dornetec.userapp.code.Calc1 with the imports below.
	 */
	private static String getJavaCode(String beanId, String codeBody) {

		// The test is a plain substring search anywhere in the text. Words inside a string literal
		// or comment also count, and a body missing either word is wrapped.
		if (codeBody.indexOf("package ") == -1 || codeBody.indexOf("import ") == -1) {
			// 只有类体时，补全package、常用import与类声明
			return "package cn.dornetec.userapp.code;\r\n"
					+ "import org.bson.Document;\r\n" + "import java.sql.*;\r\n"
					+ "import java.util.*;\r\n" + "import java.io.*;\r\n"
					+ "import cn.dornetec.framework.client.*;\r\n"
					+ "import org.apache.commons.lang3.*;\r\n"
					+ "import org.bson.conversions.Bson;\r\n"
					+ "import cn.dornetec.framework.core.context.*;\r\n"
					+ "import cn.dornetec.framework.core.util.*;\r\n"
					+ "import cn.dornetec.framework.core.util.db.rdb.*;\r\n"
					+ "import cn.dornetec.framework.core.util.db.mongo.*;\r\n"
					+ "import cn.dornetec.mqbus.util.kafka.*;\r\n"
					+ "import cn.dornetec.mqbus.util.rabbitmq.*;\r\n"
					+ "import cn.dornetec.mqbus.util.jms.*;\r\n"
					+ "import cn.dornetec.framework.core.util.db.redis.*;\r\n"
					+ "import cn.dornetec.framework.core.util.db.hbase.*;\r\n"
					+ "import cn.dornetec.framework.core.util.db.compute.*;\r\n"
					+ "import cn.dornetec.framework.view.base.DocAndView;\r\n" + "public class " + beanId + "{\n"
					+ codeBody + "\n" + "}";
		} else {
			return codeBody;
		}

	}

	/**
	 * 1、javaCode必须为类型（public class xxxx{}）的方法体 2、javaCode必须包含 run 方法 3、run方法的参数必须为空 4、返回类型为Document 5、run方法必须为public权限
	 */
	public static Document runJavaCode(String beanId, String codeBody) throws Exception {
		// The cache is checked first. codeBody is compiled only on a miss, so changing the code
		// under an already cached bean id has no effect here.
		Object javaCodeBeanObj = BeanCacheUtil.getBeanFromCache(beanId);
		if (javaCodeBeanObj == null) {
			String javaCode = getJavaCode(beanId, codeBody);
			// This uses the same package/import test as getJavaCode. It returns "" exactly when
			// the code was wrapped, and the fallback below then names the wrapped class.
			String fullClassName = getClassPathFromJavaCode(codeBody);
			if (StringUtils.isBlank(fullClassName)) {
				fullClassName = "cn.dornetec.userapp.code." + beanId;
			}
			javaCodeBeanObj = ClassLoaderUtil.javaCodeToObject(fullClassName, javaCode, false);
			BeanCacheUtil.putBeanToCache(beanId, javaCodeBeanObj);
		}
		// run is invoked with null arguments, and its result is cast to Document.
		return (Document) BeanEngine.invokeMethod(javaCodeBeanObj, "run", null);
	}

	/**
	 * 1、javaCode必须为类型（public class xxxx{}）的方法体 2、javaCode必须包含 run 方法 3、run方法以param为参数调用
	 * 4、返回run方法的返回值 5、run方法必须为public权限
	 */
	public static Object runJavaCodeReturnObject(String beanId, String codeBody, Object... param) throws Exception {

		Object javaCodeBeanObj = BeanCacheUtil.getBeanFromCache(beanId);
		if (javaCodeBeanObj == null) {
			String javaCode = getJavaCode(beanId, codeBody);
			String fullClassName = getClassPathFromJavaCode(codeBody);

			if (StringUtils.isBlank(fullClassName)) {
				fullClassName = "cn.dornetec.userapp.code." + beanId;
			}
			javaCodeBeanObj = ClassLoaderUtil.javaCodeToObject(fullClassName, javaCode, false);
			BeanCacheUtil.putBeanToCache(beanId, javaCodeBeanObj);
		}
		// The varargs param array is passed to run, and its result is returned uncast.
		return BeanEngine.invokeMethod(javaCodeBeanObj, "run", param);

	}

	/**
	 * The package is the text between the first "package " and the first ";". The class is the
	 * text between the first "public class " and the first "{". Example: "package a.b;\nimport
	 * x.Y;\npublic class Foo {" gives "a.b.Foo". This requires the package line to hold the first
	 * semicolon and nothing to sit between the class name and the first brace. Returns "" when
	 * either "package " or "import " is absent.
	 */
	public static String getClassPathFromJavaCode(String javaCode) {

		String startStr = "package ";
		if (javaCode.indexOf(startStr) == -1 || javaCode.indexOf("import ") == -1) {
			return "";
		} else {

			/**
			 * 第一步，抽取package
			 */
			int endpos = javaCode.indexOf(";");
			int spos = javaCode.indexOf(startStr);
			String packageName = javaCode.substring(spos + startStr.length(), endpos).trim();

			/**
			 * 第二步，抽取类名
			 */

			startStr = "public class ";
			endpos = javaCode.indexOf("{");
			spos = javaCode.indexOf(startStr);
			String className = javaCode.substring(spos + startStr.length(), endpos).trim();

			String classPath = packageName + "." + className;

			return classPath;
		}

	}

}
