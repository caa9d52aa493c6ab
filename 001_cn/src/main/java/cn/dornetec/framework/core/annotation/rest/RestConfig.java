/*
 * Can be placed on a class or a method; every element has a default, so a bare @RestConfig means
 * GET with an empty url and no consumes value.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * REST服务配置,类上的url为其所有方法url的前缀
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RestConfig {
	String configName() default "";
	/** GET,POST,PUT,DELETE,*为所有方法 */
	String method() default "GET";
	String url() default "";
	String consumes() default "";
}
