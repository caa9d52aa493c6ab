package cn.dornetec.framework.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * JSON与Document、JavaBean之间的转换,ObjectId输出为字符串
 */
public class JsonUtil {

	private static final SerializeConfig serializeConfig = new SerializeConfig();

	static {
		serializeConfig.put(ObjectId.class, ToStringSerializer.instance);
	}

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj, serializeConfig);
	}

	public static Document json2doc(String json) {
		return Document.parse(json);
	}

	public static List<Document> jsonArray2docs(String jsonArray) {
		List<Document> docs = new ArrayList<Document>();
		for (Object item : JSON.parseArray(jsonArray)) {
			docs.add(json2doc(toJson(item)));
		}
		return docs;
	}

	public static <T> T json2bean(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
