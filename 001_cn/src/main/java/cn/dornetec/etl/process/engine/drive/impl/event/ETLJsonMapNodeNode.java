/*
 * Reshapes a node's incoming document in two optional stages and then finishes the node. First,
 * when the model's "params" holds a non-empty JSON array of mapping rules, each rule reads a value
 * at "sourceField", converts it according to "targetFieldType" and writes it at "targetField".
 * Depending on "rowMapFlag", the rules apply to the whole document or to each data row. Second,
 * non-blank "mapCode" is run through DynamicCodeUtil with the engine, node model, node id and
 * document. endNode saves the instance node and then either routes onward or returns "1".
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.jsonMapNode", beanName = "JSON转换器节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLJsonMapNodeNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        // The default is "1", so the document is logged before and after conversion unless the
        // node sets another value.
        String debugData = DocumentUtil.getString(modelNodeDoc, "debugData", "1");

        String mapCode = DocumentUtil.getString(modelNodeDoc, "mapCode");
        //初始化节点信息
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        // When this transaction has no instance record for the node yet, a fresh entry is used so
        // that status setting and saving have an object to work on.
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        if (debugData.equals("1")) {
            ETLProcessDebugLogUtil.log(engine, "调试", "转换前数据:" + indoc.toJson());
        }
        //1、执行jsonPathMap转换
        String dataMapParamsJsonStr = modelNodeDoc.getString("params");
        // The explicit "[]" check leaves indoc untouched for an empty rule list. In whole-document
        // mode an empty list would otherwise replace indoc with an empty document.
        if (StringUtils.isNotBlank(dataMapParamsJsonStr) && !dataMapParamsJsonStr.equals("[]")) {
            List<Document> dataMapConfigDocs = JsonUtil.jsonArray2docs(dataMapParamsJsonStr);
            // In whole-document mode the result is a new document holding only the mapped fields,
            // which is why indoc is reassigned.
            indoc = executeJsonPathMap(engine, modelNodeDoc, indoc, dataMapConfigDocs);
        }
        //2、执行代码转换
        if (StringUtils.isNotBlank(mapCode.trim())) {
            String engineId = engine.getProcessId() + "_" + nodeId;
            // The return value is ignored, so the code can only change the result by modifying
            // indoc in place.
            DynamicCodeUtil.invoke(engineId, mapCode, "converter", new Object[]{engine, modelNodeDoc, nodeId, indoc});
        }
        if (debugData.equals("1")) {
            ETLProcessDebugLogUtil.log(engine, "调试", "转换后数据:" + indoc.toJson());
        }
        //返回处理后的结果，不进行后继流转
        if (returnResultFlag) {
            this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, false);
            return indoc.toJson();
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    private Document executeJsonPathMap(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, List<Document> dataMapConfigDocs) throws Exception {
        // rowMapFlag defaults to "0", which maps the whole document. copyRowData defaults to "1",
        // which starts each target row as a copy of its source row.
        String rowMapFlag = DocumentUtil.getString(modelNodeDoc, "rowMapFlag", "0");
        String copyData = DocumentUtil.getString(modelNodeDoc, "copyRowData", "1");
        if (rowMapFlag.equals("0")) {
            //整体转换
            //1、将传入Document转换为Json字符串
            String jsonStr = DocumentUtil.doc2Json(indoc);
            //2、创建新Json对象，处理转换
            JSONObject jsonObject = new JSONObject();
            // Every rule reads from the same serialized snapshot jsonStr and writes into
            // jsonObject, so one rule's output never feeds a later rule's input.
            for (Document mapDoc : dataMapConfigDocs) {
                String sourceField = mapDoc.getString("sourceField");
                String targetField = mapDoc.getString("targetField");
                String targetFieldType = mapDoc.getString("targetFieldType");
                //3、JsonPath取出源数据
                Object sourceValue = JsonPathUtil.readJsonPath(jsonStr, sourceField);
                //4、转换数据
                sourceValue = getTransformSourceValue(sourceValue, targetFieldType);
                //5、将数据设置到新对象
                JsonPathUtil.setJsonPath(jsonObject, targetField, sourceValue);
            }
            //6、返回Document对象
            Document targetDoc = new Document();
            String targetJsonStr = jsonObject.toJSONString();
            // The built object is turned into a Document by a round trip through JSON text.
            targetDoc = JsonUtil.json2doc(targetJsonStr);
            return targetDoc;
        } else {
            //单条数据转换
            List<Document> newDataDocs = new ArrayList<>();
            List<Document> dataDocs = engine.getData(indoc);
            for (Document dataDoc : dataDocs) {
                Document targetDoc = new Document();
                // Example: row {a:1,b:2} with the rule a→c becomes {a:1,b:2,c:1} when copying, or
                // just {c:1} when copyRowData is not "1".
                if (copyData.equals("1")) {
                    targetDoc.putAll(dataDoc);
                }
                for (Document mapDoc : dataMapConfigDocs) {
                    String sourceField = mapDoc.getString("sourceField");
                    String targetField = mapDoc.getString("targetField");
                    String targetFieldType = mapDoc.getString("targetFieldType");
                    // Values are read from the original row, not from targetDoc, so rules do not
                    // see each other's writes.
                    Object sourceValue = DocumentUtil.readPathValue(dataDoc, sourceField);
                    //转换数据
                    sourceValue = getTransformSourceValue(sourceValue, targetFieldType);
                    DocumentUtil.setPathValue(targetDoc, targetField, sourceValue);
                }
                newDataDocs.add(targetDoc);
            }
            // Only the rows under DATAKEY are replaced; the other keys of indoc stay as they were.
            indoc.put(ETLConstantUtil.DATAKEY, newDataDocs);
            return indoc;
        }
    }

    /**
     * A null value or a blank type returns the value unchanged, and so does an unrecognised type
     * name. A failed numeric parse throws NumberFormatException out through startNode.
     */
    private Object getTransformSourceValue(Object sourceValue, String targetFieldType) {
        if (sourceValue != null && StringUtils.isNotBlank(targetFieldType)) {
            if (targetFieldType.equalsIgnoreCase("string")) {
                sourceValue = sourceValue.toString();
            } else if (targetFieldType.equalsIgnoreCase("int")) {
                sourceValue = Integer.parseInt(sourceValue.toString());
            } else if (targetFieldType.equalsIgnoreCase("long")) {
                sourceValue = Long.parseLong(sourceValue.toString());
            } else if (targetFieldType.equalsIgnoreCase("double")) {
                sourceValue = Double.parseDouble(sourceValue.toString());
            } else if (targetFieldType.equalsIgnoreCase("boolean")) {
                // Only "true" (in any case) or "1" gives true. Any other text, such as "yes" or
                // "0", gives false.
                if (sourceValue.toString().equalsIgnoreCase("true") || sourceValue.toString().equalsIgnoreCase("1")) {
                    sourceValue = true;
                } else {
                    sourceValue = false;
                }
            } else if (targetFieldType.startsWith("substring(")) {
                // For "substring(2,5)" on "abcdefg", lenStr is "2,5", start is 2 and end is 5,
                // giving "cde". StringUtils.substring clamps indices that fall out of range.
                String lenStr = StringUtils.substringBetween(targetFieldType, "(", ")");
                if (StringUtils.isNotBlank(lenStr)) {
                    int start = Integer.parseInt(StringUtils.substringBefore(lenStr, ","));
                    int end = Integer.parseInt(StringUtils.substringAfter(lenStr, ","));
                    sourceValue = StringUtils.substring(sourceValue.toString(), start, end);
                }
            } else if (targetFieldType.startsWith("substringBefore")) {
                String keyStr = StringUtils.substringBetween(targetFieldType, "(", ")");
                if (StringUtils.isNotBlank(keyStr)) {
                    // For "substringBefore(-)" on "ab-cd", keyStr is "-" and the result is "ab".
                    sourceValue = StringUtils.substringBefore(sourceValue.toString(), keyStr);
                }
            } else if (targetFieldType.startsWith("substringAfter")) {
                String keyStr = StringUtils.substringBetween(targetFieldType, "(", ")");
                if (StringUtils.isNotBlank(keyStr)) {
                    sourceValue = StringUtils.substringAfter(sourceValue.toString(), keyStr);
                }
            } else if (targetFieldType.startsWith("between")) {
                String lenStr = StringUtils.substringBetween(targetFieldType, "(", ")");
                if (StringUtils.isNotBlank(lenStr)) {
                    String start = StringUtils.substringBefore(lenStr, ",");
                    String end = StringUtils.substringAfter(lenStr, ",");
                    // For "between(<,>)" on "x<y>z" the result is "y".
                    // StringUtils.substringBetween returns null when either delimiter is missing.
                    sourceValue = StringUtils.substringBetween(sourceValue.toString(), start, end);
                }
            }
        }

        return sourceValue;
    }

    /**
     * 流程节点结束
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        // The base step runs first, then the instance node is saved before any routing happens.
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }
}
