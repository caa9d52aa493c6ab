/*
 * Sends the node's input as one RabbitMQ message through the connection named by dbConnId, then
 * records the outcome on the node's instance record. startNode loads or creates that record and
 * picks the message body. In compensation runs the body is the stored input; otherwise it is the
 * whole input document, or the part a jsonPath selects. A failed send replaces indoc with a
 * failure document. The finally block then asks executeAssertion for a pass or fail result. A
 * failed result with assertAction "1" saves the record and stops the flow; any other case goes
 * through endNode, which saves and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.RabbitMqUtils;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/*
 * ETL批量传输控制器类(RabbitMQ生产者节点)
 * 向RabbitMQ消息队列生产对接数据
*/
@BeanConfig(appId="etl",beanId="etl.drive.rabbitMQWriteNode",beanName="rabbitMQ生产者节点",beanType="Service",autowired=true,singleton=true,hotMode=true)
public class ETLRabbitMQWriteNode extends AbsETLBaseNodeDrive {
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String topic = modelNodeDoc.getString("topic");
		String jsonPath = modelNodeDoc.getString("jsonPath");
		String dbConnId = modelNodeDoc.getString("dbConnId");
		String assertAction = modelNodeDoc.getString("assertAction");
		String exchange = modelNodeDoc.getString("exchange");
		String queue = modelNodeDoc.getString("queue");
		String routerkey = modelNodeDoc.getString("routerkey");
		
		//------修改节点状态
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		// No record exists yet for this node in the current transaction, so a fresh entry is used
		// and the status and result fields below still have a target.
		if(insNode==null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		boolean exceptionFlag = false;
		try {
			String body = "";
			// A compensation run resends the input kept on the instance record rather than the
			// current indoc, so a retry carries the earlier payload.
			if(engine.getCompensateRuningStatus()) {//补偿执行逻辑
				//从持久化层获取数据
				body = JsonUtil.doc2Json(insNode.getTmpIndoc());
			}else {
				body = JsonUtil.doc2Json(indoc);
				// With a jsonPath only the selected value is sent, turned into text with toString;
				// without one the full indoc JSON is the body.
				if(StringUtils.isNotBlank(jsonPath)) {
					Document varDoc = new Document();
					varDoc.putAll(engine.getRequestDocument());
					varDoc.putAll(indoc);
				
					//此逻辑 需要考虑jsonPath表达式获取任务参数
					body = JsonPathUtil.readJsonPath(body,jsonPath).toString();
				}
			}
			//发送数据
			RabbitMqUtils.getInstance(dbConnId).sendMessage(exchange,queue,routerkey,body, topic, insNode);
			// state=true marks the send as successful in the document handed to the next node.
			indoc.put("state", true);
			insNode.setResultCode(1);
			ETLProcessDebugLogUtil.log(engine, "调试", "消息发送成功:"+body);
		}catch(Exception e) {
			ExceptionUtil.log(e);
			exceptionFlag = true;
			// After a failure, downstream nodes get state=false, this node id, the error text and
			// an empty data list instead of the original rows.
			indoc = new Document();
			indoc.put("state",false);
			indoc.put("nodeId",nodeId);
			indoc.put("msg",e.getMessage());
			indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
			insNode.setResultCode(0);
			ETLProcessDebugLogUtil.log(engine, "调试", "消息发送失败:"+indoc.toJson());
		}finally {
			//执行断言逻辑
			assertFlag = executeAssertion(engine,modelNodeDoc,indoc,exceptionFlag);
			insNode.setAssertResult(assertFlag);
			engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
			//判断断言失败后是否需要继续运行
			if(assertFlag==0 && "1".equals(assertAction)) {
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
		// startNode always passes true, so this node's own path always routes to the next node.
		if(gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}else {
			return "1";
		}
		
	}
	
	/**
	 * Returns 0 only when exceptionAssert is "0" and the send threw. Every other pair gives 1; for
	 * example, exceptionAssert "1" with an exception still passes.
	 */
	private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc, Document indoc,boolean exceptionFlag) throws Exception {
		//首先处理异常错误的方案
		String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
		if(exceptionAssert.equals("0") && exceptionFlag) {
			return 0;
		}
		return 1;
	}
}
