/*
 * Registers one DorneTecServlet instance with Spring Boot for every path under the root path, with
 * async support on.
 */
package cn.dornetec.springboot.config;

import cn.dornetec.springboot.init.DorneTecServlet;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 把DorneTecServlet注册在根路径下,所有的REST服务都由它分发
 */
@Configuration
public class SpringbootWebMvcConfig {

	/** REST服务的根路径,请求url去掉它后为服务的url */
	private static final String rootPath = "";

	public static String getRootPath() {
		return rootPath;
	}

	@Bean
	public ServletRegistrationBean<DorneTecServlet> dorneTecServlet() {
		ServletRegistrationBean<DorneTecServlet> registration = new ServletRegistrationBean<DorneTecServlet>(new DorneTecServlet(), rootPath + "/*");
		registration.setAsyncSupported(true);
		return registration;
	}
}
