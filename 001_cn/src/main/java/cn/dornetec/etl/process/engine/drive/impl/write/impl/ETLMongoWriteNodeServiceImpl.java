/*
 * Writes the records reaching an ETL node into a MongoDB collection whose name may contain
 * variables resolved per run. execute reads the node configuration, reshapes the records by the
 * column settings, optionally drops the collection, caps the record count and converts field
 * types. It then takes one of two paths: a bulk unordered insert when writeType is "2" or the
 * collection was dropped, or, for writeType "1", a per-record update by key columns followed by a
 * per-record delete of records carrying a delete tag. Every path updates counters on the node
 * instance entry and writes transfer logs, and the per-record paths also persist that entry
 * periodically.
 */
package cn.dornetec.etl.process.engine.drive.impl.write.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 写入数据到MongoDB的任务节点的库表中
 */
@BeanConfig(appId = "etl", beanId = "ETLMongoWriteNodeService", beanName = "MongoDB输出数据", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLMongoWriteNodeServiceImpl implements IETLBaseWriteDataEngine {

	/**
	 * Threshold for the periodic saves of the node instance entry in the update and delete loops.
	 * Because the counter is checked before it is incremented, the first save happens on the
	 * 1002nd record and each later save 1001 records after the previous one. The field is static,
	 * so all instances share it.
	 */
	private static int maxUpdateInsNodeCount = 1000;

	/**
	 * Works on the Document objects returned by engine.getData and changes them in place. When
	 * writeType is neither "1" nor "2" and targetDeleteAll is not "1", no record is written.
	 */
	@Override
	public void execute(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
		// 初始化数据
		List<Document> indocs = engine.getData(indoc);
		String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
		String nodeId = modelNodeDoc.getString("pNodeId");
		String dbConnId = modelNodeDoc.getString("dbConnId");
		String tableName = modelNodeDoc.getString("tableName");
		String mongoDbName = modelNodeDoc.getString("mongoDbName");
		String targetDeleteAll = modelNodeDoc.getString("targetDeleteAll");
		String writeType = modelNodeDoc.getString("writeType");
		// Only the exact string "true" enables conversion; "TRUE" or any other value leaves field
		// values as they are.
		boolean transformationFieldType = DocumentUtil.getString(modelNodeDoc, "transformationFieldType", "false").equals("true");
		int maxWriteNum = DocumentUtil.getInteger(modelNodeDoc, "maxWriteNum");
		// Defaults to true when the setting is absent. Only the first formatting call receives
		// this value; the later calls on the write paths pass false.
		boolean deleteNotConfigField = DocumentUtil.getString(modelNodeDoc, "deleteNotConfigField", "true").equals("true");
		// 数据写入之前前进行替换表名称变量操作
		Document varDoc = new Document();
		varDoc.putAll(indoc);
		// Global variables are added after the stream document, so a global variable with the same
		// name overrides the stream value while the table name is resolved.
		varDoc.putAll(engine.getGlobalVariable());
		tableName = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, tableName, varDoc, true);

		ETLProcessDebugLogUtil.log(engine, "调试", "提示:准备传输符合条件的(" + insNode.getTotalInCount() + ")条数据到(" + dbConnId + "." + mongoDbName + "." + tableName + ")集合中!");
		// 循环文档配置列数据
		List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
		// 根据列的配置信息,格式化入库的数据信息，以列的字段名为key
		ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, nodeColumnConfigDocs, nodeId, indocs, deleteNotConfigField);
		// Holds the key column ids in configuration order. The update and delete paths build their
		// filters from this list and throw when it is empty.
		List<String> keyIds = new ArrayList<String>();
		// 循环所有字段配置信息
		for (Document columnConfigDoc : nodeColumnConfigDocs) {
			// 提取要操作的数据字段
			String colId = columnConfigDoc.getString("colId");
			boolean primaryKey = columnConfigDoc.getBoolean("primaryKey", false);
			if (primaryKey) {
				keyIds.add(colId);
			}
			String conflictMode = DocumentUtil.getString(columnConfigDoc, "conflictMode");
			// With conflictMode "2" the column is removed from every record, so inserts omit the
			// field and $set updates leave the stored value as it is.
			if (conflictMode.equals("2")) {
				for (Document dataDoc : indocs) {
					dataDoc.remove(colId);
				}
			}
		}

		MongoCollection<Document> mc = MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId), mongoDbName, tableName);
		// 如果设置了删除集合中的数据，则在写之前先要清空targetDeleteAll
		if (targetDeleteAll.equals("1")) {
			ETLProcessDebugLogUtil.log(engine, "调试", "清空目标集合中的数据:" + dbConnId + "." + mongoDbName + "." + tableName);
			// Dropping removes the whole collection including its indexes. A value of "1" also
			// forces the bulk-insert path below, whatever writeType says.
			mc.drop();
		}
		// Zero or less means no limit. For example, a limit of 500 with 800 records keeps the
		// first 500. subList returns a view, so the removals done later in batchInsert also change
		// the backing list.
		if (maxWriteNum > 0) {
			if (maxWriteNum < indocs.size()) {
				indocs = indocs.subList(0, maxWriteNum);
			}
		}
		// Conversion runs after truncation, so only records that will be written get converted.
		if (transformationFieldType) {
			transformationFieldType(nodeColumnConfigDocs, indocs);
		}

		// 如果写入的类型为增量数据入库或全量数据，则走这段代码
		if (writeType.equals("2") || targetDeleteAll.equals("1")) {
			// 格式化数据
			ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, nodeColumnConfigDocs, nodeId, indocs, false);
			batchInsert(mc, engine, modelNodeDoc, insNode, indocs, indoc);
		} else if (writeType.equals("1")) {
			// 如果是增量更新，则带删除标识的数据根据主键从目标中删除，其它的根据主键更新到目标中
			List<Document> deleteDocs = new ArrayList<Document>();
			List<Document> updateDocs = new ArrayList<Document>();
			for (Document doc : indocs) {
				// Records are split by the delete tag, and all updates are applied before any
				// delete.
				if (ETLDataTagsUtil.isDeleteTagDoc(doc)) {
					deleteDocs.add(doc);
				} else {
					updateDocs.add(doc);
				}
			}
			if (updateDocs.size() > 0) {
				// 格式化数据
				ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, nodeColumnConfigDocs, nodeId, updateDocs, false);
				updateDataDocs(mc, engine, modelNodeDoc, insNode, updateDocs, keyIds, indoc);
			}
			if (deleteDocs.size() > 0) {
				deleteDataDocs(mc, engine, modelNodeDoc, insNode, deleteDocs, keyIds, indoc);
			}
		}
	}

	/**
	 * 根据关键字段或配置的过滤条件逐条更新数据
	 *
	 * @param mc             数据库集合对象
	 * @param engine         引擎实例对象
	 * @param modelNodeDoc   节点配置对象
	 * @param insNode        节点运行实例对象
	 * @param indocs         传入的待处理的数据
	 * @param keyIds         关键字段
	 * @param indoc          数据流信息
	 * @throws Exception 如果操作出现异常,则抛出
	 */
	private void updateDataDocs(MongoCollection<Document> mc, IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, List<Document> indocs, List<String> keyIds, Document indoc) throws Exception {
		int updateInsNodeCount = 0;
		// Defaults to "1": failures are counted and logged and the loop continues. Only "0"
		// rethrows the error and stops the run.
		String ignoreError = DocumentUtil.getString(modelNodeDoc, "ignoreError", "1");
		// 数据更新时的过滤条件
		String updateFilters = DocumentUtil.getString(modelNodeDoc, "updateFilters");
		// 冲突的处理方式
		String conflictFlag = modelNodeDoc.getString("conflictFlag");
		if (keyIds.size() == 0) {
			throw new Exception("更新数据时必须选择一个关键字段!");
		}
		// The whole batch size is added to the write count before any record is tried, so the
		// count includes records that later fail or are skipped on interruption.
		insNode.addWriteCountDetails(indocs.size());

		UpdateOptions options = new UpdateOptions();
		boolean insertFlag = false;
		// With conflictFlag "1", upsert inserts records that have no match. Any other value only
		// updates documents that already exist.
		if (conflictFlag.equals("1")) {
			insertFlag = true;
		} else if (conflictFlag.equals("2")) {
			insertFlag = false;
		}
		// 循环处理数据
		for (Document doc : indocs) {
			try {
				// 如果线程被强制中断,则清空数据并退出执行
				if (Thread.currentThread().isInterrupted()) {
					// Returns without writing the remaining records. The list cleared here is the
					// local updates list built in execute.
					indocs.clear();
					ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出执行.....");
					return;
				}
				Bson filters = null;
				Document filterDoc = new Document();
				for (String fieldId : keyIds) {
					filterDoc.put(fieldId, DocumentUtil.getIgnoreCase(doc, fieldId));
				}
				// The JSON round trip turns the key Document into a BsonDocument. For example,
				// keys a and b with values 1 and "x" become the filter {"a": 1, "b": "x"}.
				filters = BsonDocument.parse(filterDoc.toJson());
				// A configured updateFilters value is the same for every record, so it narrows the
				// record's key filter instead of replacing it.
				if (StringUtils.isNotBlank(updateFilters)) {
					filters = Filters.and(BsonDocument.parse(updateFilters), filters);
				}
				// 根据冲突处理方式决定记录不存在时是否插入
				options.upsert(insertFlag);
				BasicDBObject updateObj = new BasicDBObject();
				// $set writes every field of the record, key fields included. Fields on the target
				// document that are missing from the record keep their values.
				updateObj.put("$set", doc);
				mc.updateOne(filters, updateObj, options);
				// Success is counted whenever updateOne throws nothing, including the case where
				// the filter matched no document and upsert is off.
				insNode.addUpdateSuccessCount();
				// 记录日志
				ETLProcessDataTransLogUtil.success(engine, insNode, indoc, doc, "UPDATE");
			} catch (Throwable t) {
				String exceptionMsg = t.getMessage();
				insNode.addUpdateFailedCount();
				if (engine.getDebug()) {
					ExceptionUtil.log(t);
				}
				ETLProcessDebugLogUtil.log(engine, "异常", "数据写入异常:" + exceptionMsg);
				ETLProcessDataTransLogUtil.failed(engine, insNode, indoc, doc, "UPDATE", "数据写入异常:" + exceptionMsg);
				// 如果配置了出现异常，则直接跳过继续运行，否则抛出异常，运行终止
				if (ignoreError.equals("0")) {
					throw t;
				}
			} finally {
				// This runs in finally, so the counter advances for succeeded and failed records
				// alike. A rethrown error skips the loop but still passes through this block once.
				if (updateInsNodeCount > maxUpdateInsNodeCount) {
					engine.getProcessInstanceDao().saveInsNodes(insNode);
					updateInsNodeCount = 0;
				}
				updateInsNodeCount++;
			}
		}
	}


	/**
	 * 根据关键字段逐条删除数据
	 *
	 * @return 线程被中断时返回false,否则返回true
	 *
	 * @throws Exception 如果操作出现异常,则抛出
	 */
	private boolean deleteDataDocs(MongoCollection<Document> mc, IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, List<Document> indocs, List<String> keyIds, Document indoc) throws Exception {
		int updateInsNodeCount = 0;
		String ignoreError = DocumentUtil.getString(modelNodeDoc, "ignoreError", "1");
		if (keyIds.size() == 0) {
			throw new Exception("更新数据时必须选择一个关键字段!");
		}
		insNode.addWriteCountDetails(indocs.size());
		// 循环处理数据
		for (Document doc : indocs) {
			try {
				// 如果线程被强制中断,则清空数据并退出执行
				if (Thread.currentThread().isInterrupted()) {
					indocs.clear();
					ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出执行.....");
					return false;
				}
				Bson filters = null;
				Document filterDoc = new Document();
				for (String fieldId : keyIds) {
					filterDoc.put(fieldId, DocumentUtil.getIgnoreCase(doc, fieldId));
				}
				filters = BsonDocument.parse(filterDoc.toJson());
				// deleteMany removes every document matching the key, but the record still counts
				// as a single success.
				DeleteResult r = mc.deleteMany(filters);
				long x = r.getDeletedCount();
				if (x > 0) {
					insNode.addDeleteSuccessCount();
					// 记录日志
					ETLProcessDataTransLogUtil.success(engine, insNode, indoc, doc, "DELETE");
				} else {
					// When nothing matched, the record is counted and logged as a failure with the
					// record-not-found message.
					insNode.addDeleteFailedCount();
					// 记录日志
					ETLProcessDataTransLogUtil.failed(engine, insNode, indoc, doc, "DELETE", "数据删除时失败(记录不存在)");
				}
			} catch (Throwable t) {
				String exceptionMsg = t.getMessage();
				insNode.addDeleteFailedCount();
				if (engine.getDebug()) {
					ExceptionUtil.log(t);
				}
				ETLProcessDebugLogUtil.log(engine, "异常", "数据删除异常:" + exceptionMsg);
				ETLProcessDataTransLogUtil.failed(engine, insNode, indoc, doc, "DELETE", "数据删除异常:" + exceptionMsg);
				// 如果配置了出现异常，则直接跳过继续运行，否则抛出异常，运行终止
				if (ignoreError.equals("0")) {
					throw t;
				}
			} finally {
				if (updateInsNodeCount > maxUpdateInsNodeCount) {
					engine.getProcessInstanceDao().saveInsNodes(insNode);
					updateInsNodeCount = 0;
				}
				updateInsNodeCount++;
			}
		}
		return true;
	}

	/**
	 * 批量插入数据到MongoDB集合中
	 *
	 * @param mc             数据库集合对象
	 * @param engine         引擎实例对象
	 * @param modelNodeDoc   节点配置对象
	 * @param insNode        节点运行实例对象
	 * @param indocs         传入的待处理的数据
	 * @param indoc          输入流消息
	 *
	 * @throws Exception 如果操作出现异常,则抛出
	 */
	private void batchInsert(MongoCollection<Document> mc, IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, List<Document> indocs, Document indoc) throws Exception {
		try {
			// An empty input returns without logging and without touching any counter.
			if (indocs.size() == 0) {
				return;
			}
			// 在批量写入的时候，需要将有删除标志的数据从待写入的数据中移除
			Iterator<Document> it = indocs.iterator();
			// Delete-tagged records are removed in place, so the counts and logs below cover only
			// the documents actually sent.
			while (it.hasNext()) {
				Document doc = it.next();
				if (ETLDataTagsUtil.isDeleteTagDoc(doc)) {
					it.remove();
				}
			}
			// 记录日志
			ETLProcessDebugLogUtil.log(engine, "调试", "提示:开始批量插入" + indocs.size() + "条数据MongoDB中");
			InsertManyOptions option = new InsertManyOptions();
			// Unordered mode lets the server keep inserting the other documents after one of them
			// fails. Any failure still ends in the catch block below.
			option.ordered(false);
			option.bypassDocumentValidation(true);
			mc.insertMany(indocs, option);
			// The counts are set rather than added, which replaces any earlier insert count on the
			// entry.
			insNode.setInsertSuccessCount(indocs.size());
			insNode.setLastInsertSuccessCount(indocs.size());
			insNode.addWriteCountDetails(indocs.size());
			// 记录日志
			ETLProcessDebugLogUtil.log(engine, "调试", "提示:MongoDB批量插入" + indocs.size() + "条数据成功");
			// 记录日志
			ETLProcessDataTransLogUtil.success(engine, insNode, indoc, indocs, "INSERT");
		} catch (Throwable t) {
			String exceptionMsg = t.getMessage();
			// 记录日志
			ETLProcessDebugLogUtil.log(engine, "异常", "批量写入数据异常:" + exceptionMsg);
			// A failed insert leaves the insert counters and transfer logs untouched, even when an
			// unordered insert stored part of the batch.
			throw t;
		}
	}

	/**
	 * 转变字段的类型
	 *
	 * @param nodeColumnConfigDocs   列配置信息
	 * @param indocs           入库数据
	 *
	 * @throws Exception 如果操作过程中出现异常,则抛出
	 */
	private void transformationFieldType(List<Document> nodeColumnConfigDocs, List<Document> indocs) throws Exception {
		for (Document dataDoc : indocs) {
			for (Document columnConfigDoc : nodeColumnConfigDocs) {
				String colId = columnConfigDoc.getString("colId");
				// Missing and null fields are skipped. The blank defaults below therefore apply
				// only to empty or whitespace-only strings.
				if (dataDoc.get(colId) == null) {
					continue;
				}
				// Every value is read as a string and then parsed. For example, "42" with colType
				// "INT" becomes Integer 42, while "3.5" makes parseInt throw
				// NumberFormatException, which ends the whole execute call. A colType matching no
				// branch leaves the value unchanged.
				String fieldValue = DocumentUtil.getString(dataDoc, colId);
				String colType = columnConfigDoc.getString("colType");
				if (colType.equalsIgnoreCase("int") || colType.equalsIgnoreCase("integer")) {
					if (StringUtils.isBlank(fieldValue)) {
						fieldValue = "0";
					}
					dataDoc.put(colId, Integer.parseInt(fieldValue));
				} else if (colType.equalsIgnoreCase("bigint")) {
					if (StringUtils.isBlank(fieldValue)) {
						fieldValue = "0";
					}
					dataDoc.put(colId, new BigInteger(fieldValue));
				} else if (colType.equalsIgnoreCase("float")) {
					if (StringUtils.isBlank(fieldValue)) {
						fieldValue = "0";
					}
					dataDoc.put(colId, Float.parseFloat(fieldValue));
				} else if (colType.equalsIgnoreCase("long")) {
					if (StringUtils.isBlank(fieldValue)) {
						fieldValue = "0";
					}
					dataDoc.put(colId, Long.parseLong(fieldValue));
				} else if (colType.equalsIgnoreCase("double")) {
					if (StringUtils.isBlank(fieldValue)) {
						fieldValue = "0";
					}
					dataDoc.put(colId, Double.parseDouble(fieldValue));
				} else if (colType.equalsIgnoreCase("boolean")) {
					if (StringUtils.isBlank(fieldValue)) {
						fieldValue = "false";
					}
					// Only the exact text "true" yields true; "TRUE" and "1" both yield false.
					dataDoc.put(colId, fieldValue.equals("true"));
				} else if (colType.equalsIgnoreCase("date")) {
					if (StringUtils.isNotBlank(fieldValue)) {
						// A blank date leaves the original value in place rather than storing
						// null.
						dataDoc.put(colId, DateTimeUtil.string2Date(fieldValue));
					}
				}else if (colType.equalsIgnoreCase("datetime")) {
					if (StringUtils.isNotBlank(fieldValue)) {
						dataDoc.put(colId, DateTimeUtil.string2Date(fieldValue));
					}
				} else if (colType.equalsIgnoreCase("string") || colType.equals("varchar") || colType.equals("char")) {
					dataDoc.put(colId, fieldValue);
				} else if (colType.equalsIgnoreCase("array")) {
					// Splits on commas without trimming, so "a, b" becomes ["a", " b"].
					dataDoc.put(colId, Arrays.asList(fieldValue.split(",")));
				} else if (colType.equalsIgnoreCase("document")) {
					// The value is parsed only when it is wrapped in braces after trimming;
					// otherwise the string is stored as it is.
					if(fieldValue.trim().startsWith("{") && fieldValue.trim().endsWith("}")){
						dataDoc.put(colId, Document.parse(fieldValue));
					}else{
						dataDoc.put(colId, fieldValue);
					}
				} else if (colType.equalsIgnoreCase("documents")) {
					// The value is converted to a list of documents only when it is wrapped in
					// square brackets; otherwise the raw string is kept.
					if(fieldValue.trim().startsWith("[") && fieldValue.trim().endsWith("]")){
						dataDoc.put(colId,DocumentUtil.jsonArray2docs(fieldValue));
					}else{
						dataDoc.put(colId, fieldValue);
					}
				}
			}
		}
	}
}
