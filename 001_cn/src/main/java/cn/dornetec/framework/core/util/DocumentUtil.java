package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.annotation.model.NoStore;

import java.lang.reflect.Field;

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
		Document copy = new Document(doc);
		Object docId = copy.remove("_id");
		if (docId != null) {
			copy.put("id", docId.toString());
		}
		return JsonUtil.json2bean(JsonUtil.toJson(copy), clazz);
	}

	/**
	 * JavaBean转为Document,id不为空时作为_id,标注了@NoStore的字段不保存
	 */
	public static Document bean2Doc(Object bean) {
		Document doc = JsonUtil.json2doc(JsonUtil.toJson(bean));
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(NoStore.class)) {
					doc.remove(field.getName());
				}
			}
		}
		Object id = doc.get("id");
		if (id != null && !id.toString().isEmpty()) {
			doc.put("_id", ObjectId.isValid(id.toString()) ? new ObjectId(id.toString()) : id);
		}
		return doc;
	}

	public static String getNewDocumentId() {
		return new ObjectId().toString();
	}
}
