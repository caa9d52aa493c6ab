/*
 * Writes the documents passed to an ETL process node into an HBase table, then routes the process
 * onward. startNode loads or creates the node's instance record and resolves the HBase address
 * from the configured data source. It checks that the table exists, groups the configured columns
 * by column family and builds one Put per input document, sending each row alone or all rows as
 * one batch. A failure inside the write block is caught and turned into a failure document.
 * executeAssertion then sets the node's pass or fail flag, which either stops the process or is
 * passed through endNode to the engine's router.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.hbase.HbaseUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.bson.Document;

/*** 
 *
 *@Description:通过Hbase输出数据的节点引擎
 */
@BeanConfig(appId = "etl",beanId = "etl.drive.hbaseWriteNode", beanName = "通过Hbase输出数据", beanType="Service", autowired=true, singleton=true, hotMode=true)
public class ETLHbaseWriteNode extends AbsETLBaseNodeDrive {

	/**
	 * Returns "0" when a failed assertion stops the process, otherwise the router's result from
	 * endNode. The incoming assertFlag is only passed to super.startNode and is then replaced by
	 * the assertion result.
	 */
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag,boolean returnResultFlag) throws Exception{
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String dbConnId = modelNodeDoc.getString("dbConnId");
		String tableName = modelNodeDoc.getString("tableName");
		String writeType = modelNodeDoc.getString("writeType");
		String assertAction = modelNodeDoc.getString("assertAction");

		// Reuses the record stored for this transaction and node, so a rerun in the same
		// transaction updates it; a new entry is made only when none is stored.
		ETLProcessNodeInstanceEntry insNode= engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if(insNode==null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
		// Saved before any HBase work, so the started status is recorded even if the write later
		// fails.
		saveInsNodes(engine,insNode);
		boolean exceptionFlag = false;
		//处理逻辑1：获取连接池
		//创建hbase 链接
		IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
		// From here to the try block the code runs outside it, so an exception raised here leaves
		// startNode directly, with no failure document and no assertion step.
		P_DataSourceConfig dataSourceConfig=  dataSourceConfigDao.getByConfigId(dbConnId);
		String configProps = dataSourceConfig.getProps();
		Properties properties = HbaseUtil.getProperties(configProps);
		String socket = properties.get("hbase.zookeeper.quorum").toString();
		// Only the first two colon-separated parts are used, e.g. "host1:2181" gives ip "host1"
		// and port "2181"; a value without a colon makes socketArray[1] throw.
		String[] socketArray = socket.split(":");
		String ip = socketArray[0];
		String port = socketArray[1];
		try {
			HbaseUtil.getConfiguration(ip, port);
			Connection conn = HbaseUtil.getConnection(ip, port);
			//判断表是否存在 不存在抛出异常
			boolean tableFlag;
			// try-with-resources closes the Admin right after the existence check, while the
			// connection stays open for getTable below.
			try (Admin admin =conn.getAdmin()) {
				tableFlag = admin.tableExists(TableName.valueOf(tableName));
			}
			if(!tableFlag) {
				// This message becomes msg in the failure document built by the catch block and
				// also the engine's result message.
				throw new Exception(tableName+"不存在！");
			}
			//组织hTableMap hTableMap的key是列簇 hTableMap的value 是一个列名list
			LinkedHashMap<String,List<String>> hTableMap = new LinkedHashMap<String,List<String>>();
			
			//获取输入数据
			List<Document> indocs = engine.getData(indoc);
			//上游传入的数据
			//获取字段配置的信息
			//获取节点表字段配置
			String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
			// Defaults to an empty array, so a node without tableColumns has no key columns and no
			// family columns.
			List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
			
			//根据writeType的类型 插入 或者是 更新数据表
			if("1".equals(writeType)) {
				//插入数据表
				String keyIds="";//主键字段
				String rowKeyCol = ""; //主键的列名
				// Primary-key columns stay out of hTableMap. Their colIds are joined with commas
				// into rowKeyCol, e.g. keys id and ts give "id,ts", and a row's key joins their
				// values the same way, e.g. "1,x".
				for(Document columnConfigDoc:nodeColumnConfigDocs) {
					String colId = columnConfigDoc.getString("colId");
					boolean primaryKey = columnConfigDoc.getBoolean("primaryKey", false);
					if(primaryKey) {
						if(StringUtils.isNotBlank(keyIds)) {
							keyIds+=",";
						}
						keyIds+=colId;
						rowKeyCol=keyIds;
						List<String> list = new ArrayList<String>();
						list.add(rowKeyCol);
						continue;
					}
					// Each non-key column is filed under its family in first-seen order, e.g.
					// configs (cf1,a), (cf2,b), (cf1,c) give {cf1:[a,c], cf2:[b]}.
					String colfamily = columnConfigDoc.getString("colfamily");
					String colume = columnConfigDoc.getString("colume");
					if(hTableMap.containsKey(colfamily)) {
						List<String> list = hTableMap.get(colfamily);
						list.add(colume);
					}else {
						List<String> list = new ArrayList<String>();
						list.add(colume);
						hTableMap.put(colfamily, list);
					}
				}
				//获取表对象
				Table table = conn.getTable(TableName.valueOf(tableName));
				try {
				// Each document's Put is sent on its own, so rows written before a failing
				// document stay written when the loop stops.
				for(Document doc:indocs) {
					//获取行编号
					String rowKey = DocumentUtil.getStringByKeys(doc, rowKeyCol);
					Put put = new Put(Bytes.toBytes(rowKey));
					
					for(Map.Entry<String, List<String>> entry:hTableMap.entrySet()) {
						String colfamily = entry.getKey();
						List<String> valueList = entry.getValue();
						for(int i=0;i<valueList.size();i++) {
							String colume = valueList.get(i);
							// doc.get returns null for a document that lacks a configured column,
							// and toString then throws; the catch block turns that into a failed
							// node.
							String value = doc.get(colume).toString();
							HbaseUtil.setPut(put,colfamily,colume,value);
						}
					}
					table.put(put);
				}
				} finally {
					// Closed in finally so the table handle is released even when a row fails.
					HbaseUtil.closeTable(table);
				}
			}
			// Builds the same column mapping as writeType "1" but collects every Put first, so a
			// bad document stops the loop before any row is sent.
			if("2".equals(writeType)) {
				//写入更新
				String keyIds="";//主键字段
				String rowKeyCol = ""; //主键的列名
				for(Document columnConfigDoc:nodeColumnConfigDocs) {
					String colId = columnConfigDoc.getString("colId");
					boolean primaryKey = columnConfigDoc.getBoolean("primaryKey", false);
					if(primaryKey) {
						if(StringUtils.isNotBlank(keyIds)) {
							keyIds+=",";
						}
						keyIds+=colId;
						rowKeyCol=keyIds;
						List<String> list = new ArrayList<String>();
						list.add(rowKeyCol);
						continue;
					}
					String colfamily = columnConfigDoc.getString("colfamily");
					String colume = columnConfigDoc.getString("colume");
					if(hTableMap.containsKey(colfamily)) {
						List<String> list = hTableMap.get(colfamily);
						list.add(colume);
					}else {
						List<String> list = new ArrayList<String>();
						list.add(colume);
						hTableMap.put(colfamily, list);
					}
				}
				//获取表对象
				Table table = conn.getTable(TableName.valueOf(tableName));
				try {
				//准备更新
				ArrayList<Put> putList = new ArrayList<Put>();
				for(Document doc:indocs) {
					//获取行编号
					String rowKey = DocumentUtil.getStringByKeys(doc, rowKeyCol);
					Put put = new Put(Bytes.toBytes(rowKey));
					
					for(Map.Entry<String, List<String>> entry:hTableMap.entrySet()) {
						String colfamily = entry.getKey();
						List<String> valueList = entry.getValue();
						for(int i=0;i<valueList.size();i++) {
							String colume = valueList.get(i);
							String value = doc.get(colume).toString();
							HbaseUtil.setPut(put,colfamily,colume,value);
						}
					}
					putList.add(put);
				}
				// Sends the whole list in one call; with no input documents nothing is written.
				table.put(putList);
				} finally {
					HbaseUtil.closeTable(table);
				}
			}
			// Counts every input document once the write block finishes without exception,
			// whichever writeType branch ran.
			insNode.setInsertSuccessCount(indocs.size());
			if(engine.getDebug()) {
				ETLProcessDebugLogUtil.log(engine,"调试","提示:插入结果为,成功:"+insNode.getLastInsertSuccessCount()+",失败:"+insNode.getLastInsertFailedCount());
			}
		}catch(Exception e) {
			ExceptionUtil.log(e);
			exceptionFlag = true;
			// Replacing indoc means the assertion script and endNode get this failure document
			// with an empty data list instead of the upstream data.
			indoc = new Document();
			indoc.put("state", false);
			indoc.put("nodeId", nodeId);
			indoc.put("msg", e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
			insNode.setResultCode(0);
			engine.setResultMsg(e.getMessage());
		} finally{
			// Runs after both success and a caught exception; exceptionFlag tells executeAssertion
			// which case it is.
			assertFlag = executeAssertion(engine, modelNodeDoc, insNode,indoc,exceptionFlag);
			insNode.setAssertResult(assertFlag);
			engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));
			ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",成功写入数据量:"+insNode.getLastTotalSuccessCount()+",失败数量:"+insNode.getLastTotalFailedCount()+",断言结果为:"+(assertFlag==1?"成立":"失败"));
			// "1" stops the flow on a failed assertion; without assertAction the flow goes on.
			if(assertFlag==0&& "1".equals(assertAction)) {
				// Saved here because this early return skips endNode, which otherwise does the
				// save.
				saveInsNodes(engine,insNode);
				engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
				return "0";
			}
		}
		// Reached only when the assertion passed or assertAction is not "1".
		return endNode(engine, modelNodeDoc, insNode, indoc, params,assertFlag, true);
	}
	
	/**
	 * Lets the base class finish the node, saves the instance record, then asks the engine router
	 * for the next step using assertFlag, with null as the fourth argument.
	 */
	public String endNode(IETLBaseProcessEngine engine,Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag, boolean gotoNextNodeFlag)
			throws Exception{
		super.endNode(engine, modelNodeDoc, insNode, indoc, params,assertFlag, gotoNextNodeFlag);
		saveInsNodes(engine,insNode);
		return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
	}

	/**
	 * Checks run in order and the first failing one returns 0: a caught exception when
	 * exceptionAssert is "0", then failed writes per writeErrorAssert, then an optional user
	 * script. With exceptionAssert "0" and a caught exception the script never runs; with any
	 * other value it still runs against the failure document.
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,Document indoc,boolean exceptionFlag) throws Exception {
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert"); //异常断言
		String writeErrorAssert = DocumentUtil.getString(modelNodeDoc,"writeErrorAssert"); // 写入数据断言
		//1.执行系统内置的断言
		if(exceptionAssert.equals("0")&&exceptionFlag) return 0;
		//写入断言 1：是否存在插入或更新或删除失败,2:是否存在插入或更新失败
		if(writeErrorAssert.equals("1")&&insNode.getLastTotalFailedCount()>0) return 0;
		// Mode "2" sums only insert and update failures, e.g. 2 failed inserts plus 1 failed
		// update give 3, so the node fails.
		if(writeErrorAssert.equals("2")&&(insNode.getLastInsertFailedCount()+insNode.getLastUpdateFailedCount())>0) return 0;
		//2、执行用户自定义的断言代码
		String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
		if(StringUtils.isNotBlank(assertCode)){
			String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
			// The script result must parse as an integer, or NumberFormatException leaves the
			// finally block in startNode. Any integer is returned as is, but startNode logs only 1
			// as a pass and stops the process only on 0, so a result of 2 is logged as failed and
			// still routes on.
			return Integer.parseInt(result);
		}
		return 1;
	}
}
