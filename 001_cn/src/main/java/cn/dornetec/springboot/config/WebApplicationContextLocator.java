/*
 * Captures the root WebApplicationContext from the ServletContext during container startup and
 * keeps it in a static field. Code that cannot be injected can then reach it through the static
 * getter.
 */
package cn.dornetec.springboot.config;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 启动时保存当前Web应用上下文
 */
@Configuration
public class WebApplicationContextLocator implements ServletContextInitializer {

    private static WebApplicationContext webApplicationContext;

    /**
     * Returns null until onStartup has run, or when the servlet context had no root web
     * application context attached at that moment.
     */
    public static WebApplicationContext getCurrentWebApplicationContext() {
        return webApplicationContext;
    }

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
    }
}
