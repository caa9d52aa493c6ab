/*
 * Converts between MongoDB Documents and beans by a JSON round trip through JsonUtil, mapping _id
 * to id and dropping NoStore fields. Typed field readers turn values into strings and numbers,
 * some matching field names case-insensitively. JSONPath readers and writers and a ${name}
 * placeholder replacer are also provided. The thin wrappers at the end delegate to JsonUtil.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.annotation.model.NoStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Document与JavaBean之间的转换: Document的_id对应JavaBean的id
 */
public class DocumentUtil {

	public static <T> T doc2Bean(Document doc, Class<T> clazz) {
		if (doc == null) {
			return null;
		}
		// Works on a copy so the caller's document keeps its _id.
		Document copy = new Document(doc);
		Object docId = copy.remove("_id");
		if (docId != null) {
			// The id is stringified, so an ObjectId becomes its 24-character hex form before the
			// JSON round trip.
			copy.put("id", docId.toString());
		}
		return JsonUtil.json2Bean(JsonUtil.toJson(copy), clazz);
	}

	public static <T> List<T> docs2Beans(List<Document> docs, Class<T> clazz) {
		List<T> beans = new ArrayList<T>();
		for (Document doc : docs) {
			beans.add(doc2Bean(doc, clazz));
		}
		return beans;
	}

	/**
	 * JavaBean转为Document,id不为空时作为_id,标注了@NoStore的字段不保存
	 */
	public static Document bean2Doc(Object bean) {
		Document doc = JsonUtil.json2doc(JsonUtil.toJson(bean));
		// NoStore is matched by Java field name against the JSON keys, walking superclasses up to
		// Object.
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(NoStore.class)) {
					doc.remove(field.getName());
				}
			}
		}
		Object id = doc.get("id");
		if (id != null && !id.toString().isEmpty()) {
			// A valid ObjectId string is stored as an ObjectId; any other non-empty id is kept as
			// given. The "id" key itself stays in the document.
			doc.put("_id", ObjectId.isValid(id.toString()) ? new ObjectId(id.toString()) : id);
		}
		return doc;
	}

	/**
	 * JavaBean列表转为Document列表,Map(如JSONObject)直接作为Document的字段
	 */
	@SuppressWarnings("unchecked")
	public static List<Document> beans2Docs(List<?> beans) {
		List<Document> docs = new ArrayList<Document>();
		for (Object bean : beans) {
			// A Map is copied as the document's fields directly, skipping the NoStore removal and
			// the id-to-_id step.
			docs.add(bean instanceof Map ? new Document((Map<String, Object>) bean) : bean2Doc(bean));
		}
		return docs;
	}

	public static String getNewDocumentId() {
		return new ObjectId().toString();
	}

	/**
	 * 文档的id:_id优先,其次id,都没有时为空字符串
	 */
	public static String getDocumentId(Document doc) {
		Object id = doc.get("_id") != null ? doc.get("_id") : doc.get("id");
		return id == null ? "" : id.toString();
	}

	/**
	 * 文档的_id,为合法的ObjectId字符串时转为ObjectId
	 */
	public static Object getDocumentObjectId(Document doc) {
		Object id = doc.get("_id") != null ? doc.get("_id") : doc.get("id");
		// Only String ids are converted; an existing ObjectId or other type is returned as it is.
		return id instanceof String && ObjectId.isValid((String) id) ? new ObjectId((String) id) : id;
	}

	/**
	 * 去掉_id与id,保存时产生新文档
	 */
	public static void removeDocumentId(Document doc) {
		doc.remove("_id");
		doc.remove("id");
	}

	/**
	 * 字段值转为字符串:null为空字符串,日期按yyyy-MM-dd HH:mm:ss,Document与列表转为JSON
	 */
	public static String getString(Document doc, String key) {
		return valueToString(doc == null ? null : doc.get(key));
	}

	/**
	 * 字段值为空白时返回默认值
	 */
	public static String getString(Document doc, String key, String defaultValue) {
		String value = getString(doc, key);
		return StringUtils.isBlank(value) ? defaultValue : value;
	}

	private static String valueToString(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// An empty format makes formatDateTime use its default pattern.
			return DateTimeUtil.formatDateTime((Date) value, "");
		}
		if (value instanceof Map || value instanceof Collection) {
			return JsonUtil.toJson(value);
		}
		return value.toString();
	}

	/**
	 * 字段值转为int,空值为0
	 */
	public static int getInteger(Document doc, String key) {
		// Unlike getString, a null doc throws NullPointerException here.
		return toNumber(doc.get(key)).intValue();
	}

	public static long getLong(Document doc, String key) {
		return toNumber(doc.get(key)).longValue();
	}

	public static double getDouble(Document doc, String key) {
		return toNumber(doc.get(key)).doubleValue();
	}

	public static double getDoubleIgnoreCase(Document doc, String key) {
		return toNumber(getIgnoreCase(doc, key)).doubleValue();
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		String str = valueToString(value).trim();
		// A blank value becomes zero; any other text must be a decimal number or BigDecimal throws
		// NumberFormatException.
		return str.isEmpty() ? BigDecimal.ZERO : new BigDecimal(str);
	}

	/**
	 * 按字段名取值,不区分大小写,完全相同的字段优先
	 */
	public static Object getIgnoreCase(Document doc, String key) {
		if (doc.containsKey(key)) {
			return doc.get(key);
		}
		// Without an exact key, the first case-insensitive match in the document's key order wins.
		for (String docKey : doc.keySet()) {
			if (docKey.equalsIgnoreCase(key)) {
				return doc.get(docKey);
			}
		}
		return null;
	}

	public static String getStringIgnoreCase(Document doc, String key) {
		return valueToString(getIgnoreCase(doc, key));
	}

	/**
	 * 多个字段的值以逗号连接,不区分大小写
	 */
	public static String getStringIgnoreCase(Document doc, List<String> keys) {
		List<String> values = new ArrayList<String>();
		for (String key : keys) {
			values.add(getStringIgnoreCase(doc, key));
		}
		// Missing keys add empty strings, so keys [a, b] with only b=2 give ",2".
		return StringUtils.join(values, ",");
	}

	/**
	 * 逗号分隔的多个字段的值以逗号连接
	 */
	public static String getStringByKeys(Document doc, String keys) {
		List<String> values = new ArrayList<String>();
		for (String key : CommonUtil.splitAsList(keys)) {
			values.add(getString(doc, key));
		}
		return StringUtils.join(values, ",");
	}

	public static String getStringByKeysIgnoreCase(Document doc, String keys) {
		return getStringIgnoreCase(doc, CommonUtil.splitAsList(keys));
	}

	/**
	 * 删除逗号分隔的多个字段,不区分大小写
	 */
	public static void removeIgnoreCase(Document doc, String keys) {
		// Both the requested names and the document keys are upper-cased before comparing.
		List<String> upperKeys = CommonUtil.splitAsList(StringUtils.upperCase(keys));
		// Removing through keySet removes the entries from the document itself.
		doc.keySet().removeIf(key -> upperKeys.contains(key.toUpperCase()));
	}

	/**
	 * 两个文档在逗号分隔的字段上的值是否都相同(不区分字段名大小写)
	 */
	public static boolean equals(Document doc1, Document doc2, String keys) {
		return getStringByKeysIgnoreCase(doc1, keys).equals(getStringByKeysIgnoreCase(doc2, keys));
	}

	/**
	 * 字段名转为大写的新文档,_id转为_ID
	 */
	public static Document documentFieldsToUpperCase(Document doc) {
		Document upperDoc = new Document();
		for (Map.Entry<String, Object> entry : doc.entrySet()) {
			// Keys that differ only in case collapse into one, and the later value wins.
			upperDoc.put(entry.getKey().toUpperCase(), entry.getValue());
		}
		return upperDoc;
	}

	/**
	 * 按JSONPath(如$.a.b)读取值,对象与数组以JSON对象返回
	 */
	public static Object readPathValue(Document doc, String path) {
		// The path is evaluated on a parsed copy, so results are fastjson objects and changes to
		// them do not reach doc.
		return JSONPath.eval(JSON.parse(JsonUtil.toJson(doc)), path);
	}

	/**
	 * 按JSONPath设置值,不存在的上级节点自动创建
	 */
	public static void setPathValue(Document doc, String path, Object value) {
		// Unlike readPathValue, this changes doc in place.
		JSONPath.set(doc, path, value);
	}

	/**
	 * 用文档的字段值替换字符串中的${字段名},字段不存在时替换为空字符串
	 */
	public static String replaceParams(String str, Document doc) {
		if (StringUtils.isBlank(str) || !str.contains("${")) {
			return str;
		}
		StringBuilder result = new StringBuilder();
		int pos = 0;
		int start;
		// Example: "a${x}b" with x=1 gives "a1b". An unclosed "${" ends the loop and the rest is
		// appended verbatim. The name between the braces is not trimmed.
		while ((start = str.indexOf("${", pos)) != -1) {
			int end = str.indexOf("}", start);
			if (end == -1) {
				break;
			}
			result.append(str, pos, start).append(getString(doc, str.substring(start + 2, end)));
			pos = end + 1;
		}
		return result.append(str.substring(pos)).toString();
	}

	public static String doc2Json(Document doc) {
		return JsonUtil.doc2Json(doc);
	}

	public static String docs2Json(List<Document> docs) {
		return JsonUtil.docs2Json(docs);
	}

	public static Document json2doc(String json) {
		return JsonUtil.json2doc(json);
	}

	public static List<Document> jsonArray2docs(String jsonArray) {
		return JsonUtil.jsonArray2docs(jsonArray);
	}
}
