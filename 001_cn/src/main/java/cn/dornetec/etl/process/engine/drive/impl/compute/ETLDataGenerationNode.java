/*
 * Creates maxCount synthetic rows from a column list. Each column is filled either by a rule run
 * through ETLProcessNodeCommonUtil.runRule or by a fixed or randomly picked default value. The
 * generated list replaces any data already in indoc, and the output is tagged with this node's id
 * as its source. startNode then records the status and calls endNode, which saves the instance
 * node and routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 数据生成器节点的实现类
 *
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataGenerationNode", beanName = "数据生成器节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDataGenerationNode extends AbsETLBaseNodeDrive {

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
        int maxCount = DocumentUtil.getInteger(modelNodeDoc, "maxCount");
        String tableColumns = modelNodeDoc.getString("tableColumns");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        List<Document> dataDocs = new ArrayList<>();
        if (StringUtils.isNotBlank(tableColumns)) {
            // A blank column list, or a maxCount of zero or less, produces an empty data list.
            for (int i = 0; i < maxCount; i++) {
                Document dataDoc = new Document();
                // The column list is parsed again for every row, so each row works from fresh
                // column documents.
                List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
                for (Document colDoc : tableColumnDocs) {
                    String colId = colDoc.getString("colId");
					String ruleId = colDoc.getString("ruleId");
                    Object ruleParamsObj = colDoc.get("ruleParams");
                    String ruleParams = "";
                    // ruleParams reaches the rule as text: a nested document becomes JSON, any
                    // other non-null value becomes its toString, and a missing value becomes an
                    // empty string.
                    if(ruleParamsObj instanceof  Document) {
                        ruleParams = DocumentUtil.doc2Json((Document)ruleParamsObj);
                    }
                    else{
                        ruleParams =  Objects.nonNull(ruleParamsObj)?ruleParamsObj.toString():ruleParams;
                    }

                    String defaultValue = colDoc.getString("defaultValue");
                    // A non-blank ruleId takes precedence, so the rule fills the column and
                    // defaultValue is ignored; when both are blank, the column is left out of the
                    // row.
                    if(StringUtils.isNotBlank(ruleId)){
                        ETLProcessNodeCommonUtil.runRule(engine,modelNodeDoc,ruleId,dataDoc,colId,ruleParams);
                        continue;
                    }
                    if(StringUtils.isNotBlank(defaultValue)){
                        if(defaultValue.indexOf("||")==-1){
                            dataDoc.put(colId,defaultValue);
                            continue;
                        }
                        // StringUtils.split treats each '|' as a separator and drops empty tokens,
                        // so "A||B||C" gives [A, B, C] and "A||||B" gives [A, B]. The element is
                        // picked per row through CommonUtil.getRandom, so rows can differ.
                        String[] valueArray = StringUtils.split(defaultValue, "||");
                        defaultValue = valueArray[CommonUtil.getRandom(0,valueArray.length)];
                        dataDoc.put(colId,defaultValue);
                    }
                }
                dataDocs.add(dataDoc);
            }
        }
        // Overwrites any incoming data list, so nothing from the input rows is carried into the
        // output.
        indoc.put(ETLConstantUtil.DATAKEY, dataDocs);
        ETLDataTagsUtil.addDataSourceTags(nodeId,"","",indoc);
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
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
