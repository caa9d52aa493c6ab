package cn.dornetec.framework.core.util.db.mongo;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Mongo过滤条件的组合,条件为空时不过滤
 */
public class MongoFiltersUtil {

	public static Bson getAndBsonByBsonArray(List<Bson> filters) {
		return filters.isEmpty() ? new Document() : Filters.and(filters);
	}

	public static Bson getOrBsonByBsonArray(List<Bson> filters) {
		return filters.isEmpty() ? new Document() : Filters.or(filters);
	}
}
