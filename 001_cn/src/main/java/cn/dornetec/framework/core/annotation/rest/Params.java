/*
 * Runtime-visible method annotation holding an array of Param, one per method parameter in
 * declared order.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * REST服务的输入参数列表,按顺序对应方法的参数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Params {
	Param[] value();
}
