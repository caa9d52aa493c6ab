/*
 * Hands out sequence numbers per application and type by atomically incrementing a counter
 * document in P_SerialNumber, then formats each one as appId, type and a zero-padded number.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import org.bson.Document;

/**
 * 系统标准流水号: 每个应用的每种类型一个从1开始的序号,保存在系统库的P_SerialNumber表中
 */
public class SerialNumberUtil {

	/**
	 * 新的流水号,为应用id加类型加5位序号,如应用core的API类型的第1个流水号为coreAPI00001
	 */
	public static String getNewSerialNumber(String appId, String type) {
		// findOneAndUpdate increments atomically, so concurrent callers get different numbers.
		// Upsert creates a missing counter with number 1, and ReturnDocument.AFTER returns the
		// value after the increment.
		Document counter = MongoUtil.getCollection(AppContext.getSystemMongoDbName(), "P_SerialNumber").findOneAndUpdate(
				new Document("appId", appId).append("type", type), Updates.inc("number", 1),
				new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
		// Pads to at least five digits; past 99999 the number simply grows wider, so 123456 gives
		// coreAPI123456.
		return appId + type + String.format("%05d", ((Number) counter.get("number")).longValue());
	}
}
