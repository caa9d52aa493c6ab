/*
 * Sorts document lists in place and collapses them into one row per group, with a count and
 * optionally a sum, average, min or max. sort compares values as numbers when both parse as
 * numbers and as strings otherwise. groupBy groups documents by a composite key of field values,
 * then rebuilds the list as summary rows.
 */
package cn.dornetec.framework.core.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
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
		// Fields are compared in the given order, and the first one that differs decides.
		Comparator<Document> comparator = (a, b) -> {
			for (String fieldId : fieldIds) {
				int r = compareValue(a.get(fieldId), b.get(fieldId));
				if (r != 0) {
					return r;
				}
			}
			return 0;
		};
		// reversed() flips the null rule as well, so a descending sort puts missing values last.
		docs.sort(asc ? comparator : comparator.reversed());
	}

	private static int compareValue(Object a, Object b) {
		if (a == null || b == null) {
			// A null sorts before any non-null value, and two nulls are equal.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		String sa = String.valueOf(a);
		String sb = String.valueOf(b);
		// Numeric comparison keeps "10" after "9", where a string comparison would put "10" first.
		if (NumberUtils.isCreatable(sa) && NumberUtils.isCreatable(sb)) {
			return NumberUtils.createBigDecimal(sa).compareTo(NumberUtils.createBigDecimal(sb));
		}
		return sa.compareTo(sb);
	}

	/** 按键排序的新Map */
	public static Map<String, String> sortMapKey(Map<String, String> map) {
		// TreeMap orders keys naturally; a null key throws NullPointerException.
		return new TreeMap<String, String>(map);
	}

	/**
	 * 按字段依次排序,ascFlags[i]为"true"时第i个字段升序,否则降序
	 */
	public static void sort(List<Document> docs, String[] fieldIds, String[] ascFlags) {
		docs.sort((a, b) -> {
			for (int i = 0; i < fieldIds.length; i++) {
				int r = compareValue(a.get(fieldIds[i]), b.get(fieldIds[i]));
				if (r != 0) {
					// Only the exact string "true" sorts a field ascending; anything else reverses
					// it, and with it the null rule. ascFlags needs an entry for every field index
					// reached.
					return "true".equals(ascFlags[i]) ? r : -r;
				}
			}
			return 0;
		});
	}

	/** 分组计数: docs换为每组一行(分组字段与totalFieldId=行数) */
	public static void groupByTotal(List<Document> docs, String groupbyFieldIds, String totalFieldId) {
		groupBy(docs, groupbyFieldIds, null, totalFieldId, null, null);
	}

	/** 分组合计: 每组一行,totalFieldId=行数,resultFieldId=computeFieldId的和 */
	public static void groupBySum(List<Document> docs, String groupbyFieldIds, String computeFieldId, String totalFieldId, String resultFieldId) {
		groupBy(docs, groupbyFieldIds, computeFieldId, totalFieldId, resultFieldId, "sum");
	}

	/** 分组均值 */
	public static void groupByAvg(List<Document> docs, String groupbyFieldIds, String computeFieldId, String totalFieldId, String resultFieldId) {
		groupBy(docs, groupbyFieldIds, computeFieldId, totalFieldId, resultFieldId, "avg");
	}

	/** 分组最小值 */
	public static void groupByMin(List<Document> docs, String groupbyFieldIds, String computeFieldId, String totalFieldId, String resultFieldId) {
		groupBy(docs, groupbyFieldIds, computeFieldId, totalFieldId, resultFieldId, "min");
	}

	/** 分组最大值 */
	public static void groupByMax(List<Document> docs, String groupbyFieldIds, String computeFieldId, String totalFieldId, String resultFieldId) {
		groupBy(docs, groupbyFieldIds, computeFieldId, totalFieldId, resultFieldId, "max");
	}

	/**
	 * 按groupbyFieldIds(逗号分隔)分组,组按首次出现的顺序;computeFieldId中不是数字的值不参与运算,组内没有数字时结果为null
	 */
	private static void groupBy(List<Document> docs, String groupbyFieldIds, String computeFieldId, String totalFieldId, String resultFieldId, String computeType) {
		// StringUtils.split drops empty tokens, so "a,,b" gives two fields; each name is trimmed
		// where it is used.
		String[] fieldIds = StringUtils.split(groupbyFieldIds, ",");
		// The key is a list of field values, and lists compare element by element, so documents
		// with equal values share a group. A missing field and a null value both give null.
		// LinkedHashMap keeps groups in first-seen order.
		Map<List<Object>, List<Document>> groups = new LinkedHashMap<List<Object>, List<Document>>();
		for (Document doc : docs) {
			List<Object> key = new ArrayList<Object>();
			for (String fieldId : fieldIds) {
				key.add(doc.get(fieldId.trim()));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<Document>()).add(doc);
		}
		// The list is emptied only after grouping, because the groups still hold the original
		// documents.
		docs.clear();
		for (Map.Entry<List<Object>, List<Document>> group : groups.entrySet()) {
			Document row = new Document();
			for (int i = 0; i < fieldIds.length; i++) {
				row.put(fieldIds[i].trim(), group.getKey().get(i));
			}
			if (StringUtils.isNotBlank(totalFieldId)) {
				// The count includes every row in the group, including rows whose compute value
				// was skipped.
				row.put(totalFieldId, group.getValue().size());
			}
			if (computeType != null) {
				BigDecimal result = null;
				int count = 0;
				for (Document doc : group.getValue()) {
					Object value = doc.get(computeFieldId);
					// Non-numeric and missing values are skipped and not counted in count, which
					// is also the divisor for avg.
					if (value == null || !NumberUtils.isCreatable(value.toString())) {
						continue;
					}
					BigDecimal number = NumberUtils.createBigDecimal(value.toString());
					count++;
					if (result == null) {
						result = number;
					} else if (computeType.equals("min")) {
						result = result.min(number);
					} else if (computeType.equals("max")) {
						result = result.max(number);
					} else {
						// sum and avg both accumulate the total here; avg divides afterwards.
						result = result.add(number);
					}
				}
				if (result != null && computeType.equals("avg")) {
					// Example: values 1, 2 and 2 sum to 5, and 5/3 with DECIMAL64 (16 significant
					// digits) is 1.666666666666667.
					result = result.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
				}
				// The result is stored as a double, or null when the group had no numeric value.
				row.put(resultFieldId, result == null ? null : result.doubleValue());
			}
			docs.add(row);
		}
	}
}
