/*
 * Read by MongoBaseDao.getCollection and getMongoClient, which pass value to
 * MongoDataSource.getMongoClient and use MAINCLIENT when the annotation is absent.
 */
package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体使用的Mongo连接id(见MongoDataSource),未标注时为平台主连接
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBConn {
	String value();
}
