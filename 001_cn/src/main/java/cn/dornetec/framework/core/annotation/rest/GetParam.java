/*
 * Runtime-visible parameter annotation whose single value is the request parameter id; it has no
 * default, so it must always be written.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法参数取请求中这个id的参数值(url中的{变量}、url及表单参数或JSON请求体中的字段)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface GetParam {
	String value();
}
