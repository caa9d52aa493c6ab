/*
 * Builds select, insert, update and delete statement text for a data model's table from its
 * columns and key settings. Column ids come from the model's columns in their sort order; key
 * columns come from keyId plus unionKeyIds, with id used when the result is empty. The type
 * argument picks the parameter style, #{col} or ${col}, for every statement but select, which has
 * no parameters.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 按数据模型的字段生成其表的查询、插入、更新和删除语句: type为1时参数写为#{列名},为2时写为${列名}
 */
public class GenerateModelTableSql {

	private static String param(String colId, String type) {
		// Any type other than "2", including null, gives the #{} form; e.g. name with type 2 gives
		// ${name}.
		return ("2".equals(type) ? "${" : "#{") + colId + "}";
	}

	private static List<String> getColIds(String modelId) {
		List<String> colIds = new ArrayList<String>();
		for (P_ModelColumnConfigEntry column : ModelDaoFactory.getModelColumnConfigsByModelId(modelId)) {
			colIds.add(column.getColId());
		}
		return colIds;
	}

	/** 主键的列: 主键及联合主键的其它列,没有主键时为id */
	private static List<String> getKeyIds(P_ModelConfigEntry modelConfig) {
		// Nulls become empty text before the two settings are joined with a comma and split into a
		// list; an empty list falls back to the single column id.
		List<String> keyIds = CommonUtil.splitAsList(Objects.toString(modelConfig.getKeyId(), "") + "," + Objects.toString(modelConfig.getUnionKeyIds(), ""));
		return keyIds.isEmpty() ? Collections.singletonList("id") : keyIds;
	}

	/** 按主键各列的条件 */
	private static String getKeyWhere(P_ModelConfigEntry modelConfig, String type) {
		List<String> conditions = new ArrayList<String>();
		for (String keyId : getKeyIds(modelConfig)) {
			// Each key column is matched to a parameter of the same name and joined with and, e.g.
			// id=#{id} and orgId=#{orgId}.
			conditions.add(keyId + "=" + param(keyId, type));
		}
		return String.join(" and ", conditions);
	}

	public static String getSelectSql(String modelId, String type) {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		return "select \n" + String.join(",\n", getColIds(modelId)) + "\nfrom " + modelConfig.getTableName();
	}

	public static String getInsertSql(String modelId, String type) {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		List<String> colIds = getColIds(modelId);
		List<String> values = new ArrayList<String>();
		for (String colId : colIds) {
			values.add(param(colId, type));
		}
		return "insert into " + modelConfig.getTableName() + " \n(" + String.join(",", colIds) + ") \nvalues (" + String.join(",", values) + ")";
	}

	/** 更新主键以外的列,条件为主键 */
	public static String getUpdateSql(String modelId, String type) {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		List<String> keyIds = getKeyIds(modelConfig);
		List<String> fields = new ArrayList<String>();
		for (String colId : getColIds(modelId)) {
			// Key columns are left out of the set list because they form the where clause.
			if (!keyIds.contains(colId)) {
				fields.add(colId + "=" + param(colId, type));
			}
		}
		return "update " + modelConfig.getTableName() + " set \n" + String.join(",\n", fields) + "\nwhere " + getKeyWhere(modelConfig, type);
	}

	public static String getDeleteSql(String modelId, String type) {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		return "delete from " + modelConfig.getTableName() + " where " + getKeyWhere(modelConfig, type);
	}
}
