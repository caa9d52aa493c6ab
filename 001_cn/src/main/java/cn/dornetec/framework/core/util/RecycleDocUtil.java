/*
 * Stamps a deleted document with the current user id and time, then saves it to P_RecycleDoc in
 * the system database.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import org.bson.Document;

/**
 * 回收站: 删除的设计数据(文档中TRASH_TYPE为其类型)存入系统库的P_RecycleDoc表,记录删除者和删除时间
 */
public class RecycleDocUtil {

	public static final String TRASH_TYPE = "trashType";
	/** 数据模型(文档中P_ColumnDocs为其字段) */
	public static final String Type_MODEL = "DataModel";

	/**
	 * The caller's document is changed in place before saving, so the stamps are visible to the
	 * caller as well as in the returned result.
	 */
	public static Document add(Document trashDoc) {
		trashDoc.put("trashUserId", AppContext.getUserId());
		trashDoc.put("trashTime", DateTimeUtil.getNow());
		return MongoUtil.save(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), "P_RecycleDoc"), trashDoc);
	}
}
