package cn.dornetec.framework.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

/**
 * 按JSONPath读取JSON字符串中的值
 */
public class JsonPathUtil {

	/** 路径如$.data.uid,没有这个值时为null */
	public static Object readJsonPath(String json, String path) {
		return JSONPath.eval(JSON.parse(json), path);
	}
}
