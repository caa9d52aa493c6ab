/*
 * Drives a gateway node of an ETL process. Starting it records the node instance and, for a
 * joining gateway, decides whether this arrival may continue; ending it picks the outgoing routes
 * and hands them to the engine. Branch tokens live in the engine's gateway-branch map. An ending
 * gateway stores its route count under its own node id, and a gateway that names it in joinNodeId
 * counts that number down on each arrival. Only the arrival that brings the count to zero, or
 * finds nothing to wait on, reaches endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.common;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "etl.drive.gateWay",beanName="网关节点驱动",beanType="Service",
        autowired=true,singleton=true,hotMode=true)
/**
 * 说明：
 * gatewayType=0，代表并行网关模式
 * gatewayType=1，代表互斥网关模式
 */
public class ETLGateWayNode extends AbsETLBaseNodeDrive {

    /**
     * Returns endNode's result when the join check passes, otherwise "1" without ending the node.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                            Document indoc,Document params,int assertFlag,boolean returnResultFlag) throws Exception{
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        ETLProcessNodeInstanceEntry insNode;
        // The lookup by transaction and node id and the start-status update run under this bean's
        // monitor; a missing record is replaced by a fresh entry.
        synchronized(this) {
            insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
            if (insNode == null) {
                insNode = new ETLProcessNodeInstanceEntry();
            }
            setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        }
        saveInsNodes(engine,insNode);
        //检查此网关节点是否为汇聚网关节点，是的话检测对应的令牌数量是否等于0了，否则返回不继续执行endNode
        boolean canEndNodeFlag = checkJoinGatewayBranch(engine,modelNodeDoc,insNode);
        if(canEndNodeFlag){
            return endNode(engine, modelNodeDoc,insNode, indoc, params,assertFlag,true);
        }else{
            return "1";
        }
    }

    /**
     * 需要等待则返回false，否则返回true
     * @param engine
     * @param modelNodeDoc
     * @param insNode
     * @return
     * @throws Exception
     */
    private boolean checkJoinGatewayBranch(IETLBaseProcessEngine engine, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode) throws Exception{
        // The key is the fork gateway id taken from joinNodeId; a blank value means this gateway
        // does not join, so the arrival never waits.
        String forkGatewayNodeId = modelNodeDoc.getString("joinNodeId");
        if(StringUtils.isBlank(forkGatewayNodeId)){
            return true;
        }
        ConcurrentHashMap<String, Integer> gatewayBranch = engine.getGatewayBranch();
        // Each arrival takes one token. With 3 stored, the first two arrivals leave 2 and then 1
        // and wait, and the third leaves 0 and proceeds. A missing entry, or one already at 0,
        // lets the arrival through and leaves the map unchanged.
        if(gatewayBranch.get(forkGatewayNodeId)!=null){
            int tokenNum =  gatewayBranch.get(forkGatewayNodeId);
            if(tokenNum == 0){
                return true;
            }
            tokenNum = tokenNum - 1;
            gatewayBranch.put(forkGatewayNodeId,tokenNum);
            if(tokenNum > 0){
                ETLProcessDebugLogUtil.log(engine,"调试","流程:"+engine.getProcessNodeConfig().getConfigName()+"的网关节点:"+modelNodeDoc.getString("pNodeId")+"还有待聚合的"+forkGatewayNodeId+"节点的token数量为:"+tokenNum);
                return false;
            }
        }else{
            return true;
        }
        return true;
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,Document indoc,Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception{
        String nodeId = modelNodeDoc.getString("pNodeId");
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);
        List<Document> routerDocs = getNextRouters(engine,modelNodeDoc,insNode,indoc,params,assertFlag);
        if(engine.getDebug()){
            ETLProcessDebugLogUtil.log(engine,"调试","提示:共得到("+routerDocs.size()+")条符合条件的路由线");
        }
        //获取此节点的出线总数，并且放入进此引擎的网关分支节点Map
        insNode.setGatewayBranchCount(routerDocs.size());

        // Keyed by this pNodeId so that a downstream gateway whose joinNodeId names this node
        // counts arrivals against this total; an exclusive gateway stores at most 1.
        engine.getGatewayBranch().put(nodeId,routerDocs.size());
        saveInsNodes(engine,insNode);
        if(routerDocs.size() == 0){
            return "1";
        }else{
            return engine.goToNextRouter(modelNodeDoc, insNode,indoc,routerDocs,assertFlag);
        }
    }

    /**
     * 获取下一步符合条件的路由线
     * @param modelNodeDoc
     * @param insNode
     * @return
     */
    private List<Document> getNextRouters(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag) throws Exception {
        String defaultRouterNodeId = modelNodeDoc.getString("defaultRouterNodeId");
        // A missing gatewayType counts as "1", the exclusive mode; any other value keeps every
        // matching route.
        String gatewayType = DocumentUtil.getString(modelNodeDoc,"gatewayType","1");
        List<Document> routerDocs = new ArrayList<>();
        routerDocs.addAll(ETLProcessNodeService.listNextRouterNodes(engine,modelNodeDoc,indoc,assertFlag));

        // The default route is added only when no route matched and defaultRouterNodeId is set.
        if(routerDocs.size() == 0 && StringUtils.isNotBlank(defaultRouterNodeId)){//如果没有下路由，则获取默认路由
            //获取默认路由线节点信息
            Document routerDoc = ETLProcessNodeService.getNodeDoc(engine.getProcessId(), defaultRouterNodeId);
            routerDocs.add(routerDoc);
        }
        // Exclusive mode keeps the first route in the order listNextRouterNodes returned them, so
        // 3 matches shrink to the one at index 0.
        if(gatewayType.equals("1")){//如果是互斥网关则只取得满足表达式的一条
            if(routerDocs.size()>1){
                Document routerDoc = routerDocs.get(0);
                routerDocs.clear();
                routerDocs.add(routerDoc);
            }
        }
        return routerDocs;
    }
}
