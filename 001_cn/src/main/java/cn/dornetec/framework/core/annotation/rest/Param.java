/*
 * Runtime-visible method annotation describing one REST input, and Params holds an array of these.
 * Only id lacks a default; every other element is optional, with empty strings, false or 0 as
 * defaults, so a bare @Param(id = "x") is a valid, optional and visible input.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * REST服务的输入参数,required为true而值为空时返回tip
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Param {
	String id();
	String name() default "";
	boolean required() default false;
	String tip() default "";
	String defaultValue() default "";
	String sampleValue() default "";
	String sample() default "";
	String remark() default "";
	int enCode() default 0;
	String type() default "";
	String validateBeanId() default "";
	String validateBeanArgs() default "";
	/** 为true时不在API文档中显示 */
	boolean hidden() default false;
}
