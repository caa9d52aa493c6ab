package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.util.JsonUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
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

	/**
	 * 分页请求的条件转为and条件: filters与defaultFilters为{"字段":"值"}(等于),searchFilters为{"字段":"值"}(包含,值为空时不过滤);
	 * 都为空时为null
	 */
	public static Bson parserPageFiltersToAndBson(String filters, String searchFilters, String defaultFilters) {
		List<Bson> andBson = new ArrayList<Bson>();
		for (String eqFilters : new String[] { filters, defaultFilters }) {
			if (StringUtils.isNotBlank(eqFilters)) {
				JsonUtil.json2doc(eqFilters).forEach((field, value) -> andBson.add(Filters.eq(field, value)));
			}
		}
		if (StringUtils.isNotBlank(searchFilters)) {
			JsonUtil.json2doc(searchFilters).forEach((field, value) -> {
				if (value != null && StringUtils.isNotBlank(value.toString())) {
					andBson.add(Filters.regex(field, Pattern.quote(value.toString())));
				}
			});
		}
		return andBson.isEmpty() ? null : Filters.and(andBson);
	}
}
