/*
 * Copies or renames fields in each row of the incoming data according to the node's tableColumns
 * mappings. Each mapping names a source column, a target column and a transfer flag that removes
 * the source after copying. Rows are changed in place inside indoc's data list. Mappings apply in
 * their configured order, so a later mapping sees fields written by an earlier one. With
 * patternFlag "1" the source column is a regular expression matched against row keys. endNode then
 * saves the node instance and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/***
 *    Title: ETL
 *    Description: 字段映射节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.fieldMappingNode", beanName = "字段映射节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLFieldMappingNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String tableColumns = modelNodeDoc.getString("tableColumns");
        //1=按正则表达式匹配来源字段
        String patternFlag = modelNodeDoc.getString("patternFlag");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            //创建一个流程节点实例
            insNode = new ETLProcessNodeInstanceEntry();
        }
        if (StringUtils.isNotBlank(tableColumns)) {
            // Rows are read straight from indoc's data key; without that key the node passes indoc
            // through unchanged.
            if (indoc.containsKey(ETLConstantUtil.DATAKEY)) {
                List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
                List<Document> dataDocs = indoc.getList(ETLConstantUtil.DATAKEY, Document.class);
                for (Document dataDoc : dataDocs) {
                    for (Document colDoc : tableColumnDocs) {
                        String sourceColId = colDoc.getString("sourceColId");
                        String targetColId = colDoc.getString("colId");
                        boolean transfer = colDoc.getBoolean("transfer", false);
                        // A mapping whose source equals its target copies nothing.
                        if (StringUtils.isNotBlank(sourceColId) && StringUtils.isNotBlank(targetColId) && StringUtils.isNotBlank(sourceColId) && !sourceColId.equals(targetColId)) {//字段复制
                            if ("1".equals(patternFlag)) {
                                // Only the first key in iteration order that fully matches the
                                // expression is copied, since String.matches needs the whole key
                                // to match.
                                for (String key : dataDoc.keySet()) {
                                    if (key.matches(sourceColId)) {
                                        dataDoc.put(targetColId, dataDoc.get(key));
                                        if (transfer) {
                                            dataDoc.remove(key);
                                        }
                                        // Stopping right after the removal also keeps the key-set
                                        // loop from going on over a map it has just changed.
                                        break;
                                    }
                                }
                            } else {
                                // The target may list several comma-separated fields; for example,
                                // target "a,b" with source "x" holding 5 sets both a and b to 5,
                                // with x read case-insensitively.
                                String[] targetColIdArray = targetColId.split(",");
                                Object sourceValue = DocumentUtil.getIgnoreCase(dataDoc, sourceColId);
                                for (String targetFieldIdItem : targetColIdArray) {
                                    dataDoc.put(targetFieldIdItem, sourceValue);
                                }
                            }
                        }
                        // This runs whether or not a copy was made and removes the key spelled
                        // exactly as sourceColId. When source and target are equal the field is
                        // simply dropped, and in pattern mode the expression text itself is used
                        // as the key.
                        if (transfer) {
                            dataDoc.remove(sourceColId);
                        }
                    }
                }
            }
        }

        //设置节点的起始状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        //保存实例节点
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }

}
