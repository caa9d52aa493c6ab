/*
 * Writes the records reaching this ETL node into an Elasticsearch index. startNode reads the node
 * settings from modelNodeDoc and reshapes the records by the column config. It builds a
 * comma-joined key field list, optionally deletes target data, then writes the records in one
 * call, in batches or one at a time, and adds the count to the node instance. Its finally block
 * always runs executeAssertion and records the result. It then either stops the flow by returning
 * "0" or hands over to endNode, which saves the instance and routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLElasticSearchUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 
 * Elastic输出节点
 *
 */
@BeanConfig(appId="etl",beanId="etl.drive.elasticWriteNode",beanName="ElasticSearch输出节点",beanType="Service",autowired=true,singleton=true,hotMode=true)
public class ETLElasticWriteNode extends AbsETLBaseNodeDrive{
	/**
	 * 开始执行节点
	 */
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,
			Document params, int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
		
		//获取基本信息
		String nodeId=modelNodeDoc.getString("pNodeId");
		String assertAction=modelNodeDoc.getString("assertAction");//断言为假时的执行动作 0 继续执行 1终止执行
		String dbConnId=modelNodeDoc.getString("dbConnId");
		String typeName=modelNodeDoc.getString("tableName");//ES索引下的表名
		String indexName=modelNodeDoc.getString("index");//ES索引名
		String writeType=modelNodeDoc.getString("writeType");//写入方式 1批量写入、其他逐条写入
		// A value of zero or less leaves the record list untruncated.
		int maxWriteNum=DocumentUtil.getInteger(modelNodeDoc, "maxWriteNum");
		int batchSize=DocumentUtil.getInteger(modelNodeDoc, "batchSize");
		String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
		String targetDeleteAll=DocumentUtil.getString(modelNodeDoc, "targetDeleteAll","0");//删除输出目标的全部原始数据
		String closeConnection=DocumentUtil.getString(modelNodeDoc, "closeConnection","0");//执行动作执行完成后关闭es存储
		// Only the exact string "true" enables this; a missing setting defaults to true.
		boolean deleteNotConfigField=DocumentUtil.getString(modelNodeDoc, "deleteNotConfigField","true").equals("true");
		String targetDeleteContent=modelNodeDoc.getString("targetDeleteContent");//删除ES索引下数据
		
		//获取数据库连接
		ETLElasticSearchUtil elasticSearchClient=ETLElasticSearchUtil.getInstance(dbConnId);
		
		//获取当前节点实例
		ETLProcessNodeInstanceEntry insNode=engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		// With no stored instance for this transaction and node, a fresh entry is used, so the
		// counters below start from its initial values.
		if(insNode==null) {insNode=new ETLProcessNodeInstanceEntry();}
		
		setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
		
		//获取节点中的数据
		List<Document> dataDocs=engine.getData(indoc);
		
		//获取节点配置的字段规则，对数据中的字段进行加工 格式化 去除等
		List<Document> nodeColumnConfigDocs=JsonUtil.jsonArray2docs(tableColumns);
		//去除一些指定字段数据
		ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine,modelNodeDoc,nodeColumnConfigDocs,nodeId,dataDocs,deleteNotConfigField);
		
		//获取托管库关键字段字符
		String keyIds="";
		// Key columns are joined in config order, e.g. id (primaryKey), name, code (primaryKey)
		// gives "id,code", which every write call receives.
		for(Document columnConfigDoc:nodeColumnConfigDocs) {
			String colId=columnConfigDoc.getString("colId");
			boolean  primaryKey=columnConfigDoc.getBoolean("primaryKey",false);
			if(primaryKey) {
				if(StringUtils.isNotBlank(keyIds)) {
					keyIds+=",";
				}
				keyIds+=colId;
			}
		}
		// This throw comes before the try, so no assertion runs, no connection is closed and no
		// instance is saved.
		if(StringUtils.isBlank(keyIds)) {
			throw new Exception("节点("+nodeId+")的关键字段不能为空!");
		}
		//业务逻辑
		boolean exceptionFlag=false;//异常错误标识
		boolean errorFlag =false;//是否有部分数据写入错误
		try {
			//最大写入条数控制
			if(maxWriteNum>0&&maxWriteNum<dataDocs.size()) {
				// subList returns a view of the first maxWriteNum records, e.g. 500 records with a
				// limit of 100 leave 100.
				dataDocs = dataDocs.subList(0, maxWriteNum);
			}
			//业务逻辑
			ETLProcessDebugLogUtil.log(engine, "调试", "准备写入数据到:Elasticsearch."+indexName+"."+typeName+"中");
			
			//删除全部目标数据
			if(targetDeleteAll.equals("1")) {
				if(StringUtils.isNotBlank(targetDeleteContent)) {//删除es索引数据
					ETLProcessDebugLogUtil.log(engine, "调试", "开始删除index:"+targetDeleteContent);
					// A false result is only logged; the writes below still run.
					boolean b=elasticSearchClient.deleteQuery(indexName, targetDeleteContent);
					if(!b) {
						ETLProcessDebugLogUtil.log(engine, "调试", "未知错误");
					}
				}else {//删除es索引
					ETLProcessDebugLogUtil.log(engine, "调试", "开始删除index:"+indexName);
					// Without a delete query, the whole index is removed rather than only its
					// documents.
					elasticSearchClient.deleteIndex(indexName);
				}
			}
			//开始批量或单条写入数据
			int total=dataDocs.size();
			int writeCount = 0;
			if(writeType.equals("1")) {//分批写入
				// A batch size of zero or less, or larger than the record count, falls back to a
				// single write; with no records nothing is written.
				if(batchSize<=0||batchSize>total) {
					if(dataDocs!=null&&total>0) {
						ETLProcessDebugLogUtil.log(engine, "调试", "开始一次性全量写入...");
						// The count is the full list size and does not depend on the saveDocs
						// result.
						writeCount=dataDocs.size();
						errorFlag=!elasticSearchClient.saveDocs(indexName, typeName, keyIds, dataDocs);
						ETLProcessDataTransLogUtil.success(engine, insNode, indoc, dataDocs, "UPDATE");
					}
				}else {
					ETLProcessDebugLogUtil.log(engine, "调试", "开始分批写入...");
					int spos=0;
					// Trace with 10 records and batch size 3: the loop writes 0-3, 3-6 and 6-9,
					// epos becomes 12 and the loop breaks, and the remainder 9-10 is written
					// below, so writeCount is 10.
					int epos=spos+batchSize;
					while(epos<=total){
						List<Document> batchDocs = dataDocs.subList(spos, epos);
						if(batchDocs!=null&&batchDocs.size()>0) {
							// saveDocs sits left of the OR, so every batch is still written, and
							// one failed batch keeps errorFlag true.
							errorFlag=!elasticSearchClient.saveDocs(indexName, typeName, keyIds, batchDocs)||errorFlag;
						}
						ETLProcessDataTransLogUtil.success(engine, insNode, indoc, batchDocs, "UPDATE");
						ETLProcessDebugLogUtil.log(engine, "调试", "写入数据:"+batchDocs);
						writeCount+=batchDocs.size();
						spos+=batchSize;
						epos+=batchSize;
						
						// Stops once the next window would reach or pass the end, leaving the last
						// partial or full window for the remainder step.
						if(epos>=total) {break;}
					}
					
					// When the count is an exact multiple, e.g. 6 records with batch size 3, this
					// slice is 3-6. When the batch size equals the count, this slice is empty and
					// is not saved.
					List<Document> batchDocs = dataDocs.subList(spos, total);
					if(batchDocs!=null&&batchDocs.size()>0) {
						errorFlag=!elasticSearchClient.saveDocs(indexName, typeName, keyIds, batchDocs)||errorFlag;
					}
					ETLProcessDebugLogUtil.log(engine, "调试", "是否有部分数据写入结果:"+(errorFlag?"有部分失败"+batchDocs:"写入剩余数据"+batchDocs));
					writeCount+=batchDocs.size();
					
					ETLProcessDataTransLogUtil.success(engine, insNode, indoc, batchDocs, "UPDATE");
				}
			}else {//逐条写入 
				// Counted before any update runs, so it is the list size whatever each update
				// returns.
				writeCount=dataDocs.size();
				ETLProcessDebugLogUtil.log(engine, "调试", "开始逐条写入...");
				for(Document doc:dataDocs) {
					errorFlag=!elasticSearchClient.update(indexName, typeName, keyIds, doc)||errorFlag;
					ETLProcessDataTransLogUtil.success(engine, insNode, indoc, doc, "UPDATE");
				}
			}
			//处理当前节点实例
			insNode.setInsertSuccessCount(insNode.getInsertSuccessCount()+writeCount);//成功插入总数量
			insNode.setLastInsertSuccessCount(writeCount);//最后一次成功插入总数量
			insNode.addWriteCountDetails(writeCount);
		}catch(Exception e) {
			ExceptionUtil.log(e);
			exceptionFlag=true;
			//修改前端返回信息
			indoc.clear();
			indoc.put("state", false);
			indoc.put("nodeId", nodeId);
			indoc.put("msg", e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
			
			//处理当前节点实例
			insNode.setResultCode(0);
			
		}finally {
			//执行断言 
			assertFlag=executeAssertion(engine,modelNodeDoc,insNode,indoc,exceptionFlag,errorFlag);
			insNode.setAssertResult(assertFlag);
			
			//处理调试日志
			engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
			ETLProcessDebugLogUtil.log(engine, "调试", "节点:"+nodeId+",成功写入数据量:"+insNode.getLastTotalSuccessCount()+",是否有失败数据:"+(errorFlag?"有":"无")+",断言结果为:"+(assertFlag==1?"成立":"失败"));
		
			//处理es存储
			if(closeConnection.equals("1")) {
				// Runs after the assertion, whether the write succeeded or not.
				elasticSearchClient.close();
			}

			// Returning from finally skips endNode, so the instance is saved here directly before
			// the flow is stopped.
			if(assertFlag==0
					&&"1".equals(assertAction)) {//终止流程
				
				//处理当前节点实例
				saveInsNodes(engine, insNode);
					
				engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
				return "0";
			}
		}
		return  endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,true);
	}

	/**
	 * 执行结束后处理 成功和失败都必须执行
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
			Document indoc, Document params, int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		// Runs after the base class handling, then saves the instance and routes onward with the
		// final assertion result.
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);

		//处理当前实例的节点
		saveInsNodes(engine, insNode);

		//执行完成执行下一跳
		return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
	}
	
	/**
	 * 执行断言
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode,Document indoc,boolean exceptionFlag,boolean writeErrorFlag) throws Exception {
		// An exception fails the assertion only when exceptionAssert is "0". A partial write error
		// fails it only when writeErrorAssert is "1". Every other case returns 1.
		String exceptionAssert=DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
		String writeErrorAssert=DocumentUtil.getString(modelNodeDoc, "writeErrorAssert");
		
		if(exceptionAssert.equals("0")&&exceptionFlag) return 0;
		if(writeErrorAssert.equals("1")&&writeErrorFlag) return 0;
		return 1;
	}
}
