/*
 * Serves selection lists for the ETL designer. selectNode returns the nodes of one process as
 * nodeId/nodeName pairs ending with a blank choice, leaving out router edges and optionally
 * filtering by node type. selectProcess builds a category tree from the application's process
 * category set. It recurses into non-leaf categories and lists the process configs under leaf
 * ones.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLProcessSelectRest", beanName = "流程选择服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process")
public class ETLProcessSelectRest {

    /**
     * Category tree lookups for selectProcess: the subnodes of a node and whether a node is a
     * leaf.
     */
    private IAppServiceCategoryDao categoryDao;
    private IETLProcessModelConfigDao processModelConfigDao;
    private IETLProcessNodeDao processNodeDao;

    @RestConfig(configName = "流程节点选择(不含路由线)", method = "GET", url = "/node/select")
    @Params({
            @Param(id = "processId", name = "流程processId", required = true),
            @Param(id = "nodeType", name = "节点类型")
    })
    public DocAndView selectNode(String processId, String nodeType) throws Exception {
        List<Document> nodeDocs = processNodeDao.listByProcessId(processId);
        List<Document> returnDocs = new ArrayList<>();

        for (Document nodeDoc : nodeDocs) {
            String nodeTypeItem = nodeDoc.getString("pNodeType");
            // Router entries describe connecting lines rather than selectable nodes, so they are
            // skipped before any type filter.
            if (nodeTypeItem.equals("router")) {//链接线合并不选定义。
                continue;
            }
            // A blank or "*" nodeType means no filter; otherwise types compare case-insensitively,
            // so "DataNode" matches "dataNode".
            if (!StringUtils.isBlank(nodeType) && !nodeType.equals("*") && !nodeTypeItem.equalsIgnoreCase(nodeType)) {
                continue;
            }

            Document docItem = new Document();

            String nodeName = nodeDoc.getString("pNodeName");
            String nodeId = nodeDoc.getString("pNodeId");
            // The label is "name(id)", for example "Load(n3)", or the bare id when the node has no
            // name.
            if (StringUtils.isBlank(nodeName)) {
                nodeName = nodeId;
            } else {
                nodeName = nodeName + "(" + nodeId + ")";
            }

            docItem.put("nodeId", nodeId);
            docItem.put("nodeName", nodeName);
            returnDocs.add(docItem);
        }

        // An empty entry is appended last so the list always offers a blank choice, even when the
        // process has no selectable nodes.
        Document defaultDoc = new Document();
        defaultDoc.put("nodeId", "");
        defaultDoc.put("nodeName", "");
        returnDocs.add(defaultDoc);
        return ViewUtil.getJsonView(returnDocs);
    }

    @RestConfig(configName = "流程选择", method = "GET", url = "/select")
    @Params({@Param(id = "nodeId", name = "节点Id", required = false, defaultValue = "root"),
            @Param(id = "applicationId", name = "应用Id", required = true)})
    public List<Document> selectProcess(String nodeId, String applicationId) throws Exception {
        // All categories of an application live under one category set whose id is the application
        // id plus ".processCategory".
        String categoryId = applicationId + ".processCategory";
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);

        // A fixed "all" category is appended to the subnodes returned at every level of the tree,
        // including each recursive call.
        AppServiceCategoryEntry categoryEntry = new AppServiceCategoryEntry();
        categoryEntry.setNodeText("缺省分类");
        categoryEntry.setNodeId("all");
        categoryEntry.setNodeId("all");

        objList.add(categoryEntry);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            // The tree node id packs type, category id and label as "process#<id>#<name>", for
            // example "process#c1#Sales".
            doc.put("nodeId", "process#" + nodeItemId + "#" + nodeName);
            doc.put("isLeaf", isLeaf);
            doc.put("id", objItem.getId());
            doc.put("props", "process");
            doc.put("count", 0);
            // The isLeafNode result is sent as isLeaf. When it is false the method recurses.
            // When it is true the category's processes are listed and isLeaf is then sent as
            // false.
            if (!isLeaf) {
                // Recursion passes this category's id as the parent node, so the depth of the
                // result follows the category tree.
                doc.put("children", selectProcess(nodeItemId, applicationId));
            } else {
                // Leaf categories get their process configs as children; title and value carry
                // configName and processId for the picker, and processModel is removed from each
                // entry before the list is returned.
                List<P_ETLProcessModelConfig> metaDataConfigs = processModelConfigDao.listByCategoryId(applicationId, objItem.getNodeId());

                List<Document> docs = DocumentUtil.beans2Docs(metaDataConfigs);
                Iterator<Document> it = docs.iterator();
                while (it.hasNext()) {
                    Document docItem = it.next();
                    docItem.put("title", docItem.getString("configName"));
                    docItem.put("value", docItem.getString("processId"));
                    docItem.remove("processModel");
                }
                doc.put("children", docs);
                doc.put("isLeaf", false);
            }
            docColl.add(doc);
        }
        return docColl;
    }

}
