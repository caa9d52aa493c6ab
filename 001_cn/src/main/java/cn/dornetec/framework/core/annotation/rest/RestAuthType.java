/*
 * Runtime-visible method annotation whose value is a String, not a number, and defaults to "1".
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务的认证类型: 1需要登录后的identitytoken(未标注时的默认值),0匿名访问
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestAuthType {
	String value() default "1";
}
