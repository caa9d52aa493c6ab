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
}
