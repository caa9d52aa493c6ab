package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 按数据模型的字段生成其表的查询、插入、更新和删除语句: type为1时参数写为#{列名},为2时写为${列名}
 */
public class GenerateModelTableSql {

	private static String param(String colId, String type) {
		return ("2".equals(type) ? "${" : "#{") + colId + "}";
	}

	private static List<String> getColIds(String modelId) {
		List<String> colIds = new ArrayList<String>();
		for (P_ModelColumnConfigEntry column : ModelDaoFactory.getModelColumnConfigsByModelId(modelId)) {
			colIds.add(column.getColId());
		}
		return colIds;
	}

	/** 主键的第一列 */
	private static String getKeyId(P_ModelConfigEntry modelConfig) {
		List<String> keyIds = CommonUtil.splitAsList(modelConfig.getKeyId());
		return keyIds.isEmpty() ? "id" : keyIds.get(0);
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
		String keyId = getKeyId(modelConfig);
		List<String> fields = new ArrayList<String>();
		for (String colId : getColIds(modelId)) {
			if (!colId.equals(keyId)) {
				fields.add(colId + "=" + param(colId, type));
			}
		}
		return "update " + modelConfig.getTableName() + " set \n" + String.join(",\n", fields) + "\nwhere " + keyId + "=" + param(keyId, type);
	}

	public static String getDeleteSql(String modelId, String type) {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		String keyId = getKeyId(modelConfig);
		return "delete from " + modelConfig.getTableName() + " where " + keyId + "=" + param(keyId, type);
	}
}
