/*
 * Converts between JSON text, BSON Documents, Java beans, maps and XML. All fastjson output goes
 * through one shared SerializeConfig that writes ObjectId as a string, and every toJson-based
 * helper depends on it. The XML methods copy StAX events between a standard XML reader or writer
 * and a StAXON JSON one. The two-argument xml2json converts first, then searches the resulting
 * JSON tree with findNode and childNode.
 */
package cn.dornetec.framework.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import com.google.gson.Gson;

import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.json.JsonXMLOutputFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * JSON与Document、JavaBean之间的转换,ObjectId输出为字符串
 */
public class JsonUtil {

	private static final SerializeConfig serializeConfig = new SerializeConfig();

	private static final Gson gson = new Gson();

	static {
		// The static block registers this before any serialization, so ObjectId values are written
		// by ToStringSerializer as their toString text in a JSON string.
		serializeConfig.put(ObjectId.class, ToStringSerializer.instance);
	}

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj, serializeConfig);
	}

	public static String doc2Json(Document doc) {
		return toJson(doc);
	}

	/**
	 * pretty为true时格式化输出
	 */
	public static String doc2Json(Document doc, boolean pretty) {
		return pretty ? JSON.toJSONString(doc, serializeConfig, SerializerFeature.PrettyFormat) : toJson(doc);
	}

	public static String docs2Json(List<?> docs) {
		return toJson(docs);
	}

	public static String bean2Json(Object bean) {
		return toJson(bean);
	}

	public static String beans2Json(List<?> beans) {
		return toJson(beans);
	}

	public static String map2json(Map<?, ?> map) {
		return toJson(map);
	}

	/**
	 * JSON对象转为字符串Map,对象与数组的值保留为JSON字符串
	 */
	public static HashMap<String, String> json2map(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject jsonObject = JSON.parseObject(json);
		for (String key : jsonObject.keySet()) {
			// getString returns nested objects and arrays as their JSON text, and a JSON null
			// value is stored as null.
			map.put(key, jsonObject.getString(key));
		}
		return map;
	}

	public static Document json2doc(String json) {
		return Document.parse(json);
	}

	public static List<Document> jsonArray2docs(String jsonArray) {
		List<Document> docs = new ArrayList<Document>();
		for (Object item : JSON.parseArray(jsonArray)) {
			// Each element is serialized again with toJson and reparsed by Document.parse, so
			// elements are expected to be JSON objects; their nested values become BSON types.
			docs.add(json2doc(toJson(item)));
		}
		return docs;
	}

	public static <T> T json2Bean(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	/**
	 * JSON数组转为JavaBean列表,clazz为数组类型,如P_XXXEntry[].class
	 */
	public static <T> List<T> jsonArray2Beans(String jsonArray, Class<T[]> clazz) {
		// Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can add to
		// or remove from.
		return new ArrayList<T>(Arrays.asList(JSON.parseObject(jsonArray, clazz)));
	}

	/**
	 * JSON数组转为JavaBean列表,clazz为元素类型
	 */
	public static <T> List<T> jsonArray2BeanArray(String jsonArray, Class<T> clazz) {
		return JSON.parseArray(jsonArray, clazz);
	}

	public static Gson getGson() {
		return gson;
	}

	/**
	 * XML转为JSON,同名节点转为数组,属性名前加@
	 */
	public static String xml2json(String xml) throws Exception {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// External entities are switched off before the reader is created, so entity references in
		// the input are not fetched or expanded.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLEventReader reader = inputFactory.createXMLEventReader(new StringReader(xml));
		StringWriter output = new StringWriter();
		// autoArray turns repeated sibling elements into one JSON array, and autoPrimitive writes
		// numeric and boolean text as JSON numbers and booleans; writer.add(reader) then copies
		// every event across.
		XMLEventWriter writer = new JsonXMLOutputFactory(new JsonXMLConfigBuilder().autoArray(true).autoPrimitive(true).build())
				.createXMLEventWriter(output);
		writer.add(reader);
		reader.close();
		writer.close();
		return output.toString();
	}

	/**
	 * XML转为JSON后只取xmlPath所指节点的内容,节点为文本时返回文本本身;
	 * xmlPath的节点名以/或.分隔,可省略命名空间前缀,第一个节点可在任意层级
	 */
	public static String xml2json(String xml, String xmlPath) throws Exception {
		// Both / and . act as separators, so a/b.c gives [a, b, c]. The first name is searched at
		// any depth; each later name must be a direct child of the previous match.
		String[] names = StringUtils.split(xmlPath, "/.");
		Object node = findNode(JSON.parse(xml2json(xml)), names[0]);
		for (int i = 1; i < names.length; i++) {
			node = childNode(node, names[i]);
		}
		// A step that finds nothing in an object leaves null and returns an empty string, but a
		// step through an array yields an array, which may be empty, and is serialized instead.
		if (node == null) {
			return "";
		}
		// A text node is returned bare; objects, arrays and primitive values are serialized with
		// toJson.
		return node instanceof String ? (String) node : toJson(node);
	}

	private static Object findNode(Object node, String name) {
		// A direct child of this object named name is preferred. Otherwise each object value or
		// array element is searched in turn and the first non-null result wins; scalars give null.
		Object found = node instanceof JSONObject ? childNode(node, name) : null;
		Collection<?> children = node instanceof JSONObject ? ((JSONObject) node).values()
				: node instanceof JSONArray ? (JSONArray) node : Collections.emptyList();
		for (Iterator<?> it = children.iterator(); found == null && it.hasNext();) {
			found = findNode(it.next(), name);
		}
		return found;
	}

	private static Object childNode(Object node, String name) {
		// For an array, the matching child of each element is collected into a new array, and
		// elements without one are skipped.
		if (node instanceof JSONArray) {
			JSONArray children = new JSONArray();
			for (Object item : (JSONArray) node) {
				Object child = childNode(item, name);
				if (child != null) {
					children.add(child);
				}
			}
			return children;
		}
		if (!(node instanceof JSONObject)) {
			return null;
		}
		JSONObject jsonObject = (JSONObject) node;
		for (String key : jsonObject.keySet()) {
			// The suffix test lets a namespace-prefixed key such as ns:item match the bare name
			// item; the first matching key in iteration order is used.
			if (key.equals(name) || key.endsWith(":" + name)) {
				return jsonObject.get(key);
			}
		}
		return null;
	}

	/**
	 * JSON对象转为XML片段(不含根节点),数组转为多个同名节点
	 */
	public static String json2xml(String json) throws Exception {
		// virtualRoot wraps the object's top-level keys in a root element so that several keys
		// form one XML document. multiplePI(false) keeps array processing instructions out of the
		// output.
		XMLEventReader reader = new JsonXMLInputFactory(new JsonXMLConfigBuilder().virtualRoot("root").multiplePI(false).build())
				.createXMLEventReader(new StringReader(json));
		StringWriter output = new StringWriter();
		XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(output);
		writer.add(reader);
		reader.close();
		writer.close();
		// Takes the text after the first <root> and before the last </root>, which also drops
		// anything preceding the wrapper, so {"a":1,"b":2} yields <a>1</a><b>2</b>.
		return StringUtils.substringBeforeLast(StringUtils.substringAfter(output.toString(), "<root>"), "</root>");
	}
}
