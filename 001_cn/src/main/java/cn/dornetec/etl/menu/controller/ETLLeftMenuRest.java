/*
 * Serves the ETL left navigation as JSON holding five category trees: process, service, rule, file
 * and metadata. Each tree is read from its own category id, built from the request's
 * applicationId. Each builder lists the children of a node, turns each child into a Document and
 * recurses into children that are not leaves. The whole of each tree is therefore loaded
 * depth-first from "root" in one request. The five builders differ only in the category suffix,
 * the nodeId prefix and props value, and whether isLeaf is emitted.
 */
package cn.dornetec.etl.menu.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLLeftMenuRest",
        beanName="ETL左则菜单API服务", beanType="Controller",
        autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/menu")
public class ETLLeftMenuRest {

   /**
    * Every builder uses this for both child listing and leaf checks. Nothing in this class assigns
    * it, so it must be set from outside before a request arrives.
    */
   private IAppServiceCategoryDao categoryDao;

    @RestConfig(configName = "ETL平台左则菜单", url="/leftnav", method = "GET")
    public DocAndView listTreeJsonForLeftMenu() throws Exception {
        // If this is null, string concatenation yields category ids such as
        // "null.processCategory".
        String applicationId = RequestUtil.getString("applicationId");
        Document returnDoc = new Document();
        // The output keys are what the client reads. Note that "ServiceCategory" holds the tree
        // built by getApiCategory.
        returnDoc.put("ProcessCategory", this.getProcessCategory(applicationId,"root"));
        returnDoc.put("ServiceCategory", this.getApiCategory(applicationId, "root"));
        returnDoc.put("RuleCategory", this.getRuleCategory(applicationId,"root"));
        returnDoc.put("FileCategory", this.getFileCategory(applicationId,"root"));
        returnDoc.put("MetaDataCategory", this.getMetalCategory(applicationId,"root"));

        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * Returns one Document per child of nodeId and nests that child's own subtree under
     * "children".
     */
    private List<Document> getProcessCategory(String applicationId, String nodeId) throws Exception {
        String categoryId = applicationId + ".processCategory";
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            // The nodeId joins the prefix, the node id and the node text with "#", so a node "n1"
            // named "Reports" becomes "process#n1#Reports".
            doc.put("nodeId","process#" + nodeItemId + "#" + nodeName);
            // Only the process tree carries isLeaf. The other four trees omit the key and mark
            // leaves only by having no children.
            doc.put("isLeaf", isLeaf);
            doc.put("id", objItem.getId());
            doc.put("props", "process");
            // Always 0 here, because no count is computed.
            doc.put("count",0);

            // Each child that is not a leaf costs another listSubNodesByNodeId call, plus one
            // isLeafNode call per child, so the number of queries grows with the size of the tree.
            if (isLeaf == false) {
                doc.put("children", this.getProcessCategory(applicationId,nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }
    private List<Document> getApiCategory(String applicationId, String nodeId) throws Exception {
        // The suffix is used verbatim as the category id, and its casing differs between trees:
        // "ServiceCategory" here, "processCategory" above.
        String categoryId = applicationId + ".ServiceCategory";
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();

            doc.put("label", nodeName);
            // The category is ServiceCategory, yet both the prefix and props are "api".
            doc.put("nodeId","api#" + nodeItemId + "#" + nodeName);
            doc.put("id", objItem.getId());
            doc.put("props", "api");
            doc.put("count",0);
            if (isLeaf == false) {
                doc.put("children", this.getApiCategory(applicationId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    /**
     * Builds the tree returned under MetaDataCategory, with "metadata" as both the nodeId prefix
     * and props.
     */
    private List<Document> getMetalCategory(String applicationId, String nodeId) throws Exception {
        String categoryId = applicationId + ".metadataCategory";
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("nodeId","metadata#" + nodeItemId + "#" + nodeName);
            doc.put("id", objItem.getId());
            doc.put("props", "metadata");
            doc.put("count",0);
            if (isLeaf == false) {
                doc.put("children", this.getMetalCategory(applicationId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    /**
     * Has the same shape as the other builders, for the ruleCategory tree, with nodes tagged
     * "rule".
     */
    private List<Document> getRuleCategory(String applicationId, String nodeId) throws Exception {
        String categoryId = applicationId + ".ruleCategory";
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("nodeId","rule#" + nodeItemId + "#" + nodeName);
            doc.put("id", objItem.getId());
            doc.put("props", "rule");
            doc.put("count",0);
            if (isLeaf == false) {
                doc.put("children", this.getRuleCategory(applicationId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    private List<Document> getFileCategory(String applicationId, String nodeId) throws Exception {
        // The suffix is capitalized, like the service tree. Nodes are tagged "fileMgr", so a node
        // "f1" named "Docs" gets nodeId "fileMgr#f1#Docs".
        String categoryId = applicationId + ".FileCategory";
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("nodeId","fileMgr#" + nodeItemId + "#" + nodeName);
            doc.put("id", objItem.getId());
            doc.put("props", "fileMgr");
            doc.put("count",0);
            if (isLeaf == false) {
                doc.put("children", this.getFileCategory(applicationId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

}
