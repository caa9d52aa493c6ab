/*
 * Keeps the data rows that satisfy the configured conditions, combined with AND or OR, and can cap
 * how many are kept. A condition may hold ${...} placeholders, which are resolved per row from the
 * process variables and that row's fields before ComputeUtil.computeSymbol evaluates it. The kept
 * rows go into a new input document that carries indoc's variables. That document is logged, given
 * the start status and passed to endNode for saving and routing.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ComputeUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 数据过滤算法节点类定义
 *
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataFilterNode", beanName = "数据过滤节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDataFilterNode extends AbsETLBaseNodeDrive {

    /**
     * 启动节点的具体执行实现类
     *
     * @param engine 引擎接口类
     * @param modelNodeDoc 模型节点的文档
     * @param indoc 输入参数
     * @param params 参数
     * @param assertFlag 调试标识
     * @return 节点的执行结果
     *
     * @throws Exception
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String tableColumns = modelNodeDoc.getString("tableColumns");
        // Any andFlag value other than "and" selects OR; the key must be present because equals is
        // called on its value.
        boolean andFlag = modelNodeDoc.getString("andFlag").equals("and");
        int maxFiltersCount = DocumentUtil.getInteger(modelNodeDoc, "maxFiltersCount");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        Document varDoc = this.getParamsVariantDoc(engine, indoc, false);
        Document tmpVarDoc = new Document();
        ETLProcessDebugLogUtil.log(engine, "调试", "数据过滤前数量为:" + engine.getDataTotalCount(indoc));
        List<Document> resultDocs = new ArrayList<>();
        if (StringUtils.isNotBlank(tableColumns) && indoc.containsKey(ETLConstantUtil.DATAKEY)) {
            List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
            List<Document> dataDocs = indoc.getList(ETLConstantUtil.DATAKEY, Document.class);
            for (Document dataDoc : dataDocs) {
                // Collects the distinct results of this row's conditions; the checks below only
                // ask whether "0" or "1" occurs, not how often.
                HashSet<String> resultFlag = new HashSet<>();
                for (Document colDoc : tableColumnDocs) {
                    String colId = DocumentUtil.getString(colDoc, "colId");
                    String symbol = DocumentUtil.getString(colDoc, "symbol");
                    String colValue = DocumentUtil.getString(colDoc, "colValue");
                    String colParams = DocumentUtil.getString(colDoc, "colParams");

                    if (colValue.contains("${")) {
                        // Row fields are put after the variables, so a row field with the same
                        // name wins. The map is cleared after each use, so one row's fields never
                        // leak into the next resolution.
                        tmpVarDoc.putAll(varDoc);
                        tmpVarDoc.putAll(dataDoc);
                        colValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, colValue, tmpVarDoc);
                        tmpVarDoc.clear();
                    }
                    String computeResult = ComputeUtil.computeSymbol(engine, modelNodeDoc, dataDoc, symbol, colId, colValue, colParams);
                    resultFlag.add(computeResult);
                    // OR mode stops at the first condition that returns "1", while AND mode
                    // evaluates every condition even after a "0".
                    if (computeResult.equals("1") && !andFlag) {
                        break;
                    }
                }
                boolean filtersFlag = false;
                // With no conditions the set stays empty, so AND keeps the row and OR drops it.
                if (andFlag && !resultFlag.contains("0")) {  //不存在false的
                    resultDocs.add(dataDoc);
                    filtersFlag = true;
                }
                if (!andFlag && resultFlag.contains("1")) {  //存在
                    resultDocs.add(dataDoc);
                    filtersFlag = true;
                }
                if (!filtersFlag) {
                    // The mark is set on the row object itself, so rejected rows stay flagged in
                    // indoc's data list, and a kept row has any earlier mark cleared.
                    dataDoc.put(ETLConstantUtil.P_FILTERSFLAG, 1);  //被过滤掉的
                } else {
                    dataDoc.remove(ETLConstantUtil.P_FILTERSFLAG);  //删除过滤标识
                }

            }
        } else {
            // Without conditions or without a data list, every row passes; a missing list yields
            // an empty result.
            resultDocs.addAll(indoc.getList(ETLConstantUtil.DATAKEY, Document.class, new ArrayList<>()));
        }
        if (maxFiltersCount > 0) {  //只保留前maxFiltersCount条
            // Example: maxFiltersCount 3 with 10 kept rows keeps the first 3, and with 2 kept rows
            // keeps both; a value of zero or less keeps all rows.
            resultDocs = resultDocs.subList(0, Math.min(maxFiltersCount, resultDocs.size()));
        }
        Document newInDoc = new Document();
        // Variables are copied first, so the next node sees them alongside only the kept rows.
        this.copyIndocVariant(indoc, newInDoc);
        newInDoc.put(ETLConstantUtil.DATAKEY, resultDocs);
        ETLProcessDebugLogUtil.log(engine, "调试", "数据过滤符合条件的记录数为:" + engine.getDataTotalCount(newInDoc));
        setStartNodeStatus(engine, modelNodeDoc, insNode, newInDoc);
        return endNode(engine, modelNodeDoc, insNode, newInDoc, params, assertFlag, true);
    }

    /**
     * 结束节点的具体执行实现类
     *
     * @param engine 引擎接口类
     * @param modelNodeDoc 模型节点的文档
     * @param insNode 流程实例节点（运行时）
     * @param inDoc 输入参数
     * @param params 参数
     * @param assertFlag 调试标识
     * @return 执行结果表示
     * @throws Exception
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document inDoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, inDoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            // startNode always passes true, so this node always continues routing; "1" comes back
            // only when the flag is false.
            return engine.goToNextRouter(modelNodeDoc, insNode, inDoc, null, assertFlag);
        }
        return "1";
    }
}
