/*
 * Reads values out of JSON text by JSONPath, lists the path of every nested value, and writes a
 * value into a JSONObject along a dotted path. getJsonPath parses once and hands the tree to the
 * recursive addPaths, which joins object keys with dots and writes array positions as [i].
 * setJsonPath walks the path, creating missing intermediate objects, then puts the last key.
 */
package cn.dornetec.framework.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * JsonPath($.a.b[0])的取值
 */
public class JsonPathUtil {

	/** JSON中path的值,没有时为null */
	public static Object readJsonPath(String json, String path) {
		return JSONPath.read(json, path);
	}

	/** JSON中所有值的路径(不带开头的$.),如a、a.b、list[0].c */
	public static List<String> getJsonPath(String json) {
		List<String> paths = new ArrayList<String>();
		addPaths(JSON.parse(json), "", paths);
		return paths;
	}

	/**
	 * Depth-first: each key or index is recorded before the paths inside its value, so
	 * {"l":[{"c":2}]} gives l, l[0], l[0].c. Scalars add nothing, and the order of sibling keys
	 * follows the JSONObject's own iteration.
	 */
	private static void addPaths(Object value, String path, List<String> paths) {
		if (value instanceof JSONObject) {
			for (Map.Entry<String, Object> item : ((JSONObject) value).entrySet()) {
				String itemPath = path.isEmpty() ? item.getKey() : path + "." + item.getKey();
				paths.add(itemPath);
				addPaths(item.getValue(), itemPath, paths);
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.size(); i++) {
				paths.add(path + "[" + i + "]");
				addPaths(array.get(i), path + "[" + i + "]", paths);
			}
		}
	}

	/**
	 * 按JsonPath设置值,如a、$.a.b: 路径中没有的对象依次创建
	 */
	public static void setJsonPath(JSONObject json, String path, Object value) {
		// Only dots split the path, so an index such as list[0] is not interpreted and becomes
		// part of a key name. Because the leading $. is dropped, $.a.b and a.b write the same
		// place.
		String[] names = StringUtils.removeStart(path, "$.").split("\\.");
		JSONObject parent = json;
		for (int i = 0; i < names.length - 1; i++) {
			Object child = parent.get(names[i]);
			// An existing intermediate value that is not an object, such as a string, number or
			// array, is replaced by a new empty object.
			if (!(child instanceof JSONObject)) {
				child = new JSONObject();
				parent.put(names[i], child);
			}
			parent = (JSONObject) child;
		}
		parent.put(names[names.length - 1], value);
	}
}
