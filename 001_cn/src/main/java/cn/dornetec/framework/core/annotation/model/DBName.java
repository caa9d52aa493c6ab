/*
 * Read by MongoBaseDao.getDbName, which uses AppContext.getSystemMongoDbName when the annotation
 * is absent.
 */
package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体存放的数据库名,未标注时为系统库
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBName {
	String name();
}
