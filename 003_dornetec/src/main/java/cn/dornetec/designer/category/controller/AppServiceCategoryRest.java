/*
 * Serves a tree of category nodes over REST, where each node is found by categoryId plus nodeId
 * and points to its parent through parentNodeId. The read endpoints build nested JSON by recursing
 * downward from the fixed parent id "root", one dao query per level. The write endpoints validate,
 * save, delete and export nodes through the same dao. The second dao is used only to attach
 * service counts to the menu trees.
 */
package cn.dornetec.designer.category.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 应用服务分类入口
 */
@BeanConfig(appId = "core", beanId = "AppServiceCategoryRest", beanName = "应用服务分类管理", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/appservicecategory")
public class AppServiceCategoryRest {
    /**
     * Node store used by every endpoint: tree walks key on categoryId plus nodeId, while getById
     * and listByIds use the separate unique id.
     */
    private IAppServiceCategoryDao dao;
    /**
     * Queried only in getChildrenNodeJsonAndServiceCount to count services per node.
     */
    private IActionUrlConfigDao serviceDao;

    @RestConfig(configName = "同步获取节点的TreeJSON,下拉列表用", method = "GET", url = "/treejson/select")
    @Params(value = {@Param(id = "categoryId", name = "分类Id", required = true),
            @Param(id = "rootName", name = "根节点的名称", required = true)
    })
    public DocAndView getAsynNodeJsonForTreeSelect(String categoryId, String rootName) throws Exception {
        // rootName is not used; the walk always starts from the children of "root", so top-level
        // nodes are those whose parentNodeId is "root".
        List<Document> docs = this.getChildrenNodeJson(categoryId, "root");
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "同步获取分类下所有节点TreeGrid管理用", method = "GET", url = "/treejson/grid")
    @Params(value = {
            @Param(id = "categoryId", name = "分类的Id", required = true),
            @Param(id = "creatorOnly", name = "是否仅显示创建者自已建的分类(true表示是,false表示否)", required = true, defaultValue = "true")
    })
    public DocAndView listTreeJsonForGrid(String categoryId, String creatorOnly) throws Exception {
        // Only the exact string "true" turns on the creator filter; "TRUE" or "false" turn it off,
        // and a null value would throw here.
        boolean showCreatorUserFlag = creatorOnly.equals("true");
        List<Document> subDocColl = this.listAllChildrenNodeDoc(categoryId, "root", showCreatorUserFlag);
        Document pageDoc = new Document();
        // totalRecords counts only top-level rows, not nested children; e.g. 2 top nodes holding 5
        // descendants report 2.
        pageDoc.put("totalRecords", subDocColl.size());
        pageDoc.put("rows", subDocColl);
        return ViewUtil.getJsonView(pageDoc);
    }

    @RestConfig(configName = "同步获取分类下所有节点左则菜单用", method = "GET", url = "/treejson/leftmenu")
    @Params(value = {
            @Param(id = "categoryId", name = "分类的Id", required = true)
    })
    public DocAndView listTreeJsonForLeftMenu(String categoryId) throws Exception {
        // Same nested shape as the select tree, plus a serviceCount on every node.
        List<Document> subDocColl = this.getChildrenNodeJsonAndServiceCount(categoryId, "root");
        return ViewUtil.getJsonView(subDocColl);
    }

    @RestConfig(configName = "同步获取节点的TreeJSON服务导航菜单使用", method = "GET", url = "/treejson/service/menu")
    @Params(value = {@Param(id = "appId", name = "应用Id", required = true),
            @Param(id = "categoryId", name = "分类Id", required = true),
            @Param(id = "rootName", name = "根节点的名称", required = true)
    })
    public DocAndView getServiceMgrMenu(String appId, String categoryId, String rootName) throws Exception {
        // appId and rootName are ignored, so the result matches the left-menu endpoint for the
        // same categoryId.
        List<Document> subDocColl = this.getChildrenNodeJsonAndServiceCount(categoryId, "root");
        return ViewUtil.getJsonView(subDocColl);
    }

    @RestConfig(configName = "导出分类配置数据", method = "POST", url = "/export")
    @Params(value = {
            @Param(id = "ids", name = "根据id导出分类配置多个用逗号分隔", required = true)
    })
    public DocAndView exportById(String ids) throws Exception {
        // The export file takes the categoryId of the first matched entry; with no matches the
        // name stays empty.
        String fileName = "";
        List<AppServiceCategoryEntry> configList = this.dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        Document outdoc;
        for (AppServiceCategoryEntry cfgObj : configList) {
            outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getCategoryId();
            }
            // Each record is wrapped under the entry's Table annotation name, so the exported data
            // keeps the table it belongs to.
            outdoc.put(AppServiceCategoryEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

    @RestConfig(configName = "删除节点服务", method = "POST", url = "/delete")
    @Params(value = {
            @Param(id = "ids", name = "节点的唯一id多个用逗号分隔", required = true)
    })
    public DocAndView deleteById(String ids) throws Exception {
        String appId = "";
        List<AppServiceCategoryEntry> objs = this.dao.listByIds(ids);
        int i = 0;
        for (AppServiceCategoryEntry obj : objs) {
            appId = obj.getAppId();
            String categoryId = obj.getCategoryId();
            String nodeId = obj.getNodeId();
            // Deletion goes by categoryId plus nodeId rather than the unique id; what happens to
            // the node's children depends on the dao.
            this.dao.deleteByNodeId(categoryId, nodeId);
            i++;
        }
        DocAndView docAndView = ViewUtil.getSuccessView("");
        // The count covers entries found by listByIds; ids that match nothing are not counted.
        docAndView.put("number", String.valueOf(i));
        return docAndView;
    }

    @RestConfig(configName = "根据id获取节点信息", method = "GET", url = "/{id}")
    @Params(value = {
            @Param(id = "id", name = "节点的唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {
        DocAndView dv;
        AppServiceCategoryEntry obj = this.dao.getById(id);
        if (obj == null) {
            dv = ViewUtil.getErrorView("Can't found the node by " + id);
        } else {
            dv = ViewUtil.getJsonView(obj);
        }
        return dv;
    }

    @RestHelp(value = "保存或更新节点信息")
    @RestConfig(configName = "保存或更新节点服务", method = "POST", url = "/save")
    @Params(value = {
            @Param(id = "appId", name = "应用id", required = true), @Param(id = "categoryId", name = "分类id", required = true), @Param(id = "parentNodeId", name = "父节点的id", required = true),
            @Param(id = "nodeText", name = "节点名称", required = true), @Param(id = "nodeId", name = "节点Id", required = true), @Param(id = "sort", name = "排序号", required = true, defaultValue = "1001")
    })
    public DocAndView save() throws Exception {
        // Fields are bound from request parameters; a missing nodeId makes the next check throw a
        // NullPointerException.
        AppServiceCategoryEntry appServiceCategoryEntry = RequestUtil.getBean(AppServiceCategoryEntry.class);
        // "root" is the parent id of top-level nodes, so a node with that nodeId would clash with
        // every tree walk; the check ignores case.
        if (appServiceCategoryEntry.getNodeId().equalsIgnoreCase("root")) {
            return ViewUtil.getErrorView("唯一id不能为root!");
        }
        String id = appServiceCategoryEntry.getId();
        // A blank id means a new node, whose nodeId must not already exist in its category.
        if (StringUtils.isBlank(id)) {
            AppServiceCategoryEntry menuObj = this.dao.getByNodeId(appServiceCategoryEntry.getCategoryId(), appServiceCategoryEntry.getNodeId());
            if (menuObj != null) {
                return ViewUtil.getErrorView(appServiceCategoryEntry.getNodeId() + "已经存在,请更换其他nodeId!");
            }
        } else {//修改情况下 如果nodeId改变了,需要将子节点的parentNodeId改成本节点新的nodeId
            // Editing path: the stored record supplies the old nodeId and category used to find
            // the node's current children.
            AppServiceCategoryEntry oldMenu = this.dao.getById(id);
            String oldNodeId = oldMenu.getNodeId();
            // Only a changed nodeId triggers the uniqueness check and relinking; e.g. renaming "a"
            // to "b" gives every child with parentNodeId "a" the parent "b" before the node itself
            // is saved.
            if (!oldNodeId.equals(appServiceCategoryEntry.getNodeId())) {
                AppServiceCategoryEntry menuObj = this.dao.getByNodeId(appServiceCategoryEntry.getCategoryId(), appServiceCategoryEntry.getNodeId());
                if (menuObj != null) {
                    return ViewUtil.getErrorView(appServiceCategoryEntry.getNodeId() + "已经存在,请更换其他nodeId!");
                }
                //修改子节点的父节点id
                List<AppServiceCategoryEntry> subNodes = this.dao.listSubNodesByNodeId(oldMenu.getCategoryId(), oldMenu.getNodeId());
                for (AppServiceCategoryEntry subNode : subNodes) {
                    subNode.setParentNodeId(appServiceCategoryEntry.getNodeId());
                    this.dao.save(subNode);
                }
            }
        }
        // Reached only after every check passes, so a rejected request writes nothing for this
        // node.
        this.dao.save(appServiceCategoryEntry);
        return ViewUtil.getSuccessView("1");
    }

    @RestConfig(configName = "验证nodeId是否已经存在", method = "GET", url = "/validate/nodeid")
    @Params(value = {
            @Param(id = "categoryId", name = "分类Id", required = true), @Param(id = "nodeId", name = "节点Id", required = true), @Param(id = "id", name = "唯一id", required = false)
    })
    public DocAndView validateExistNodeid(String categoryId, String nodeId, String id) throws Exception {
        AppServiceCategoryEntry nodeObj = this.dao.getByNodeId(categoryId, nodeId);
        // Passing the node's own id lets an edit keep its current nodeId; a null or different id
        // with an existing match fails, since equalsIgnoreCase(null) is false.
        if (nodeObj != null && !nodeObj.getId().equalsIgnoreCase(id)) {
            return ViewUtil.getErrorView("Nodeid重复");
        }
        return ViewUtil.getSuccessView("1");
    }

    //private方法区============================================
    private List<Document> getChildrenNodeJson(String categoryId, String nodeId) throws Exception {
        // Depth-first walk: each level issues one child query plus one isLeafNode query per child,
        // and recursion happens only for non-leaf nodes.
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = this.dao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = this.dao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            // label/text and value/key carry the same values, so consumers may read either pair.
            doc.put("label", nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            doc.put("isLeaf", isLeaf);
            if (!isLeaf) {
                // The nested list always follows the same label/text/value/key/isLeaf shape as its
                // parent level.
                doc.put("children", getChildrenNodeJson(categoryId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    private List<Document> getChildrenNodeJsonAndServiceCount(String categoryId, String nodeId) throws Exception {
        // Same walk and fields as getChildrenNodeJson, with one extra count query per node.
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = this.dao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = this.dao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            doc.put("isLeaf", isLeaf);
            //统计服务数量
            long count = this.serviceDao.getCountByCategoryId(objItem.getAppId(), nodeItemId);
            doc.put("serviceCount", String.valueOf(count));
            if (!isLeaf) {
                // Recursion passes the same categoryId, so counts are gathered for every node of
                // the subtree.
                doc.put("children", getChildrenNodeJsonAndServiceCount(categoryId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    private List<Document> listAllChildrenNodeDoc(String categoryId, String nodeId, boolean showCreatorUserFlag) throws Exception {
        // Builds grid rows from the full entry fields rather than the slim label/value shape of
        // the other walks.
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = this.dao.listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry obj : objList) {
            String subNodeId = obj.getNodeId();
            boolean isLeaf = this.dao.isLeafNode(categoryId, subNodeId);
            Document doc = DocumentUtil.bean2Doc(obj);
            // The document id is copied into a plain "id" field and "_id" is dropped, so rows
            // expose a simple id for later getById or delete calls.
            doc.put("id", DocumentUtil.getDocumentId(doc));
            doc.remove("_id");
            doc.put("isLeaf", isLeaf);
            // Super admins and creators always see the node; other users skip it when the flag is
            // true, and since continue runs before recursion the whole subtree is hidden too.
            if (!AppContext.getUserContext().isSystemSuperAdmin()) {//不是超级管理员
                //判断是否是分类创建人
                if (!obj.getCreator().equals(AppContext.getUserId())) {//不是分类创建人
                    if (showCreatorUserFlag) {//仅显示创建者自己的分类时跳过
                        continue;
                    }
                }
            }
            if (!isLeaf) {
                // The same flag is passed down, so filtering applies at every depth.
                doc.put("children", listAllChildrenNodeDoc(categoryId, subNodeId, showCreatorUserFlag));
            }
            docColl.add(doc);
        }
        return docColl;
    }
}
