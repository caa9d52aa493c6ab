/*
 * Advances a set of configured variables each time the node runs within one transaction and puts
 * them into the incoming document. For each entry in the variableConfigs JSON array, the starting
 * text is the configured initValue, or on later runs the value saved in the node instance
 * metadata, with placeholders resolved against the parameter document. Type 101 values are longs
 * that grow by step after the first run, type 102 strings pass through unchanged, and any other
 * type is parsed as a date and shifted by step. The saved metadata links one run to the next, and
 * maxLoopCount turns the run count into an assertion result.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@SuppressWarnings("rawtypes")
@BeanConfig(appId = "etl", beanId = "etl.drive.variableNode", beanName = "自增量设置节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLSetVariableNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String variableConfigs = DocumentUtil.getString(modelNodeDoc,"variableConfigs");
        String assertAction = modelNodeDoc.getString("assertAction");
        // Number of earlier history entries for this node in the current transaction. It is 0 on
        // the first run, and it decides both whether step is applied and how maxLoopCount is
        // judged.
        int currentNodeRunNumber = engine.getProcessNodeHistoryDao().getCount(engine.getTransactionId(), nodeId);
        // Reusing the stored instance keeps the metadata written by earlier runs. A newly created
        // entry has none, so the configured initial values are used.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
             insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc,insNode, indoc);
        //参数文档，用于替换初始值中的变量
        Document goalVarDoc=getParamsVariantDoc(engine,indoc,true);
        List<Document> variableConfigDocs= JsonUtil.jsonArray2docs(variableConfigs);
        JSONObject jsonObj=new JSONObject();
        for(Document vardoc:variableConfigDocs) {
              String paramsId=vardoc.getString("paramsId");
              int step=DocumentUtil.getInteger(vardoc,"step");
              String initValue = vardoc.getString("initValue");
              // valueType must be a numeric string. It selects the branch below, and for dates it
              // is handed to DateTimeUtil.addDateTime together with step.
              int valueType =Integer.parseInt(vardoc.getString("valueType"));
              if(insNode.getNodeMetaData()!=null) {
                 //说明已经运行过了，直接获取上次保存的值
                 Object prveNodeInitValue=insNode.getNodeMetaData().get(paramsId);
                 if(prveNodeInitValue!=null) {
                     initValue = prveNodeInitValue.toString();
                     // The saved value replaces the configured one but still goes through
                     // placeholder replacement.
                     initValue=ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc,indoc,initValue,goalVarDoc);
                 }
              }
              // Only a value that is one whole placeholder is resolved here. A blank result is
              // only logged, and processing continues with it.
              if(initValue.startsWith("${") && initValue.endsWith("}")) {
                    String variableName=initValue;
                    initValue=ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc,indoc,initValue,goalVarDoc);
                    if(StringUtils.isBlank(initValue)) {
                       ETLProcessDebugLogUtil.log(engine, "调试", "未找到变量" + variableName);
                    }
              }
              if(valueType==101){
                Long newIncreValue=0L;
                // Worked example: initValue "10" with step 5 gives 10 on the first run. The second
                // run reads 10 from the metadata and stores 15, and the third stores 20.
                if(currentNodeRunNumber==0){
                    newIncreValue=Long.parseLong(initValue);
                } else {
                    newIncreValue=Long.parseLong(initValue)+step;
                }
                //存入nodemeta数据
                insNode.addNodeMetaData(paramsId, newIncreValue);
                JsonPathUtil.setJsonPath(jsonObj,paramsId,newIncreValue);
              } else if(valueType==102) {
                 //字符串，不处理
                 JsonPathUtil.setJsonPath(jsonObj,paramsId,initValue);
              } else {
                  Date nowDate= DateTimeUtil.string2Date(initValue);
                  nowDate=DateTimeUtil.addDateTime(nowDate,valueType,step);
                  String newValue=DateTimeUtil.formatDateTime(nowDate,"");
                  // The formatted date is cut to the length of the input text, so a 10-character
                  // input yields a 10-character output with the same leading format.
                  newValue=newValue.substring(0,initValue.length());
                  insNode.addNodeMetaData(paramsId, newValue);
                  JsonPathUtil.setJsonPath(jsonObj,paramsId,newValue);
              }
        }
        // Top-level keys of jsonObj overwrite same-named keys already in indoc.
        indoc.putAll(jsonObj);
        ETLProcessDebugLogUtil.log(engine, "调试", "第(" + (currentNodeRunNumber + 1) + ")次运行后,变量设置结果为:" + JsonUtil.doc2Json(indoc));
        int maxLoopCount = DocumentUtil.getInteger(modelNodeDoc,"maxLoopCount");
        if (maxLoopCount != 0) {
            // With maxLoopCount 3, runs with counts 0, 1 and 2 pass, and the fourth run (count 3)
            // fails the assertion.
            if (currentNodeRunNumber >= maxLoopCount) {
                //超过最大循环次数，断言失败
                engine.addNodeAssertResult(nodeId, "0");
                assertFlag = 0;
            } else {
                engine.addNodeAssertResult(nodeId, "1");
                assertFlag = 1;
            }
            // Only assertAction "1" stops the process here. Otherwise the failed flag travels on
            // to endNode and routing.
            if (assertFlag == 0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc,insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode,indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // Within this file startNode always passes true, so the "1" branch is not reached from
        // here.
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc,null, assertFlag);
        } else{
            return "1";
        }
    }

}
