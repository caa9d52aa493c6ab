/*
 * Runtime-visible field annotation naming the class whose bean fills the field; clazz has no
 * default and must always be given.
 */
package cn.dornetec.framework.core.annotation.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段注入指定类clazz的JavaBean,而不是按字段的接口类型查找实现
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IocBeanId {
	Class<?> clazz();
}
