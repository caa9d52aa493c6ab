/*
 * Serializes the current data to JSON and then to an XML string, and stores that string at the
 * configured fieldId path in place of the data. With rangeFlag "1" only the rows from the engine
 * are wrapped under a "data" key. Otherwise the whole indoc is serialized. The start and end
 * handling matches the other node drivers: the instance record is loaded or created, the start is
 * marked, then endNode saves the record and either routes or returns "1".
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.List;

import org.bson.Document;

/**
 * <p>Title: ETLjson2xmlNode </p>
 * <p>Description: json转换xml节点解析类文件</p>
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.json2xmlNode",
        beanName = "json转xml节点", beanType = "Service",
        autowired = true, singleton = true, hotMode = true)
public class ETLjson2xmlNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                                   Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        // debugData defaults to "1", so logging is on unless turned off. rangeFlag defaults to
        // "0", which serializes the whole document.
        String debugData = DocumentUtil.getString(modelNodeDoc,"debugData","1");
        String fieldId = DocumentUtil.getString(modelNodeDoc,"fieldId");
        String rangeFlag = DocumentUtil.getString(modelNodeDoc,"rangeFlag","0");
        // The instance record for this transaction and node is reused when one exists. Otherwise a
        // new one is created.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        if(debugData.equals("1")) {
            ETLProcessDebugLogUtil.log(engine,"调试", "转换前数据:" + JsonUtil.doc2Json(indoc));
        }
        String xmlStr = "";
        // In range mode the rows are wrapped first. For example, rows [{id:1},{id:2}] become
        // {"data":[{id:1},{id:2}]}, which is then turned into JSON and then XML.
        if(rangeFlag.equals("1")) {
            List<Document> dataDocs = engine.getData(indoc);
            Document xmldoc = new Document();
            xmldoc.put("data", dataDocs);
            String jsonStr = JsonUtil.doc2Json(xmldoc);
            xmlStr = JsonUtil.json2xml(jsonStr);
        } else {
            // The whole indoc is serialized, so any top-level fields besides the rows also end up
            // in the XML.
            String jsonStr = JsonUtil.doc2Json(indoc);
            xmlStr = JsonUtil.json2xml(jsonStr);
        }
        // The XML string is built before the data is cleared, so clearing cannot remove the input.
        // fieldId is written as a path into the now-cleared document.
        engine.clearData(indoc);
        DocumentUtil.setPathValue(indoc,fieldId,xmlStr);
        if(debugData.equals("1")) {
            ETLProcessDebugLogUtil.log(engine,"调试", "转换后数据:" + JsonUtil.doc2Json(indoc));
        }
        // With returnResultFlag set, the document holding the XML is returned as JSON and no
        // routing is done.
        if(returnResultFlag) {
            endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, false);
            return indoc.toJson();
        } else {
            return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
        }
    }

    /**
     * The parent's endNode runs, then the instance record is saved. After that the call either
     * routes on or returns "1".
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                   ETLProcessNodeInstanceEntry insNode, Document indoc,Document params,
                   int assertFlag,boolean gotoNextNodeFlag)  throws  Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }



}
