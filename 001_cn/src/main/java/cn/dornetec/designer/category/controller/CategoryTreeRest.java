/*
 * REST endpoints over a category tree whose nodes are stored through the DAO, each node holding
 * categoryId, nodeId, parentNodeId, nodeText and sort, with top-level nodes pointing at
 * parentNodeId "root". The tree endpoints build a synthetic root document in getRootDoc and attach
 * children built by recursion, issuing one isLeafNode query per node and one child-listing query
 * per non-leaf node. getChildrenNodeJson yields slim label/text/value/key nodes for selects and
 * navigation, while listAllChildrenNodeDoc returns the full stored documents, optionally narrowed
 * to one creator. Deletion removes only nodes that have no children, and validation checks that a
 * nodeId is unique within a category.
 */
package cn.dornetec.designer.category.controller;

import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "CategoryTreeRest",beanName = "通用分类树管理",beanType = "Controller",autowired = true, singleton = true, hotMode = true)
@RestConfig(url="/rest/core/category/node")
public class CategoryTreeRest  {
    /**
     * Every endpoint and helper reads and writes nodes through this DAO.
     */
    private ICategoryTreeDao dao;

    @RestConfig(configName = "同步获取节点的TreeJSON,导航或下拉列表用",method = "GET",url="/syncGetSelectControlJson")
    @Params({
        @Param(id="categoryId", name="分类的ID", required = true),
        @Param(id="rootName", name="根节点的名称", required = true)
    })
    public DocAndView getAsynNodeJsonForTreeSelect(String categoryId, String rootName) throws Exception{
        // The response is a one-element JSON array whose only entry is the root, carrying the
        // whole nested tree under its children.
        String jsonStr = getAsynNodesJsonForNavTreeSelect(categoryId,rootName);
        return ViewUtil.getJsonView(jsonStr);
    }


    @RestConfig(configName = "同步获取分类下所有节点TreeGrid管理用",method = "GET",url="/syncListAllNodeTreeJson")
    @Params({
            @Param(id="categoryId", name="分类的ID", required = true),
            @Param(id="rootName", name="根节点的名称", required = true),
            @Param(id="creatorOnly", name="1表示仅显示自已的分类,其他表示所有", required = false),
    })
    public DocAndView listSyncAllNodeTreeJson(String categoryId, String rootName, String creatorOnly) throws Exception {
        String userId = "";
        // A userId is set only when creatorOnly is exactly "1" and the caller is not a system
        // super admin, so super admins always see every node. In all other cases an empty userId
        // is passed, and the DAO decides what an empty creator filter means.
        if("1".equals(creatorOnly) && (!AppContext.getUserContext().isSystemSuperAdmin())){
            userId = AppContext.getUserId();
        }
        String jsonStr = listAllNodesJsonForTreeGrid(categoryId,rootName,userId);
        return ViewUtil.getJsonView(jsonStr);
    }




    @RestConfig(configName = "获取所有节点的JSON数组,不分层次结构 ", method = "GET", url = "/listAllNodes")
    @Params({
            @Param(id="categoryId", name="分类的ID", required = true),
            @Param(id="creatorOnly", name="1表示仅显示自已的分类,其他表示所有", required = false),
    })
    public DocAndView listAllNodeJson(String categoryId, String creatorOnly) throws Exception {
        String userId = "";
        // Unlike the tree-grid endpoint, this one has no super-admin exemption, so creatorOnly "1"
        // narrows even a super admin's result to their own nodes.
        if("1".equals(creatorOnly)){
            userId = AppContext.getUserId();
        }
        List<Document> docs = dao.listAllNodes(categoryId,userId);
        return ViewUtil.getJsonView(docs);
    }


    @RestConfig(configName = "分页列出分类下的所有节点", method = "GET", url = "/listByPage")
    @Params(@Param(id="categoryId", name="分类的ID", required = true))
    public DocAndView listByPage(String categoryId) throws Exception {
        DocAndView docAndView = ViewUtil.getJsonView(dao.listByPage(categoryId));

        return docAndView;
    }


    @RestConfig(configName = "删除节点服务", method = "POST", url = "/delete")
    @Params(@Param(id="ids", name="节点的唯一id多个用逗号分隔", required = true))
    public DocAndView deleteById(String ids) throws Exception {
        // Each node is deleted only if it has no children. msg is overwritten on every failure, so
        // only the last failing node is named, and once any failure occurs the count message is
        // not built. For example, with ids for A, B and C where B has children, A and C are
        // deleted and the reply names only B. The reply is a success view either way.
        List<Document> docs =  dao.listByIds(ids);
        int i = 0;
        String msg = "";
        for(Document doc : docs){
            String categoryId = doc.getString("categoryId");
            String nodeItemId = doc.getString("nodeId");
            boolean isLeaf = dao.isLeafNode(categoryId, nodeItemId);
            if(!isLeaf){
                msg = doc.getString("nodeText") + "还有子节点删除失败!";
                continue;
            }else{
                i++;
                dao.deleteByNodeId(categoryId, nodeItemId);
            }
        }
        if(StringUtils.isBlank(msg)){
            msg = "成功删除("+ i + ")个节点!";
        }
        return ViewUtil.getSuccessView(msg);
    }


    @RestConfig(configName = "根据id获取节点信息", method = "GET", url = "/{id}")
    @Params(@Param(id="id", name="节点的唯一id", required = true))
    public DocAndView getById(String id) throws Exception {
        Document doc = dao.getById(id);
        DocAndView dv;
        if(doc == null){
            // An unknown id gives an error view rather than an empty JSON body.
            dv = ViewUtil.getErrorView("Can't found the node by " + id);
        }else{
            dv = ViewUtil.getJsonView(doc);
        }
        return dv;
    }



    @RestHelp("保存或更新节点信息")
    @RestConfig(configName = "保存或更新节点服务", method = "POST", url = "/save")
    @Params({
            @Param(id="categoryId", name="类别", required = true),
            @Param(id="parentNodeId", name="父节点的id",required = true,defaultValue = "root"),
            @Param(id="nodeText", name="节点名称", required = true),
            @Param(id="nodeId", name="节点Id", required = true),
            @Param(id="sort", name="排序号", required = true,defaultValue = "1001")
    })
    public DocAndView save() throws Exception {
         // The whole request context document is passed to the DAO as is. The @Params above only
         // declare the inputs and their defaults ("root" for the parent, "1001" for sort); whether
         // the DAO inserts or updates is decided inside the DAO.
         dao.save(RequestUtil.getContextDocument());
        return ViewUtil.getSuccessView("1");
    }

    @RestConfig(configName = "验证nodeId是否已经存在", method = "GET", url = "/validate")
    @Params({
            @Param(id="categoryId", name="类别", required = true),
            @Param(id="nodeId", name="节点Id", required = true),
            @Param(id="id", name="唯一id", required = false)
    })
    public DocAndView validateExistNodeid(String categoryId, String nodeId,String id) throws Exception {
       // A nodeId counts as a duplicate only when the matching node's document id differs from id,
       // compared case-insensitively. This lets an edit that keeps its own nodeId pass. When id is
       // absent and the nodeId already exists, equalsIgnoreCase(null) is false, so the nodeId is
       // reported as a duplicate.
       Document nodeDoc = dao.getByNodeId(categoryId, nodeId);
       if(nodeDoc != null){
           if(!DocumentUtil.getDocumentId(nodeDoc).equalsIgnoreCase(id)) {
               return ViewUtil.getErrorView("Nodeid重复");
           }
       }
       return ViewUtil.getSuccessView("1");
    }



    /**
     * The reply carries the top-level nodes as rows, with descendants nested under children, and
     * totalRecords counts only that top level. For example, 3 top-level nodes with 10 descendants
     * give totalRecords 3.
     */
    private String listAllNodesJsonForTreeGrid(String categoryId, String rootName, String userId) throws Exception{

        Document doc = getRootDoc(categoryId,rootName);
        List<Document> subDocColl =  listAllChildrenNodeDoc(categoryId,"root",userId);
        if(subDocColl.size() < 1 ){
            doc.put("isLeaf", true);
        }else{
            doc.put("children", subDocColl);
            doc.put("isLeaf", false);
        }
        Document pageDoc = new Document();
        pageDoc.put("totalRecords",subDocColl.size());
        pageDoc.put("rows", subDocColl);
        return JsonUtil.doc2Json(pageDoc);
    }

    
    /**
     * The synthetic root's isLeaf from getRootDoc is overwritten here from the size of the child
     * list.
     */
    private String getAsynNodesJsonForNavTreeSelect(String categoryId,String rootName) throws Exception{
        List<Document> docColl = new ArrayList<Document>();

        Document doc = getRootDoc(categoryId,rootName);
        List<Document> subDocColl =  getChildrenNodeJson(categoryId, "root");
        if(subDocColl.size() < 1 ){
            doc.put("isLeaf", true);
        }else{
            doc.put("children", subDocColl);
            doc.put("isLeaf", false);
        }
        docColl.add(doc);
        return JsonUtil.docs2Json(docColl);
    }


    /**
     * Builds one level per call and recurses into non-leaf children. Its output contains only
     * nodeText and nodeId, copied under the names label/text and value/key.
     */
    private List<Document> getChildrenNodeJson(String categoryId,String nodeId) throws Exception {
        List<Document> docColl = new ArrayList<Document>();

        List<Document> objList = dao.listSubNodesByNodeId(categoryId, nodeId);
        for (Document docItem : objList) {
            String nodeName = docItem.getString("nodeText");
            String nodeItemId = docItem.getString("nodeId");
            boolean isLeaf = dao.isLeafNode(categoryId,nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            doc.put("isLeaf", isLeaf);
            if(!isLeaf){
                doc.put("children", getChildrenNodeJson(categoryId,nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }


    /**
     * The fetched documents are changed in place: _id is copied to id as a string and then
     * removed. userId is passed down to every level, but isLeafNode does not filter by creator, so
     * a node whose children were all made by others gets isLeaf false with an empty children list.
     */
    private List<Document> listAllChildrenNodeDoc(String categoryId,String nodeId,String userId) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        List<Document> objList = dao.listSubNodesByNodeIdByCreator(categoryId, nodeId,userId);
        for (Document doc : objList) {
             String nodeItemId = doc.getString("nodeId");
            boolean isLeaf = dao.isLeafNode(categoryId, nodeItemId);
            doc.put("id", DocumentUtil.getDocumentId(doc));
            doc.remove("_id");
            doc.put("isLeaf", isLeaf);
            if (!isLeaf) {
                doc.put("children", listAllChildrenNodeDoc(categoryId, nodeItemId,userId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    /**
     * A blank rootName falls back to a fixed default label. The root is given "root" as nodeId,
     * value, id and key, which matches the parentNodeId of top-level nodes.
     */
    private Document getRootDoc(String categoryId,String rootName) throws Exception{
        Document doc = new Document();

        if(StringUtils.isBlank(rootName)) {
            rootName = "文档分类";
        }
        doc.put("label", rootName);
        doc.put("text", rootName);
        doc.put("nodeText", rootName);
        doc.put("nodeId", "root");
        doc.put("value", "root");
        doc.put("id", "root");
        doc.put("key","root");
        doc.put("sort","1");
        doc.put("isLeaf",dao.isLeafNode(categoryId,"root"));
        return doc;
    }
}
