/*
 * Read by MongoBaseDao.getTableName, which otherwise strips a trailing "Entry" from the simple
 * class name.
 */
package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体存放的表(Mongo集合)名,未标注时为类的简单名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String name();
}
