/*
 * Runtime-visible method annotation; type defaults to "JSON", and the other value its comment
 * names is STRING.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务的输入为请求体,Document类型的参数得到请求体的JSON,STRING类型时得到原文
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestRequestBody {
	String type() default "JSON";
}
