/*
 * Merges all incoming rows into one row by copying their fields, in input order, into a single
 * document. Depending on mergeOption, the merged row either replaces the whole batch or is
 * appended after the original rows. The node status is then set, and endNode saves the instance
 * and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/***
 * 多行合并为一行
 */
@BeanConfig(appId = "etl",
        beanId = "etl.drive.mulRowsToOneRowNode",
        beanName = "多行合并为一行",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true)
public class ETLMulRowsToOneRowNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

        // 获取参数
        String nodeId = modelNodeDoc.getString("pNodeId");
        String mergeOption = modelNodeDoc.getString("mergeOption");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //处理数据
        List<Document> newDataDocs = new ArrayList<>();
        List<Document> indDataDocs = engine.getData(indoc);
        Document newDoc = new Document();
        // Later rows overwrite earlier values for the same field. Example: {a:1,b:2} then
        // {a:3,c:4} merge into {a:3,b:2,c:4}. With no input rows the merged row is an empty
        // document.
        for(Document inDoc : indDataDocs){
            newDoc.putAll(inDoc);
        }
        // "0" sends only the merged row downstream.
        if(mergeOption.equals("0")){//整体合并
            newDataDocs.add(newDoc);
            indoc.remove(ETLConstantUtil.DATAKEY);
            indoc.put(ETLConstantUtil.DATAKEY, newDataDocs);
        }else{//将合并行追加到原数据之后
            // The list returned by getData is changed in place and DATAKEY is not reassigned. The
            // original rows stay, and the merged row follows them.
            indDataDocs.add(newDoc);
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);

        // startNode always passes true, so the node always routes onward.
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }else {
            return "1";
        }
    }
}
