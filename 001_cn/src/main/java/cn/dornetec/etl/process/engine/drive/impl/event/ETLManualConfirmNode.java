/*
 * Pauses a process run at an approval step and later resumes it from stored state. The first call
 * saves the node instance with its pending input and returns "2". A later call that carries this
 * node's id as approveNodeId records the decision and restores the stored input. It then hands off
 * to endNode, which saves again and asks the engine for the next route. Both calls find the
 * instance through the engine's transaction id, so they must share it.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import org.bson.Document;

/**
 * 人工审批节点: 流程运行到这里时记录审批人(节点配置的approverUserIds)并等待(结果2);审批(/rest/etl/process/approve)时
 * 引擎以approveNodeId为本节点再次运行它,记录审批意见后按审批结果(action为1通过,0拒绝)作为断言结果继续路由
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.manualConfirmNode", beanName = "人工审批节点驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLManualConfirmNode extends AbsETLBaseNodeDrive {

	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
		// The base start logic runs on both calls, before the waiting or approving branch is
		// chosen.
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		// On a first arrival no instance exists yet, so a fresh entry is built.
		if (insNode == null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		// Input without approveNodeId, or naming a different node, counts as a first arrival and
		// waits.
		if (!nodeId.equals(DocumentUtil.getString(indoc, "approveNodeId"))) {
			// 等待审批
			setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
			insNode.setApproverUserIds(DocumentUtil.getString(modelNodeDoc, "approverUserIds"));
			// 待审批的数据,审批人可查看及修改(流程监控的节点实例服务)
			insNode.setTmpIndoc(indoc);
			saveInsNodes(engine, insNode);
			ETLProcessDebugLogUtil.log(engine, "调试", "提示:节点(" + nodeId + ")等待人工审批");
			// Returns without routing, so the run stays paused here until the approval call.
			return "2";
		}
		String action = DocumentUtil.getString(indoc, "action");
		Document remarkDoc = new Document();
		remarkDoc.put("userId", AppContext.getUserId());
		remarkDoc.put("action", action);
		remarkDoc.put("remark", DocumentUtil.getString(indoc, "remark"));
		remarkDoc.put("approveTime", DateTimeUtil.getNow());
		insNode.getApproverRemarkDocs().add(remarkDoc);
		insNode.setApproverEndUserIds(AppContext.getUserId());
		// Only "1" approves; "0" or any other action gives assert result 0, which then steers the
		// router.
		assertFlag = action.equals("1") ? 1 : 0;
		insNode.setAssertResult(assertFlag);
		engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
		// Removed so the marker does not travel on in indoc and make a later visit to this node
		// skip the wait.
		indoc.remove("approveNodeId");
		// 审批通过后以审批人确认的待审批数据继续运行
		Document tmpIndoc = engine.getProcessInstanceDao().getInsNodeDoc(engine.getTransactionId(), nodeId).get("tmpIndoc", Document.class);
		if (tmpIndoc != null) {
			indoc.putAll(tmpIndoc);
		}
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		// Saves after the base end step, so the decision and remarks persist before goToNextRouter
		// routes on assertFlag.
		saveInsNodes(engine, insNode);
		return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
	}
}
