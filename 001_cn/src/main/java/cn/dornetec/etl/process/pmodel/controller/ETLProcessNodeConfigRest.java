/*
 * Serves the REST endpoints under /rest/etl/process/node that store and read the configuration
 * document of each node in an ETL process. Every endpoint goes through the node DAO, keyed by
 * process id plus node id. Saving first checks that the process model exists and stamps its
 * application id, while reading falls back to a node template when nothing has been saved yet.
 * Copying requires both nodes to be saved and of the same pNodeType. The two column endpoints
 * parse the JSON array in a node's tableColumns field into joinable field configs or text/value
 * pick-list entries.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeTemplateDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessNodeConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLProcessNodeConfigRest", beanName = "通用节点属性服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/node")
public class ETLProcessNodeConfigRest {

    /**
     * Not assigned anywhere in this class; the bean is declared with autowired = true, and every
     * endpoint below uses it.
     */
    private IETLProcessNodeDao processNodeDao;


    @RestConfig(configName = "保存节点", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // processId and pNodeId from the bound request bean are the lookup keys for both the
        // process model and any existing node document.
        P_ETLProcessNodeConfig processNodeConfig = RequestUtil.getBean(P_ETLProcessNodeConfig.class);
        String processId = processNodeConfig.getProcessId();
        String nodeId = processNodeConfig.getpNodeId();
        // 获取模型id
        IETLProcessModelConfigDao processModelDao = BeanFactory.getBean(IETLProcessModelConfigDao.class);
        P_ETLProcessModelConfig processModelConfig = processModelDao.getByProcessId(processId);
        // A node can only be saved under a process that already has a model config; otherwise
        // nothing is written.
        if (processModelConfig == null) {
            return ViewUtil.getErrorView("流程不存在节点保存失败!");
        }
        Document newNodeDoc=RequestUtil.getContextDocument();
        // Copies the model's applicationId onto the request's context document so the stored node
        // carries it.
        newNodeDoc.put("applicationId",processModelConfig.getApplicationId());
        Document oldDoc = processNodeDao.getByNodeId(processId, nodeId);
        if (oldDoc == null) {
            processNodeDao.save(RequestUtil.getContextDocument());
        } else {
            // Merges instead of replacing: keys sent in the request overwrite stored ones, and
            // stored keys absent from the request are kept, so a partial form does not wipe
            // earlier settings.
            oldDoc.putAll(RequestUtil.getContextDocument());
            processNodeDao.save(oldDoc);
        }
        return ViewUtil.getSuccessView("Y");
    }

    @RestConfig(configName = "根据nodeId获取节点配置", method = "GET", url = "/props")
    @Params({@Param(id = "processId", name = "流程id", required = true),
            @Param(id = "nodeId", name = "唯一id", required = true),
            @Param(id = "templateId", name = "节点模板的Id", required = false)})
    public DocAndView getByProcessIdAndNodeId(String processId, String nodeId, String templateId) throws Exception {
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        // The template is only consulted when no saved document exists and a templateId was given;
        // a saved document always wins over the template.
        if (nodeDoc == null && StringUtils.isNotBlank(templateId)) { // 获取默认配置
            IETLProcessNodeTemplateDao dao = BeanFactory.getBean(IETLProcessNodeTemplateDao.class);
            nodeDoc = dao.getById(templateId);
            if (nodeDoc != null) {
                // The template copy is stamped with the requested node id but not persisted, so
                // the caller sees defaults until it calls save. If neither lookup finds anything,
                // the JSON view receives null.
                nodeDoc.put("pNodeId", nodeId);
            }
        }
        return ViewUtil.getJsonView(nodeDoc);
    }

    @RestConfig(configName = "删除节点", method = "POST", url = "/delete")
    @Params({@Param(id = "processId", name = "流程id", required = true),
            @Param(id = "nodeId", name = "节点nodeId多个用逗号分隔", required = true)})
    public DocAndView deleteById(String processId, String nodeId) throws Exception {
        // nodeId is passed to the DAO unchanged; per its parameter description it may hold several
        // comma-separated ids.
        processNodeDao.deleteByNodeId(processId, nodeId);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "拷贝节点属性", method = "POST", url = "/copy")
    @Params({@Param(id = "processId", name = "流程id", required = true),
            @Param(id = "sourceNodeId", name = "源节点sourceNodeId", required = true),
            @Param(id = "targetNodeId", name = "目标节点targetNodeId", required = true)})
    public DocAndView copyNodeAttr(String processId, String sourceNodeId, String targetNodeId) throws Exception {
        Document sourceDoc = processNodeDao.getByNodeId(processId, sourceNodeId);
        Document targetDoc = processNodeDao.getByNodeId(processId, targetNodeId);
        // Both documents are fetched before either check, and a missing source is reported ahead
        // of a missing target.
        if (sourceDoc == null) {
            return ViewUtil.getErrorView("源节点不存在!");
        }
        if (targetDoc == null) {
            return ViewUtil.getErrorView("请先保存一次目标节点再粘贴属性!");
        }
        // Type names are compared case-insensitively; a null pNodeType on the target simply fails
        // the match.
        if (!sourceDoc.getString("pNodeType").equalsIgnoreCase(targetDoc.getString("pNodeType"))) {
            return ViewUtil.getErrorView("只有相同类型的节点才能复制属性!");
        }
        // 复制属性
        for (String key : sourceDoc.keySet()) {
            // Identity keys are skipped so the target keeps its own id, node id and display name
            // while taking every other property. Keys found only on the target stay untouched.
            if (key.equalsIgnoreCase("pNodeId") || key.equalsIgnoreCase("pNodeName") || key.equalsIgnoreCase("id")) {
                continue;
            }
            targetDoc.put(key, sourceDoc.get(key));
        }
        processNodeDao.save(targetDoc);
        return ViewUtil.getSuccessView("节点属性成功复制" + sourceNodeId + "=>" + targetNodeId + "");
    }


    /**
     * 获取指定节点的字段配置(多个节点按字段去重)
     */
    @RestConfig(configName = "获取指定节点的字段配置值", method = "GET", url = "/columns/config")
    @Params({@Param(id = "processId", name = "流程processId", required = true),
            @Param(id = "nodeId", name = "节点的nodeId(多个用逗号分隔)", tip = "节点不能为空", required = true)})
    public DocAndView listNodeTableColumns(String processId, String nodeIds) throws Exception {

        List<String> fields = new ArrayList<String>();
        List<Document> returnConfigDocs = new ArrayList<Document>();
        // For example "n1,n2" is processed n1 then n2, and the first node without a saved document
        // aborts the whole request with an error.
        String[] nodeIdArray = nodeIds.split(",");
        for (String nodeId : nodeIdArray) {
            Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
            if (nodeDoc == null) {
                return ViewUtil.getErrorView("节点(" + nodeId + ")不存在!");
            }
            String tableColumns = DocumentUtil.getString(nodeDoc, "tableColumns");
            if (StringUtils.isNotBlank(tableColumns)) {
                List<Document> colConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
                for (Document docItem : colConfigDocs) {
                    // Deduplication ignores case: if n1 lists colId "name" and n2 lists "NAME",
                    // only n1's entry is returned, keeping first-seen order across nodes.
                    String colId = docItem.getString("colId").toUpperCase();
                    if(!fields.contains(colId)) {
                        fields.add(colId);
                        // Every returned column is flagged joinField = true; colId keeps its
                        // original case because only the key in fields is upper-cased.
                        docItem.put("joinField", true);
                        docItem.put("colId", docItem.getString("colId"));
                        returnConfigDocs.add(docItem);
                    }
                }
            }


        }
        return ViewUtil.getJsonView(returnConfigDocs);

    }


    /**
     * 获取节点的字段列表(选择用)
     */
    @RestConfig(configName = "获取指定节点中的字段列表(选择用)", method = "GET", url = "/columns/select")
    @Params({@Param(id = "processId", name = "流程processId", required = true),
            @Param(id = "nodeId", name = "节点nodeId", tip = "节点不能为空", required = true)})
    public DocAndView getNodeTableColumns(String processId, String nodeId) throws Exception {
        // A blank id or the literal text "undefined" yields an empty list rather than a lookup
        // error.
        if (StringUtils.isBlank(nodeId) || nodeId.equals("undefined")) {
            return ViewUtil.getJsonView("[]");
        }
        HashMap<String, Document> fieldDocsMap = new HashMap<String, Document>();
        Document nodeDoc = processNodeDao.getByNodeId(processId, nodeId);
        if (nodeDoc == null) {
            return ViewUtil.getErrorView("节点(" + nodeId + ")不存在!");
        }
        String tableColumns = DocumentUtil.getString(nodeDoc, "tableColumns");
        if (StringUtils.isNotBlank(tableColumns)) {
            List<Document> nodeColumnConfigs = JsonUtil.jsonArray2docs(tableColumns);
            for (Document nodeColumnConfigDocItem : nodeColumnConfigs) {
                Document fieldDoc = new Document();
                String colName = nodeColumnConfigDocItem.getString("colName");
                String colId = nodeColumnConfigDocItem.getString("colId");
                // Builds the display text: colId "AGE" with colName "年龄" becomes "AGE(年龄)"; when
                // both are equal the name is left as is.
                if (colName != null && !colName.equals(colId)) {
                    colName = colId + "(" + colName + ")";
                }
                if (StringUtils.isNotBlank(colId)) {
                    // A missing or blank name falls back to the id, so the text is never empty;
                    // entries with a blank colId are dropped.
                    if (StringUtils.isBlank(colName)) {
                        colName = colId;
                    }
                    fieldDoc.put("text", colName);
                    fieldDoc.put("value", colId);
                    // Keyed by exact colId, so a repeated id keeps its last config. HashMap
                    // iteration below does not preserve the tableColumns order.
                    fieldDocsMap.put(colId, fieldDoc);
                }

            }
        }
        List<Document> returnDocs = new ArrayList<Document>();
        for (String key : fieldDocsMap.keySet()) {
            returnDocs.add(fieldDocsMap.get(key));
        }
        return ViewUtil.getJsonView(returnDocs);

    }


}
