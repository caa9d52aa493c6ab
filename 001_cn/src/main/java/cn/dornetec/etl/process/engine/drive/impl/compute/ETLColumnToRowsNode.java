/*
 * Pivots each input row into one row per configured column mapping. Each mapping copies the row,
 * writes its keyValue into the shared keyField and copies the source field's value into colId.
 * After all rows are built, every mapped source field is removed from every new row. startNode
 * stores the new rows as the data list of indoc, records the start status and hands off to
 * endNode, which saves the instance node and routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;

/**
 * 列拆分为多行节点的实现类
 *
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.columnToRowsNode", beanName = "列拆分为多行", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLColumnToRowsNode extends AbsETLBaseNodeDrive {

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
        String keyField = DocumentUtil.getString(modelNodeDoc, "keyField");
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
        // Node instance for this transaction; a fresh entry is used when none exists, so the
        // status and save calls below always have an object.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        List<Document> newDataDocs = new ArrayList<>();
        List<Document> dataDocs = engine.getData(indoc);
        // Example: keyField "type", row {a:1,b:2}, and mappings (val,a,"A") and (val,b,"B") given
        // as (colId,sourceFieldId,keyValue) give {type:"A",val:1} and {type:"B",val:2} after the
        // cleanup loop. N rows and M mappings yield N*M rows, and no mappings yield no rows.
        Iterator<Document> it = dataDocs.iterator();
        while (it.hasNext()) {
            Document dataDoc = it.next();
            for (Document colDoc : tableColumnDocs) {
                String colId = colDoc.getString("colId");
                String sourceFieldId = colDoc.getString("sourceFieldId");
                String keyValue = colDoc.getString("keyValue");
                Document newdoc = new Document();
                newdoc.putAll(dataDoc);
                newdoc.put(keyField, keyValue);
                newdoc.put(colId, newdoc.get(sourceFieldId));
                newDataDocs.add(newdoc);
            }
            // Each source row is dropped from the list returned by engine.getData once it has been
            // expanded, so that list is empty when the loop ends.
            it.remove();
        }
        //删除无用的字段
        for (Document newdoc : newDataDocs) {
            // This runs only after all rows are built, so every mapping can still read its
            // sourceFieldId; a colId equal to some mapping's sourceFieldId is removed here as
            // well.
            for (Document colDoc : tableColumnDocs) {
                String sourceFieldId = colDoc.getString("sourceFieldId");
                newdoc.remove(sourceFieldId);
            }
        }
        indoc.put(ETLConstantUtil.DATAKEY, newDataDocs);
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
            // startNode always passes true, so this node always continues to the next router; "1"
            // is returned only when the flag is false.
            return engine.goToNextRouter(modelNodeDoc, insNode, inDoc, null, assertFlag);
        }
        return "1";
    }
}
