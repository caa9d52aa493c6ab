/*
 * Backs the JSON-path mapping of API-converter nodes: one endpoint lists the JSON paths offered by
 * neighbouring nodes, the other previews a mapping applied to sample data. Neighbours come from
 * ETLProcessNodeService, which fills the list passed in, and JsonPathUtil extracts the paths from
 * their nodeOutParams or nodeInParams text. The preview reads each rule's sourceField from the
 * sample JSON, converts it according to fieldType in getTransformSourceValue, writes it at
 * targetField in a fastjson JSONObject and returns the result as a Document. Any exception thrown
 * while building that result is logged and returned as an error view.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLProcessNodeJsonPathRest", beanName = "API转换器节点中的JSON Path转换服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/node")
public class ETLProcessNodeJsonPathRest {


    /**
     * 获取当前节点前后节点的JSON路径
     */
    @RestConfig(configName = "获取当前节点的前后节点的JSON路径", method = "GET", url = "/params/jsonpath/parser")
    @Params({@Param(id = "processId", name = "流程id", required = false),
            @Param(id = "nodeId", name = "节点nodeId", required = false)})
    public DocAndView getNearbyNodeInfo(String processId, String nodeId) throws Exception {
        List<String> prvNodeJsonPath = new ArrayList<>();
        // 前置节点
        List<Document> prvNodeDocs = new ArrayList<Document>();
        // Collects preceding nodes with the source role into prvNodeDocs, whose nodeOutParams
        // samples supply the paths offered as inputs.
        ETLProcessNodeService.listPrvNodeByNodeRole(processId, ETLConstantUtil.NODEROLE_SOURCE, nodeId, prvNodeDocs);
        for (Document nodeDoc : prvNodeDocs) {
            String nodeOutParams = nodeDoc.getString("nodeOutParams");
            if (nodeOutParams != null) {
                // Assignment rather than addAll: the paths come from the last preceding node that
                // has nodeOutParams, and nodes without it leave the list as it was.
                prvNodeJsonPath = JsonPathUtil.getJsonPath(nodeOutParams);
            }
        }
        List<Document> inParamsDocs = new ArrayList<>();
        for (String path : prvNodeJsonPath) {
            Document itemdoc = new Document();
            itemdoc.put("text", path);
            itemdoc.put("value", path);
            inParamsDocs.add(itemdoc);
        }

        List<String> nextNodeJsonPath = new ArrayList<>();
        // 后置节点
        List<Document> nextNodeDocs = new ArrayList<Document>();
        // Following nodes are limited to the apiNode, webService and dubbo types; paths from all
        // of them are appended, so duplicates can appear.
        ETLProcessNodeService.listNextNodeByNodeRole(processId, "apiNode,webService,dubbo", nodeId, nextNodeDocs);
        for (Document nodeDoc : nextNodeDocs) {
            String nodeInParams = nodeDoc.getString("nodeInParams");
            nextNodeJsonPath.addAll(JsonPathUtil.getJsonPath(nodeInParams));
        }
        List<Document> outParamsDocs = new ArrayList<>();
        for (String path : nextNodeJsonPath) {
            Document itemdoc = new Document();
            itemdoc.put("text", path);
            itemdoc.put("value", path);
            outParamsDocs.add(itemdoc);
        }

        // inParams holds paths readable from upstream output and outParams holds paths expected by
        // downstream input, each as a text/value pair for a selector.
        Document returnDoc = new Document();
        returnDoc.put("inParams",inParamsDocs);
        returnDoc.put("outParams",outParamsDocs);
        return ViewUtil.getJsonView(returnDoc);

    }

    @RestConfig(configName = "JSON Path转换结果预览", method = "POST", url = "/datamapnode/jsonpath/preview")
    @Params({@Param(id = "processId", name = "流程id", required = false),
            @Param(id = "nodeId", name = "节点nodeId", required = false),
            @Param(id = "dataMapConfig", name = "转换配置规则", required = true)})
    public DocAndView jsonPath(String processId, String nodeId, String dataMapConfig) throws Exception {
        // 获取前置节点的输出
        List<Document> prvNodeDocs = new ArrayList<Document>();
        ETLProcessNodeService.listPrvNodeDocs(processId, "apiNode,webService,dubbo", nodeId, prvNodeDocs);
        // Placeholder sample used when no predecessor has output; its only field is msg, so most
        // source paths will resolve to null and map to empty strings.
        String inParamsJsonStr = "{msg:\"未找到前继节点的示例输出数据,可以保存一次流程后再打开本节点.\"}";
        for (Document nodeDoc : prvNodeDocs) {
            String outParams = DocumentUtil.getString(nodeDoc, "nodeOutParams").trim();
            if (StringUtils.isNotBlank(outParams)) {
                // When several predecessors have output, the last non-blank one becomes the sample
                // input.
                inParamsJsonStr = outParams;
            }
        }
        List<Document> dataMapConfigDocs = JsonUtil.jsonArray2docs(dataMapConfig);
        Document returnDoc = new Document();
        try {
            // Exceptions from the mapping, such as a NumberFormatException from an int rule
            // applied to "abc", turn into an error view carrying the exception message.
            returnDoc.put("targetJson", getTargetJsonObject(dataMapConfigDocs, inParamsJsonStr));
        } catch (Exception e) {
            ExceptionUtil.log(e);
            return ViewUtil.getErrorView(e.getMessage());
        }
        return ViewUtil.getJsonView(returnDoc);


    }

    /**
     * 获取json转换结果
     */
    private Document getTargetJsonObject(List<Document> dataMapConfigDocs, String inParamsJsonStr) throws Exception {

        JSONObject jsonObject = new JSONObject();

        for (Document mapDoc : dataMapConfigDocs) {
            String sourceFieldPath = mapDoc.getString("sourceField");
            String targetFieldPath = mapDoc.getString("targetField");
            String targetFieldType = mapDoc.getString("fieldType");
            // Rules without a targetField are skipped entirely; sourceField is not even read for
            // them.
            if (StringUtils.isNotBlank(targetFieldPath)) {
                Object objectValue = JsonPathUtil.readJsonPath(inParamsJsonStr, sourceFieldPath);
                // A path that resolves to nothing becomes "" and bypasses type conversion, so a
                // "boolean" rule yields "" here rather than false.
                if (objectValue == null) {
                    objectValue = "";
                } else {
                    objectValue = getTransformSourceValue(objectValue, targetFieldType);
                }
                // Each rule writes into the same JSONObject; a later rule targeting the same path
                // replaces the earlier value.
                JsonPathUtil.setJsonPath(jsonObject, targetFieldPath, objectValue);
            }
        }
        Document targetDoc = new Document();
        String targetJsonStr = jsonObject.toJSONString();
        // Round-trips through a JSON string to turn the fastjson object into a BSON Document for
        // the view.
        targetDoc = JsonUtil.json2doc(targetJsonStr);
        return targetDoc;
    }

    /**
     * 获取转换后的值
     */
    private Object getTransformSourceValue(Object sourceValue, String targetFieldType) {
        // A blank or unrecognised type returns the value unchanged. Numeric types parse the
        // value's toString and throw on text that is not a number.
        if (StringUtils.isNotBlank(targetFieldType)) {
            if (targetFieldType.equalsIgnoreCase("string")) {
                sourceValue = sourceValue.toString();
            } else if (targetFieldType.equalsIgnoreCase("int")) {
                sourceValue = Integer.parseInt(sourceValue.toString());
            } else if (targetFieldType.equalsIgnoreCase("long")) {
                sourceValue = Long.parseLong(sourceValue.toString());
            } else if (targetFieldType.equalsIgnoreCase("double")) {
                sourceValue = Double.parseDouble(sourceValue.toString());
            } else if (targetFieldType.equalsIgnoreCase("boolean")) {
                // Only "true" (in any case) or "1" produce true; any other text, including "yes"
                // or "2", gives false.
                if (sourceValue.toString().equalsIgnoreCase("true") || sourceValue.toString().equalsIgnoreCase("1")) {
                    sourceValue = true;
                } else {
                    sourceValue = false;
                }
            }else if(targetFieldType.startsWith("substring(")){
                String lenStr= StringUtils.substringBetween(targetFieldType,"(",")");
                if(StringUtils.isNotBlank(lenStr)){
                    int start=Integer.parseInt(StringUtils.substringBefore(lenStr,","));
                    int end=Integer.parseInt(StringUtils.substringAfter(lenStr,","));
                    sourceValue=StringUtils.substring(sourceValue.toString(),start,end);
                }

            } else if(targetFieldType.startsWith("substringBefore")){
                // "substringBefore(-)" on "2023-01" keeps the text before the first "-"; a blank
                // key leaves the value unchanged.
                String keyStr=StringUtils.substringBetween(targetFieldType,"(",")");
                if(StringUtils.isNotBlank(keyStr)){
                    sourceValue=StringUtils.substringBefore(sourceValue.toString(),keyStr);
                }
            } else if(targetFieldType.startsWith("substringAfter")){
                String keyStr=StringUtils.substringBetween(targetFieldType,"(",")");
                if(StringUtils.isNotBlank(keyStr)){
                    sourceValue=StringUtils.substringAfter(sourceValue.toString(),keyStr);
                }
            } else if(targetFieldType.startsWith("between")){
                // "between([,])" on "a[b]c" yields "b"; StringUtils returns null when either
                // delimiter is absent.
                String lenStr= StringUtils.substringBetween(targetFieldType,"(",")");
                if(StringUtils.isNotBlank(lenStr)){
                    String start=StringUtils.substringBefore(lenStr,",") ;
                    String end=StringUtils.substringAfter(lenStr,",");
                    sourceValue=StringUtils.substringBetween(sourceValue.toString(),start,end);
                }
            }

        }
        return sourceValue;
    }


}
