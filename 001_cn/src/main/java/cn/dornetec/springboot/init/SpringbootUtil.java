/*
 * Static holder for the Spring ApplicationContext, so code outside Spring beans can look beans up
 * by type or by name. setApplicationContext must run first, since the getBean methods call the
 * stored context directly.
 */
package cn.dornetec.springboot.init;

import org.springframework.context.ApplicationContext;

/**
 * Spring应用上下文的静态入口
 */
public class SpringbootUtil {

	private static ApplicationContext applicationContext;

	public static void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return applicationContext.getBean(clazz);
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	/** 项目在服务器中发布的名称(webapps.project.name),为请求url的前缀,未配置时为空 */
	public static String getWebappsProjectName() {
		return DorneTecServlet.getWebappsProjectName();
	}
}
