/*
 * Hands table writing to the bean registered as "ETLTableBatchWriteNodeService", which fills
 * insert, update and delete counts on the node's instance record. executeAssertion then judges the
 * run from the exception flag, those failure counts and an optional custom rule script. A failed
 * assertion with assertAction "1" ends the record and halts the flow. Otherwise endNode saves the
 * record and moves to the next node only when the engine's data end flag for indoc is "1", so
 * earlier batches return "1" without routing.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ETL批量传输控制器类。
 * 由批量写入服务执行数据输出，并根据断言配置判断节点结果。
 */
 
@BeanConfig(appId="etl",beanId="etl.drive.tableBatchWriteNode",beanName="批量传输表数据",beanType="Service",autowired=true,singleton=true,hotMode=true)
public class ETLTableBatchWriteNode extends AbsETLBaseNodeDrive {
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String assertAction = modelNodeDoc.getString("assertAction");
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if(insNode==null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		boolean exceptionFlag = false;
		try {
			// The service is fetched by bean name on every call and updates insNode in place; the
			// counts logged and asserted on below come from it.
			IETLBaseWriteDataEngine jdbcWriteNodeService = (IETLBaseWriteDataEngine)BeanFactory.getBean("ETLTableBatchWriteNodeService");
			jdbcWriteNodeService.execute(engine, modelNodeDoc,insNode, indoc);
			if(engine.getDebug()) {
				ETLProcessDebugLogUtil.log(engine, "调试", "提示:插入结果为,成功:"+insNode.getLastInsertSuccessCount()+",失败:"+insNode.getLastInsertFailedCount());
				ETLProcessDebugLogUtil.log(engine, "调试", "提示:更新结果为,成功:"+insNode.getLastUpdateSuccessCount()+",失败:"+insNode.getLastUpdateFailedCount());
				ETLProcessDebugLogUtil.log(engine, "调试", "提示:删除结果为,成功:"+insNode.getLastDeleteSuccessCount()+",失败:"+insNode.getLastDeleteFailedCount());
			}
		}catch(Exception e) {
			ExceptionUtil.log(e);
			exceptionFlag = true;
			indoc = new Document();
			indoc.put("state",false);
			indoc.put("nodeId",nodeId);
			indoc.put("msg",e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
			insNode.setResultCode(0);
			// The error text also becomes the engine's result message; a halting assertion later
			// overwrites it.
			engine.setResultMsg(e.getMessage());
		}finally {
			//执行断言逻辑
			assertFlag = executeAssertion(engine,modelNodeDoc,insNode,indoc,exceptionFlag);
			insNode.setAssertResult(assertFlag);
			engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
			// Logged whether or not the write failed, using the counters of the last batch only.
			ETLProcessDebugLogUtil.log(engine, "调试", "节点:"+nodeId+",成功写入数据量:"+insNode.getLastTotalSuccessCount()+",失败数量:"+insNode.getLastTotalFailedCount()+",断言结果为:"+(assertFlag==1?"成立":"失败"));
			//判断断言失败后是否需要继续运行
			if(assertFlag==0 && "1".equals(assertAction)) {
				// endNode is skipped on this path, so the record is marked "end" here before it is
				// saved.
				insNode.setCurrentStatus("end");
				saveInsNodes(engine, insNode);
				engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
				return "0";
			}
		}
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,true);
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);
		//将该节点写入到数据引擎中
		saveInsNodes(engine, insNode);
		// Routing depends only on the data end flag, not on gotoNextNodeFlag, so for a batch that
		// is not the last the record is saved and "1" is returned.
		if(engine.getDataEndFlag(indoc).equals("1")) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}else {
			return "1";
		}
	}
	
	/**
	 * Checks run in order and the first failing one returns 0. Only when none fail does the custom
	 * rule, if present, decide the result.
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, Document indoc,boolean exceptionFlag) throws Exception {
		//首先处理异常错误的方案
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
		String writeErrorAssert = DocumentUtil.getString(modelNodeDoc, "writeErrorAssert");

		if(exceptionAssert.equals("0") && exceptionFlag) {
			return 0;
		}
		// "1" fails on any failed write in the last batch. "2" counts only insert and update
		// failures, so failed deletes alone do not fail it.
		if(writeErrorAssert.equals("1") && insNode.getLastTotalFailedCount()>0) {
			return 0;
		}
		if(writeErrorAssert.equals("2") && (insNode.getLastInsertFailedCount()+insNode.getLastUpdateFailedCount())>0) {
			return 0;
		}
		//执行自定义断言逻辑
		String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
		if(StringUtils.isNotBlank(assertCode)) {
			// The rule's text result becomes the assertion value as a number; for example, "0"
			// fails the node. Text that is not an integer makes Integer.parseInt throw
			// NumberFormatException.
			String result  = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
			return Integer.parseInt(result);
		}
		return 1;
	}

}
