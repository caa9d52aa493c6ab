/*
 * Finds classes annotated with BeanConfig and registers each as a P_BeanConfigEntry in
 * BeanContainer. Classes are found either by Spring's classpath component scan under BASE_PACKAGE
 * or by walking the entries of a jar file. scanJavaBean and scanJavaBeanFromJarFile both pass each
 * found class to scanJavaBeanByClass and return a message with the count. scanClasses and
 * listJarClasses are package-visible, so ScanRestConfig uses the same discovery. A class that
 * fails to load is logged and skipped, so one bad class does not stop the scan.
 */
package cn.dornetec.framework.core.scan;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * 扫描标注了@BeanConfig的类并注册到Bean容器
 */
public class ScanBeanConfig {

	/**
	 * Root of both discovery paths; listJarClasses turns it into the entry-path prefix
	 * "cn/dornetec".
	 */
	public static final String BASE_PACKAGE = "cn.dornetec";

	/**
	 * 扫描classpath中的JavaBean,appId不为空时只注册这个应用的JavaBean
	 */
	public static String scanJavaBean(String appId) {
		int i = 0;
		for (Class<?> cls : scanClasses(BeanConfig.class)) {
			// A blank appId (null, empty or whitespace) registers every annotated class; otherwise
			// the annotation's appId must match exactly.
			if (StringUtils.isBlank(appId) || appId.equals(cls.getAnnotation(BeanConfig.class).appId())) {
				scanJavaBeanByClass(cls, false);
				i++;
			}
		}
		return "共扫描注册(" + i + ")个JavaBean";
	}

	/**
	 * 扫描jar包中的JavaBean,jarPath可以是jar包内的路径(如xx.jar!/BOOT-INF/classes!/)
	 */
	public static String scanJavaBeanFromJarFile(String jarPath) throws Exception {
		int i = 0;
		for (Class<?> cls : listJarClasses(jarPath)) {
			// listJarClasses returns every class under the base package, so the annotation filter
			// is applied here instead.
			if (cls.isAnnotationPresent(BeanConfig.class)) {
				scanJavaBeanByClass(cls, false);
				i++;
			}
		}
		return "共扫描注册(" + i + ")个JavaBean";
	}

	/**
	 * Copies each annotation attribute onto a new entry, using the class name as classPath, then
	 * registers it and returns it. cls must carry BeanConfig, or beanConfig is null and the first
	 * attribute read throws NullPointerException.
	 */
	public static P_BeanConfigEntry scanJavaBeanByClass(Class<?> cls, boolean showLog) {
		BeanConfig beanConfig = cls.getAnnotation(BeanConfig.class);
		P_BeanConfigEntry obj = new P_BeanConfigEntry();
		obj.setBeanId(beanConfig.beanId());
		obj.setBeanName(beanConfig.beanName());
		obj.setAppId(beanConfig.appId());
		obj.setBeanType(beanConfig.beanType());
		obj.setClassPath(cls.getName());
		obj.setSingleton(beanConfig.singleton());
		obj.setAutowired(beanConfig.autowired());
		obj.setHotMode(beanConfig.hotMode());
		obj.setLazyInit(beanConfig.lazyInit());
		BeanContainer.register(obj);
		if (showLog) {
			LogUtil.info("注册JavaBean:" + obj.getBeanId() + "=" + obj.getClassPath());
		}
		return obj;
	}

	static List<Class<?>> scanClasses(Class<? extends java.lang.annotation.Annotation> annotation) {
		// Passing false turns off Spring's default component filters, so only the annotation
		// filter below picks candidates.
		ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
		provider.addIncludeFilter(new AnnotationTypeFilter(annotation));
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (BeanDefinition definition : provider.findCandidateComponents(BASE_PACKAGE)) {
			try {
				// initialize=false loads the class without running its static initializers.
				// Catching Throwable also covers linkage errors such as NoClassDefFoundError.
				classes.add(Class.forName(definition.getBeanClassName(), false, ScanBeanConfig.class.getClassLoader()));
			} catch (Throwable e) {
				LogUtil.info("类" + definition.getBeanClassName() + "加载失败:" + e);
			}
		}
		return classes;
	}

	static List<Class<?>> listJarClasses(String jarPath) throws Exception {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Keeps the text up to and including the first ".jar" and drops a "file:" prefix, e.g.
		// "file:/app/x.jar!/BOOT-INF/classes!/" becomes "/app/x.jar".
		String filePath = StringUtils.removeStart(jarPath.substring(0, jarPath.indexOf(".jar") + 4), "file:");
		try (JarFile jarFile = new JarFile(filePath)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				// Spring Boot fat jars keep application classes under BOOT-INF/classes/; stripping
				// it leaves a package-relative path that the prefix test can match.
				String name = StringUtils.removeStart(entries.nextElement().getName(), "BOOT-INF/classes/");
				if (name.endsWith(".class") && name.startsWith(BASE_PACKAGE.replace('.', '/'))) {
					try {
						// Drops the 6-character ".class" suffix and turns slashes into dots, e.g.
						// "cn/dornetec/a/B.class" becomes "cn.dornetec.a.B". Unlike scanClasses,
						// this one-argument forName initializes the class.
						classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.')));
					} catch (Throwable e) {
						LogUtil.info("类" + name + "加载失败:" + e);
					}
				}
			}
		}
		return classes;
	}
}
