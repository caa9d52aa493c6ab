/*
 * Builds MongoDB filters from JSON strings for paged queries. Equality filters, a substring search
 * across fields and a raw default filter each become Bson and are combined with and. The list
 * helpers return an empty Document, which matches everything, when given no filters.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.util.JsonUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Mongo过滤条件的组合,条件为空时不过滤
 */
public class MongoFiltersUtil {

	public static Bson getAndBsonByBsonArray(List<Bson> filters) {
		// An empty list gives an empty Document instead of calling Filters.and, and that Document
		// matches every document.
		return filters.isEmpty() ? new Document() : Filters.and(filters);
	}

	public static Bson getOrBsonByBsonArray(List<Bson> filters) {
		return filters.isEmpty() ? new Document() : Filters.or(filters);
	}

	/**
	 * 分页请求的条件: filters为JSON{字段:值}(各字段等于其值),searchFilters为JSON{字段:值}(任一字段包含其值),
	 * defaultFilters为JSON格式的Mongo过滤条件;三者同时满足,都为空时为null
	 */
	public static Bson parserPageFiltersToAndBson(String filters, String searchFilters, String defaultFilters) {
		List<Bson> andBson = new ArrayList<Bson>();
		if (StringUtils.isNotBlank(filters)) {
			for (Map.Entry<String, Object> item : Document.parse(filters).entrySet()) {
				// Values keep their parsed JSON types, so {"age":5} matches the number 5 but not
				// the string "5".
				andBson.add(Filters.eq(item.getKey(), item.getValue()));
			}
		}
		if (StringUtils.isNotBlank(searchFilters)) {
			List<Bson> orBson = new ArrayList<Bson>();
			for (Map.Entry<String, Object> item : Document.parse(searchFilters).entrySet()) {
				// Pattern.quote makes the value a literal, case-sensitive substring, so a.b
				// matches only the text a.b anywhere in the field.
				orBson.add(Filters.regex(item.getKey(), Pattern.quote(String.valueOf(item.getValue()))));
			}
			// Search fields are ORed, so matching any one field is enough; an empty searchFilters
			// object adds an empty Document that matches all.
			andBson.add(getOrBsonByBsonArray(orBson));
		}
		if (StringUtils.isNotBlank(defaultFilters)) {
			andBson.add(Document.parse(defaultFilters));
		}
		// Returns null when there are no conditions at all, so callers can tell that apart from a
		// real filter.
		return andBson.isEmpty() ? null : getAndBsonByBsonArray(andBson);
	}
}
