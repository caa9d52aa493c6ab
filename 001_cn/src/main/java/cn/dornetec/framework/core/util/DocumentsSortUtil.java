package cn.dornetec.framework.core.util;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;

/**
 * 文档集合的排序与分组运算(GroupDataUtil继承自本类)
 */
public class DocumentsSortUtil {

	/**
	 * 按字段依次排序(asc为true时升序): 两个值都是数字时按数值比较,否则按字符串比较,没有值的排在前面
	 */
	public static void sort(List<Document> docs, boolean asc, String... fieldIds) {
		Comparator<Document> comparator = (a, b) -> {
			for (String fieldId : fieldIds) {
				int r = compareValue(a.get(fieldId), b.get(fieldId));
				if (r != 0) {
					return r;
				}
			}
			return 0;
		};
		docs.sort(asc ? comparator : comparator.reversed());
	}

	private static int compareValue(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		String sa = String.valueOf(a);
		String sb = String.valueOf(b);
		if (NumberUtils.isCreatable(sa) && NumberUtils.isCreatable(sb)) {
			return NumberUtils.createBigDecimal(sa).compareTo(NumberUtils.createBigDecimal(sb));
		}
		return sa.compareTo(sb);
	}

	/** 按键排序的新Map */
	public static Map<String, String> sortMapKey(Map<String, String> map) {
		return new TreeMap<String, String>(map);
	}


}
