package cn.dornetec.framework.core.base;

import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * Dao的基础接口
 */
public interface IBaseDao<T> {

	/** 实体所在的Mongo集合 */
	MongoCollection<Document> getCollection();
}
