/*
 * Converts an XML string held in the flowing data into a document and writes the result back, in
 * one of two ways. In the default mode the converted document replaces the whole payload of indoc.
 * In row mode each row is converted and replaced in place. startNode reads the node settings from
 * modelNodeDoc, loads or creates the instance record, marks the start, converts the data and then
 * calls endNode. endNode saves the instance record and then either routes to the next node or
 * returns "1".
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.XmlUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>Title: ETLXml2JsonNode </p>
 * <p>Description: XML转JSON节点处理类</p>
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.xml2jsonNode",
        beanName = "XML转JSON节点", beanType = "Service",
        autowired = true, singleton = true, hotMode = true)
public class ETLXml2JsonNode extends AbsETLBaseNodeDrive {

    /**
     * When returnResultFlag is true, endNode is told not to route, and the converted indoc is
     * returned as JSON. When it is false, the routing result from endNode is returned instead.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                                   Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        // debugData defaults to "1", so the before and after snapshots are logged unless the node
        // sets another value.
        String debugData = DocumentUtil.getString(modelNodeDoc,"debugData","1");
        //获取json路径
        String jsonPath = DocumentUtil.getString(modelNodeDoc,"jsonPath");
        //是否逐行转换数据
        String rowsFlag = DocumentUtil.getString(modelNodeDoc,"rowsFlag","0");
        //获取xmlroot路径
        String xmlPath = DocumentUtil.getString(modelNodeDoc,"xmlPath");;
        //复杂XML解析标志
        String complexFlag = DocumentUtil.getString(modelNodeDoc,"complexFlag");
        // The instance record is looked up by the engine's transaction id and this node's pNodeId.
        // A new empty entry is used when none exists yet.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        if(debugData.equals("1")) {
            ETLProcessDebugLogUtil.log(engine,"调试", "转换前数据:" + JsonUtil.doc2Json(indoc));
        }
        // Each row supplies its own XML text through jsonPath. The value read there is cast to
        // String.
        List<Document> dataDocs = engine.getData(indoc);
        for(Document dataDoc:dataDocs) {
            String xmlStr = (String) DocumentUtil.readPathValue(dataDoc, jsonPath);
            // A blank or missing XML value is logged as an error and the row is skipped, so one
            // bad row does not stop the loop.
            if (!StringUtils.isNotBlank(xmlStr)) {
                ETLProcessDebugLogUtil.log(engine,"错误", engine.getProcessId() + "=>" + nodeId + "读取XMl字符串为空!");
                continue;
            }
            String jsonStr = "";
            // "1" selects XmlUtil.XmlToJson. Any other value uses JsonUtil.xml2json, passing
            // xmlPath only when it is not blank.
            if (complexFlag.equals("1")) {
                jsonStr = XmlUtil.XmlToJson(xmlStr);
            } else {
                if(StringUtils.isBlank(xmlPath)) {
                    jsonStr = JsonUtil.xml2json(xmlStr);
                } else {
                    jsonStr = JsonUtil.xml2json(xmlStr,xmlPath);
                }
            }
            Document jsonDoc = JsonUtil.json2doc(jsonStr);
            // Unless rowsFlag is "1" (the default is "0"), the first row with non-blank XML
            // becomes the whole result. For example, with three rows where the first is blank, the
            // second row is converted and indoc's data is cleared and replaced by it. The break
            // means the third row is never read.
            if (!rowsFlag.equals("1")) {
                engine.clearData(indoc);
                indoc.putAll(jsonDoc);
                break;
            } else  {
                // In row mode the row object itself is emptied and refilled rather than replaced.
                // Any list holding that object therefore sees only the converted fields.
                dataDoc.clear();
                dataDoc.putAll(jsonDoc);
            }
        }
        if(debugData.equals("1")) {
            ETLProcessDebugLogUtil.log(engine,"调试", "转换后数据:" + JsonUtil.doc2Json(indoc));
        }
        if(returnResultFlag) {
            endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, false);
            return indoc.toJson();
        } else {
            return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
        }
    }

    /**
     * The parent's endNode runs first, then the instance record is saved. Routing happens only
     * after both steps.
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
