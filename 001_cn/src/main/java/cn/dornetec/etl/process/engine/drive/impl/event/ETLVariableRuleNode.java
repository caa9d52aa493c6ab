/*
 * Sets process variables from the node's JSON variable list, then routes to the next node. For
 * each entry, the value comes either from a rule run or from a literal with placeholders
 * substituted, and falls back to the entry's default when blank. The result is written into indoc,
 * which later nodes receive. Depending on two node flags, each value is also copied into the
 * engine context as a global, and onto every data row. The instance record is fetched before any
 * work and saved in endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 变量设置节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.variableRuleNode", beanName = "变量设置节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLVariableRuleNode extends AbsETLBaseNodeDrive {

	/**
	 * 开始处理节点，默认继续处理节点,或将数据反馈前台用
	 * 
	 * @param context 节点连上下文。
	 * @param modelNodeDoc 节点定义doc。
	 * @param indoc 流程输入参数。
	 * @param params 其他参数自定义。
	 * @param assertFlag 断言结果，0失败，1:成功 -1:不需要的断言（指的是排他节点后导致的其他节点）
	 * @param returnResultFlag 返回结果标识(False 处理结果后继续处理下一步，True：执行完成后将数据反馈前台（比如查询数据等)
	 * @return 结束节点的处理结果
	 */
	@Override
	public String startNode(IETLBaseProcessEngine context, Document modelNodeDoc,Document indoc, Document params, int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(context, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		//定义变量列表
		String tableColumns =  DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
		//全局变量
		String gobalParams =  DocumentUtil.getString(modelNodeDoc,"gobalParams");
		// 设置给当前数据集的所有行
		String setToRowsData =  DocumentUtil.getString(modelNodeDoc,"setToRowsData");
		
		// Reuses the instance record stored for this transaction and node id, or starts a blank
		// one when none exists yet.
		ETLProcessNodeInstanceEntry insNode = context.getProcessInstanceDao().getInsNode(context.getTransactionId(),nodeId);
		if(insNode==null) insNode = new ETLProcessNodeInstanceEntry();
		
		this.setStartNodeStatus(context, modelNodeDoc, insNode,indoc);
		//获取所有流程参数特殊变量
		Document allVariantDoc = this.getParamsVariantDoc(context, indoc,true);
		//JSON转文档
		List<Document> variableConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
		// Entries are handled in list order, so a later entry's placeholders can see values
		// written into indoc by earlier ones.
		for( Document vardoc: variableConfigDocs ) {
			String colId = vardoc.getString("colId");
			String colValue = vardoc.getString("colValue");
			String ruleId = vardoc.getString("ruleId");
			String ruleParams = DocumentUtil.getString(vardoc, "ruleParams");
			String defaultValue  = vardoc.getString("defaultValue");
			if(StringUtils.isNotBlank(ruleId) ) { //存在策略
				colValue =ETLProcessNodeCommonUtil.runRule(context,modelNodeDoc,ruleId,indoc,colId, ruleParams);
				// A rule result of "1" is not stored, and neither is a result for a key that indoc
				// already holds. An input value therefore wins over the rule.
				if(!colValue.equals("1") && !indoc.containsKey(colId) ) {
					indoc.put(colId, colValue );
				}
			}else if(StringUtils.isNotBlank(colValue) ) { //非策略
				// A literal value always overwrites any existing indoc entry, unlike the rule
				// branch above.
				colValue = ETLSystemVarintUtil.replaceStringParams(context, modelNodeDoc, indoc, colValue,allVariantDoc,false);
				indoc.put(colId, colValue );
			}
			// Re-reads from indoc so the default check covers all three cases: the rule branch,
			// the literal branch, and entries with neither a rule nor a value.
			colValue = DocumentUtil.getString(indoc, colId);
			if(StringUtils.isBlank(colValue)) {//如果没有值，放入默认值
				indoc.put(colId, defaultValue);
			}
			// Only non-null values are promoted to globals, so a missing default does not push a
			// null into the context.
			if(gobalParams.equals("1") && indoc.get(colId)!=null ){ //设置成全局变量
				context.put(colId, indoc.get(colId) );
			}
		}
		// Every row gets every configured colId. A variable that is absent from indoc is written
		// onto the rows as null.
		if(setToRowsData.equals("1") ) {//将输入参数设置到数据行中
			List<Document> dataRows = context.getData(indoc);
			for(Document dataDoc: dataRows) { 
				for( Document vardoc: variableConfigDocs ) {
					String colId = vardoc.getString("colId");
					dataDoc.put(colId, indoc.get(colId));
				}
			}
		}
		if(context.getDebug()) {
			// Logs a copy with the data rows removed, so the rows stay in indoc and the log is not
			// flooded with them.
			Document newdoc = new Document(indoc);
			newdoc.remove(ETLConstantUtil.DATAKEY);
			ETLProcessDebugLogUtil.log(context, "调试", "变量设置结果为:"+JsonUtil.doc2Json(newdoc));
		}
		// Passing true makes endNode always call goToNextRouter. The "1" return there applies only
		// when the flag is false.
		return this.endNode(context, modelNodeDoc, insNode,indoc, params, assertFlag, true);
	}

	/**
	 * 结束节点
	 * @param context
	 * @param modelNodeDoc
	 * @param insNode
	 * @return
	 * @throws Exception
	 */
	@Override
	public String endNode(IETLBaseProcessEngine context, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode,
			Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(context, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		this.saveInsNodes(context, insNode);
		if(gotoNextNodeFlag) return context.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
		return "1";
	}

}
