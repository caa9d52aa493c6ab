/*
 * Walks a process graph held in one Mongo collection, in which nodes and routers are both
 * documents and a router links nodes through its sourceId and targetId. The backward and forward
 * searches recurse through routers from a start node until a node's type or role matches, and
 * append the matches to a list the caller supplies. listNextRouterNodes decides which outgoing
 * routers fire for the current engine state. checkAllIntoRouterIsEnd tests whether every incoming
 * router of a node has finished in the current transaction. The DAOs sit in static fields, so the
 * setters change them for every caller.
 */
package cn.dornetec.etl.process.pmodel.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class ETLProcessNodeService {
    /**
     * Both DAOs are resolved from BeanFactory once, when the class initializes, so the container
     * must be ready before this class is first touched.
     */
    private static IETLProcessNodeDao processNodeDao = BeanFactory.getBean(IETLProcessNodeDao.class);
    private static IETLProcessModelConfigDao processModelConfigDao = BeanFactory.getBean(IETLProcessModelConfigDao.class);
    /**
     * The searches check this limit on entry with size > 300, so a walk stops with an exception
     * once more than 300 nodes have been collected.
     */
    private static int MaxPrvNodeNum = 300;//最大前继节点数

    public static IETLProcessNodeDao getProcessNodeDao() {
        return processNodeDao;
    }

    public static void setProcessNodeDao(IETLProcessNodeDao processNodeDao) {
        ETLProcessNodeService.processNodeDao = processNodeDao;
    }

    public static IETLProcessModelConfigDao getProcessModelConfigDao() {
        return processModelConfigDao;
    }

    public static void setProcessModelConfigDao(IETLProcessModelConfigDao processModelConfigDao) {
        ETLProcessNodeService.processModelConfigDao = processModelConfigDao;
    }

    public static Document getStartNode(String processId) throws Exception {
        return processNodeDao.getStartNode(processId);
    }

    public static P_ETLProcessModelConfig getProcessNodeDoc(String processId) throws Exception {
        return processModelConfigDao.getByProcessId(processId);
    }

    public static Document getNodeDoc(String processId, String nodeId) throws Exception {
        return processNodeDao.getByNodeId(processId, nodeId);
    }

    public static List<Document> listAllNodes(String processId) throws Exception {
        return processNodeDao.listByProcessId(processId);
    }

    /**
     * 根据节点类型向前寻找节点，找到所有符合的节点，并返回列表
     *
     * @param processId 流程ID
     * @param pNodeType 节点类型  可以使用逗号分隔，代表有一种类型符合即认为符合条件
     * @param nodeId    节点ID
     * @param nodeDocs  节点列表
     * @return
     * @throws Exception
     */
    public static List<Document> listPrvNodeDocs(String processId, String pNodeType, String nodeId, List<Document> nodeDocs) throws Exception {
        // Each public call starts a fresh path set, so cycle tracking never leaks between
        // searches.
        return listPrvNodeDocs(processId, pNodeType, nodeId, nodeDocs, new HashSet<>());
    }

    private static List<Document> listPrvNodeDocs(String processId, String pNodeType, String nodeId, List<Document> nodeDocs, Set<String> pathIds) throws Exception {
        // pathIds holds only the nodes on the current recursion path, so add returns false when a
        // walk loops back, e.g. A to B to A, and the walk then aborts with the same exception used
        // for the size limit.
        if (nodeDocs.size() > MaxPrvNodeNum || !pathIds.add(nodeId)) {
            throw new Exception("前继节点已超过最大允许的节点数，请检查流程是否是死循环状态");
        }
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        // The type filter is comma separated, e.g. "a,b" matches a node whose pNodeType is either
        // a or b.
        List<String> nodeTypeList = CommonUtil.splitAsList(pNodeType, ",");
        if (nodeDoc != null) {
            // A matching node ends the walk on that branch, so its own predecessors are never
            // explored.
            if (nodeTypeList.contains(nodeDoc.getString("pNodeType"))) {
                nodeDocs.add(nodeDoc);
            } else {//如果不是，那么就沿所有入口路由继续向前寻找
                // Incoming routers are those whose targetId equals this node's pNodeId; each
                // router's sourceId is the predecessor to visit next.
                List<Document> inRouterDocs = listPrvRouterNodes(processId, nodeDoc.getString("pNodeId"));
                for (Document routerDoc : inRouterDocs) {
                    String sourceId = routerDoc.getString("sourceId");
                    listPrvNodeDocs(processId, pNodeType, sourceId, nodeDocs, pathIds);
                }
            }
        }
        // Removing the node on the way back lets a node reached by two separate branches be
        // visited twice, so a match reached through a diamond can appear twice in the list.
        pathIds.remove(nodeId);
        return nodeDocs;
    }


    /**
     * 根据节点角色向前寻找节点，找到所有符合的节点，并返回列表
     *
     * @param processId 流程ID
     * @param pNodeRole 节点角色  可以使用逗号分隔，代表有一种角色符合即认为符合条件
     * @param nodeId    节点ID
     * @param nodeDocs  节点列表
     * @return
     * @throws Exception
     */
    public static List<Document> listPrvNodeByNodeRole(String processId, String pNodeRole, String nodeId, List<Document> nodeDocs) throws Exception {
        return listPrvNodeByNodeRole(processId, pNodeRole, nodeId, nodeDocs, new HashSet<>());
    }

    /**
     * Same walk as listPrvNodeDocs, but matches on pNodeRole instead of pNodeType.
     */
    private static List<Document> listPrvNodeByNodeRole(String processId, String pNodeRole, String nodeId, List<Document> nodeDocs, Set<String> pathIds) throws Exception {
        if (nodeDocs.size() > MaxPrvNodeNum || !pathIds.add(nodeId)) {
            throw new Exception("前继节点已超过最大允许的节点数，请检查流程是否是死循环状态");
        }
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        List<String> nodeRoleList = CommonUtil.splitAsList(pNodeRole, ",");
        if (nodeDoc != null) {
            if (nodeRoleList.contains(nodeDoc.getString("pNodeRole"))) {
                nodeDocs.add(nodeDoc);
            } else {//如果不是，那么就沿所有入口路由继续向前寻找
                List<Document> inRouterDocs = listPrvRouterNodes(processId, nodeDoc.getString("pNodeId"));
                for (Document routerDoc : inRouterDocs) {
                    String sourceId = routerDoc.getString("sourceId");
                    listPrvNodeByNodeRole(processId, pNodeRole, sourceId, nodeDocs, pathIds);
                }
            }
        }
        pathIds.remove(nodeId);
        return nodeDocs;
    }

    /**
     * Looks back only one level: one document is added per incoming router, in router order, with
     * no type filter and no recursion.
     */
    public static List<Document> listPrvNodeDocs(String processId, String nodeId) throws Exception {
        List<Document> nodeDocs = new ArrayList<>();
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        if (nodeDoc != null) {
            //找出所有的入口路由，取其直接前继节点
            List<Document> inRouterDocs = listPrvRouterNodes(processId, nodeDoc.getString("pNodeId"));
            for (Document routerDoc : inRouterDocs) {
                String sourceId = routerDoc.getString("sourceId");
                Document sourceNodeDoc = processNodeDao.getByNodeId(processId, sourceId);
                nodeDocs.add(sourceNodeDoc);
            }
        }
        return nodeDocs;
    }

    /**
     * 前继寻找所有的可能的节点
     *
     * @param processId
     * @param nodeId
     * @return
     */
    public static List<Document> listAllPrvNodeDocs(String processId, String nodeId, List<Document> nodeDocs) throws Exception {
        // No path set is kept here; repeat visits are avoided instead by the membership scan
        // below.
        if (nodeDocs.size() > MaxPrvNodeNum) {
            throw new Exception("前继节点已超过最大允许的节点数，请检查流程是否是死循环状态");
        }
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        if (nodeDoc != null) {
            List<Document> inRouterDocs = listPrvRouterNodes(processId, nodeDoc.getString("pNodeId"));
            for (Document routerDoc : inRouterDocs) {
                String sourceId = routerDoc.getString("sourceId");
                //获取前继节点是否已经在nodeDocs中存在，如果存在跳过这个节点的前续，因为已经在列表中处理了
                boolean hadInNodeDocs = false;//是否已经存在于nodeDocs中
                // A linear scan on pNodeId, so the cost grows with the list; a predecessor already
                // collected is neither re-added nor walked again.
                for (Document nodeDocItem : nodeDocs) {
                    if (nodeDocItem.getString("pNodeId").equals(sourceId)) {
                        hadInNodeDocs = true;
                    }
                }
                if (!hadInNodeDocs) {
                    Document sourceNodeDoc = processNodeDao.getByNodeId(processId, sourceId);
                    // The node is added before recursing, so a cycle that returns to it finds it
                    // already in the list and stops there.
                    nodeDocs.add(sourceNodeDoc);
                    listAllPrvNodeDocs(processId, sourceId, nodeDocs);
                }
            }
        }
        return nodeDocs;
    }

    /**
     * 获取指定节点的所有入口路由
     *
     * @param processId
     * @param nodeId
     * @return
     * @throws Exception
     */
    public static List<Document> listPrvRouterNodes(String processId, String nodeId) throws Exception {
        // Routers live in the node collection with pNodeType "router" and are returned in
        // ascending order.
        Bson filters = Filters.and(Filters.eq("processId", processId), Filters.eq("targetId", nodeId), Filters.eq("pNodeType", "router"));
        return MongoUtil.listDocs(processNodeDao.getCollection(), filters, "order", 1);
    }

    /**
     * 根据节点类型向后寻找节点，找到所有符合的节点，并返回列表
     *
     * @param processId
     * @param pNodeType
     * @param nodeId
     * @param nodeDocs
     * @return
     * @throws Exception
     */
    public static List<Document> listNextNodeDocs(String processId, String pNodeType, String nodeId, List<Document> nodeDocs) throws Exception {
        return listNextNodeDocs(processId, pNodeType, nodeId, nodeDocs, new HashSet<>());
    }

    /**
     * Mirrors the backward walk, but follows outgoing routers from sourceId to targetId.
     */
    private static List<Document> listNextNodeDocs(String processId, String pNodeType, String nodeId, List<Document> nodeDocs, Set<String> pathIds) throws Exception {
        if (nodeDocs.size() > MaxPrvNodeNum || !pathIds.add(nodeId)) {
            throw new Exception("后继节点已超过最大允许的节点数，请检查流程是否是死循环状态");
        }
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        List<String> nodeTypeList = CommonUtil.splitAsList(pNodeType, ",");

        if (nodeDoc != null) {
            if (nodeTypeList.contains(nodeDoc.getString("pNodeType"))) {
                nodeDocs.add(nodeDoc);
            } else {//如果不是，那么就沿所有出口路由继续向后寻找
                List<Document> inRouterDocs = listAllNextRouterNodes(processId, nodeDoc.getString("pNodeId"));
                for (Document routerDoc : inRouterDocs) {
                    String targetId = routerDoc.getString("targetId");
                    listNextNodeDocs(processId, pNodeType, targetId, nodeDocs, pathIds);
                }
            }
        }
        pathIds.remove(nodeId);
        return nodeDocs;
    }

    /**
     * 根据节点角色向后寻找节点，找到所有符合的节点，并返回列表
     *
     * @param processId
     * @param pNodeRole
     * @param nodeId
     * @param nodeDocs
     * @return
     * @throws Exception
     */
    public static List<Document> listNextNodeByNodeRole(String processId, String pNodeRole, String nodeId, List<Document> nodeDocs) throws Exception {
        return listNextNodeByNodeRole(processId, pNodeRole, nodeId, nodeDocs, new HashSet<>());
    }

    /**
     * Forward walk that matches on pNodeRole; it uses the same path set and limit as
     * listNextNodeDocs.
     */
    private static List<Document> listNextNodeByNodeRole(String processId, String pNodeRole, String nodeId, List<Document> nodeDocs, Set<String> pathIds) throws Exception {
        if (nodeDocs.size() > MaxPrvNodeNum || !pathIds.add(nodeId)) {
            throw new Exception("后继节点已超过最大允许的节点数，请检查流程是否是死循环状态");
        }
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        List<String> nodeTypeList = CommonUtil.splitAsList(pNodeRole, ",");

        if (nodeDoc != null) {
            if (nodeTypeList.contains(nodeDoc.getString("pNodeRole"))) {
                nodeDocs.add(nodeDoc);
            } else {//如果不是，那么就沿所有出口路由继续向后寻找
                List<Document> inRouterDocs = listAllNextRouterNodes(processId, nodeDoc.getString("pNodeId"));
                for (Document routerDoc : inRouterDocs) {
                    String targetId = routerDoc.getString("targetId");
                    listNextNodeByNodeRole(processId, pNodeRole, targetId, nodeDocs, pathIds);
                }
            }
        }
        pathIds.remove(nodeId);
        return nodeDocs;
    }

    /**
     * 获取指定节点的所有出口路由
     *
     * @param processId
     * @param nodeId
     * @return
     * @throws Exception
     */
    public static List<Document> listAllNextRouterNodes(String processId, String nodeId) throws Exception {
        // Outgoing routers are those whose sourceId equals the given node id, sorted by order.
        Bson filters = Filters.and(Filters.eq("processId", processId), Filters.eq("sourceId", nodeId), Filters.eq("pNodeType", "router"));
        return MongoUtil.listDocs(processNodeDao.getCollection(), filters, "order", 1);
    }

    /**
     * 在当前节点下一级的断言模式为True结果的路由节点
     *
     * @param engine
     * @param indoc
     * @param assertFlag 断言标识，如果为1代表上一个断言节点为真，0则为假
     * @return
     * @throws Exception
     */
    public static List<Document> listNextRouterNodes(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, int assertFlag) throws Exception {
        // Starts from every outgoing router of the node and removes, in place, each one whose
        // condition fails; whatever remains is the set that may fire.
        Bson filters = Filters.and(Filters.eq("processId", engine.getProcessId()), Filters.eq("sourceId", modelNodeDoc.getString("pNodeId")), Filters.eq("pNodeType", "router"));
        List<Document> routerDocs = MongoUtil.listDocs(processNodeDao.getCollection(), filters, "order", 1);
        Document defaultRouterDoc = null;//默认模式的路由
        for (Iterator<Document> docsIt = routerDocs.iterator(); docsIt.hasNext(); ) {
            Document routerDoc = docsIt.next();
            // A router with no assertCondition is treated as "0" and is always kept.
            String assertCondition = DocumentUtil.getString(routerDoc, "assertCondition", "0");//0-恒定为真,1-当assert=1,2-当assert=0,3-当code运算结果为1时
            String code = routerDoc.getString("condition");
            String routerNodeId = routerDoc.getString("pNodeId");
            if (assertCondition.equals("0")) {
                continue;
            } else if (assertCondition.equals("1") && assertFlag == 0) {
                docsIt.remove();
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:路由(" + routerNodeId + ")断言assert=" + assertFlag + "不成立，禁止路由");
            } else if (assertCondition.equals("2") && assertFlag == 1) {
                docsIt.remove();
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:路由(" + routerNodeId + ")断言assert=" + assertFlag + "成立，禁止路由");
            } else if (assertCondition.equals("3") && StringUtils.isNotBlank(code)) {
                String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(code, engine, modelNodeDoc, indoc);
                if (!result.equals("1")) {
                    docsIt.remove();
                }
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:路由(" + routerNodeId + ")条件运算结果=" + result);
            } else if (assertCondition.equals("4")) {
                // Condition "4" fires only when the engine holds data for this input; condition
                // "5" is its inverse.
                if (engine.getData(indoc).size() == 0) {//没有数据流入时
                    docsIt.remove();
                    ETLProcessDebugLogUtil.log(engine, "调试", "提示:没有数据流入," + "路由(" + routerNodeId + ")禁止执行");
                }
            } else if (assertCondition.equals("5")) {
                if (engine.getData(indoc).size() > 0) {//数据流入时该路由被禁止
                    docsIt.remove();
                    ETLProcessDebugLogUtil.log(engine, "调试", "提示:有数据流入," + "路由(" + routerNodeId + ")禁止执行");
                }
            } else if (assertCondition.equals("6")) {//缺省模式,此处删掉,没有其他路由时在后边加上
                defaultRouterDoc = routerDoc;
                docsIt.remove();
            } else if (assertCondition.equals("7")) {
                // Condition "7" fires only when the end-of-data flag is "1"; condition "8" fires
                // only when it is not.
                if (!engine.getDataEndFlag(indoc).equals("1")) {//没有发现数据读取完成标识
                    docsIt.remove();
                    ETLProcessDebugLogUtil.log(engine, "调试", "提示:没有发现读取完成标识,路由(" + routerNodeId + ")禁止执行");
                }
            } else if (assertCondition.equals("8")) {//有数据读取完成标识时
                if (engine.getDataEndFlag(indoc).equals("1")) {
                    docsIt.remove();
                    ETLProcessDebugLogUtil.log(engine, "调试", "提示:发现读取完成标识,路由(" + routerNodeId + ")禁止执行");
                }
            } else if (assertCondition.equals("9")) {//所有节点和子线程都执行完成时
                int nodeCount = engine.getRuningNodeIdQueue().size();
                int threadCount = engine.getAllRunThreadIds().keySet().size();
                // The router is blocked while any node id is still queued or the thread-id map has
                // more than one key; the log text then names whichever of these applies.
                if (nodeCount > 0 || threadCount > 1) {//还有节点或子线程在运行时禁止该路由
                    docsIt.remove();
                    if (engine.getRuningNodeIdQueue().size() > 0) {
                        ETLProcessDebugLogUtil.log(engine, "调试", "提示:还有节点未执行完成(" + engine.getRuningNodeIdQueue().toString() + ")," + "路由(" + routerNodeId + ")禁止执行");
                    } else if (engine.getAllRunThreadIds().keySet().size() > 0) {
                        ETLProcessDebugLogUtil.log(engine, "调试", "提示:还有子线程未执行完成:" + engine.getAllRunThreadIds().keySet() + ",路由(" + routerNodeId + ")禁止执行");
                    } else {
                        ETLProcessDebugLogUtil.log(engine, "调试", "提示:未知情况下的路由(" + routerNodeId + ")禁止执行");
                    }
                }
            }
        }

        //如果没有找到任何下一节点，则指定上默认的缺省路由
        if (routerDocs.size() == 0 && defaultRouterDoc != null) {
            routerDocs.add(defaultRouterDoc);
        }

        return routerDocs;
    }

    /**
     * 检查当前节点前的所有入口路由信息节点是否已经完成了所有处理
     *
     * @param engine
     * @param nodeId
     * @return true-表示都执行完了，False表示还有入口路由未执行
     * @throws Exception
     */
    public static boolean checkAllIntoRouterIsEnd(IETLBaseProcessEngine engine, String nodeId) throws Exception {
        //查找所有的入口路由，没有就算完成
        List<Document> routerDocs = ETLProcessNodeService.listPrvRouterNodes(engine.getProcessId(), nodeId);
        for (Document routerDoc : routerDocs) {
            String routerNodeId = routerDoc.getString("pNodeId");
            // Router instances are looked up in the current transaction; the first router with no
            // instance yet, or whose status is "current" (case-insensitive), makes the method
            // return false at once.
            ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), routerNodeId);
            if (insNode == null) {
                return false;
            } else if (insNode.getCurrentStatus().equalsIgnoreCase("current")) {
                return false;
            }
        }
        return true;
    }
}
