package cn.dornetec.framework.core.util;

import java.util.Comparator;
import java.util.List;

import org.bson.Document;

/**
 * 文档集合的排序与分组运算(GroupDataUtil继承自本类)
 */
public class DocumentsSortUtil {

	/**
	 * 按字段fieldIds的先后排序: asc为true时升序,否则降序;字段值可比较时按其值,否则按其字符串,空值在前
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sort(List<Document> docs, boolean asc, String... fieldIds) {
		Comparator<Document> comparator = (doc1, doc2) -> {
			for (String fieldId : fieldIds) {
				Object v1 = doc1.get(fieldId);
				Object v2 = doc2.get(fieldId);
				int r;
				if (v1 == null || v2 == null) {
					r = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
				} else if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
					r = ((Comparable) v1).compareTo(v2);
				} else {
					r = v1.toString().compareTo(v2.toString());
				}
				if (r != 0) {
					return r;
				}
			}
			return 0;
		};
		docs.sort(asc ? comparator : comparator.reversed());
	}
}
