/*
 * Entry point of a process. It loads or creates this node's instance record for the transaction,
 * marks it started, and immediately ends it, handing the incoming document and assertFlag
 * unchanged to the router for the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

import org.bson.Document;

@SuppressWarnings("rawtypes")
@BeanConfig(appId = "etl", beanId = "etl.drive.start", beanName = "开始节点驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLStartNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId=modelNodeDoc.getString("pNodeId");
        // An existing record for this transaction and node is reused; otherwise a new one is
        // created before the status is set.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc,insNode, indoc);
        return endNode(engine, modelNodeDoc,insNode, indoc, params, assertFlag, true);
    }


    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc,insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        // The instance is saved before routing, so its state is stored before the next node runs.
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc,null, assertFlag);
    }

}
