/*
 * Runs a configured rule as a flow step and only moves on to the next node when the rule returns
 * "1". startNode resolves the rule parameters, first from ruleParams and otherwise from the
 * ruleParams key of the ruleDataParams JSON. It then asks compensateNode whether to skip the node,
 * records the start and runs the rule. On success endNode saves the instance and routes on. On
 * failure it returns "0" without saving or routing.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * JAVA规则调用节点，按配置的规则ID调用流程规则，规则返回1时继续执行后续节点。<br/>
 */
@BeanConfig(
		appId = "etl", 
		beanId = "etl.drive.eventNode", 
		beanName = "JAVA规则调用节点", 
		beanType = "Service", 
		autowired = true, 
		singleton = true, 
		hotMode = true
		)
public class ETLEventNode  extends AbsETLBaseNodeDrive {

	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag)
			throws Exception {
		//1、执行前置函数
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId =  modelNodeDoc.getString("pNodeId");
		//2、读取规则参数并更新节点实例
		String ruleParams = DocumentUtil.getString(modelNodeDoc,"ruleParams");
		// Falls back to the JSON config only when ruleParams is blank. If that JSON has no
		// ruleParams key, the value stays blank.
		if(StringUtils.isBlank(ruleParams)){
			String ruleDataParams = modelNodeDoc.getString("ruleDataParams");
			JSONObject ruleDataParamsJsonObject =  JSONObject.parseObject(ruleDataParams);
			if( ruleDataParamsJsonObject != null && ruleDataParamsJsonObject.get("ruleParams") != null ){
				ruleParams = ruleDataParamsJsonObject.get("ruleParams").toString();
			}
		}
		ETLProcessNodeInstanceEntry insNode =  engine.getProcessInstanceDao().getInsNode( engine.getTransactionId(), nodeId );
		if( insNode == null ){
			insNode = new ETLProcessNodeInstanceEntry();
		}
		//补偿运行判断，返回3时继续正常执行
		String compensateNodeResult = compensateNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag);
		if( !compensateNodeResult.equals("3") ){
			return compensateNodeResult;
		}
		//3、记录开始节点
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		//4、规则引擎调用
		String ruleId = modelNodeDoc.getString("ruleId");
		// A blank rule ID runs no rule, and the node goes straight to endNode as a success.
		if(StringUtils.isNotBlank(ruleId)){
			String result =  ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc, ruleId,"",ruleParams);
			ETLProcessDebugLogUtil.log(engine, "调试", "事件节点("+nodeId+")执行结果:"+result);
			// Any rule result other than "1" stops the branch with "0", before endNode runs, so
			// the instance is neither saved nor routed.
			if( !result.equals("1") ){
				return "0";
			}
		}
		//5、执行结束节点操作
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	@Override
	/** 补偿节点运行*/
	public String compensateNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,
			int assertFlag) throws Exception {
		//1、补偿运行状态且设置了跳过补偿时，强制跳过该节点
		if( engine.getCompensateRuningStatus() && DocumentUtil.getInteger(modelNodeDoc,"skipCompensateFlag") == 1){
			//直接跳转到下一个节点，继续运行
			return engine.goToNextRouter(modelNodeDoc, insNode,indoc, null, assertFlag );
		}else{
			// "3" tells startNode to run the node normally.
			return "3";
		}
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		//1、执行结束函数,必须执行
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		//2、保存节点
		saveInsNodes(engine, insNode);
		//3、设置运行路由
		if( gotoNextNodeFlag ){
			// Returns the router's result. Without routing, "1" marks success.
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}else{
			return "1";
		}
	}
}
