/*
 * Turns a table-output node into input for the batch table writer. It shapes the incoming rows by
 * the node's column configuration and collects the primary-key columns. It then resolves the table
 * name against the input and the global variables. Finally it hands a new document carrying the
 * table name, column metadata and keys to the ETLTableBatchWriteNodeService bean, which does the
 * writing.
 */
package cn.dornetec.etl.process.engine.drive.impl.write.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 库表输出(jdbcWriteNode): 按节点配置的字段(tableColumns)整理数据后,写入节点配置的数据源(dbConnId)中的表(tableName),
 * 主键为字段配置中primaryKey为true的字段;写入方式(writeType)、冲突规则、清空目标表、自动建表等与库表批量输出相同
 */
@BeanConfig(appId = "etl", beanId = "ETLJdbcWriteNodeService", beanName = "通过JDBC输出数据到节点配置的表", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLJdbcWriteNodeServiceImpl implements IETLBaseWriteDataEngine {

	@Override
	public void execute(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
		String nodeId = modelNodeDoc.getString("pNodeId");
		// A missing tableColumns setting falls back to an empty JSON array, so no key columns are
		// collected and an empty column list is passed on.
		List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]"));
		// Only the exact string "true" enables it, so "false" or "TRUE" disables it, while an
		// absent setting defaults to enabled.
		boolean deleteNotConfigField = DocumentUtil.getString(modelNodeDoc, "deleteNotConfigField", "true").equals("true");
		// Runs on engine.getData(indoc) before the hand-off; its return value is not used.
		ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, nodeColumnConfigDocs, nodeId, engine.getData(indoc),
				deleteNotConfigField);
		List<String> keyIds = new ArrayList<String>();
		for (Document columnConfigDoc : nodeColumnConfigDocs) {
			// Columns without a primaryKey flag count as non-key, and keys keep configuration
			// order: colIds id and code marked as keys give "id,code" below.
			if (columnConfigDoc.getBoolean("primaryKey", false)) {
				keyIds.add(columnConfigDoc.getString("colId"));
			}
		}
		// Global variables are put over a copy of the input, so a global with the same name as an
		// input field wins, and indoc itself keeps its keys.
		Document varDoc = new Document(indoc);
		varDoc.putAll(engine.getGlobalVariable());
		String tableName = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, modelNodeDoc.getString("tableName"), varDoc, true);
		// 与库表批量输出的输入相同: 表名、字段和主键随数据一起交给它写入
		Document tableDoc = new Document(indoc);
		tableDoc.put(ETLConstantUtil.SOURCE_TABLENAME, tableName);
		tableDoc.put("tableMetaInfo", nodeColumnConfigDocs);
		// An empty string when no column is marked as a key.
		tableDoc.put("primaryKeys", String.join(",", keyIds));
		// Looked up on every call rather than held in a field.
		IETLBaseWriteDataEngine tableWriteService = BeanFactory.getBean("ETLTableBatchWriteNodeService");
		tableWriteService.execute(engine, modelNodeDoc, insNode, tableDoc);
	}
}
