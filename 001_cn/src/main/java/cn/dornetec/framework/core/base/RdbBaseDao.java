/*
 * Reuses MongoBaseDao's entity-class and table-name lookup for relational tables, while overriding
 * getCollection to return null.
 */
package cn.dornetec.framework.core.base;

import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * 关系数据库表的Dao基类: 实体T的表名取@Table(未标注时为类名去掉Entry),与MongoBaseDao的集合名相同
 */
public abstract class RdbBaseDao<T> extends MongoBaseDao<T> {

	public String getTableName() {
		return getTableName(getClazz());
	}

	/** 关系数据库的Dao没有Mongo集合 */
	@Override
	public MongoCollection<Document> getCollection() {
		return null;
	}
}
