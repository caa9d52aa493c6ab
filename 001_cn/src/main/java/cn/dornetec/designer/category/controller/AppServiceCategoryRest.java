/*
 * REST endpoints for a tree of category nodes, where each node is identified by categoryId plus
 * nodeId and points to its parent through parentNodeId, and the top-level nodes hang under the
 * reserved parent "root". The read endpoints build nested JSON trees by recursing down from "root"
 * with dao.listSubNodesByNodeId and dao.isLeafNode, so each level of the tree costs further DAO
 * queries. The menu variants also attach a service count per node taken from serviceDao. The write
 * endpoints keep nodeId unique within a category, pass a nodeId rename on to the direct children,
 * delete entries, and export entries to a file.
 */
package cn.dornetec.designer.category.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.etl.rule.dao.IETLProcessRuleDao;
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

@BeanConfig(appId = "core", beanId = "AppServiceCategoryRest", beanName = "应用服务分类管理",
    beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/appservicecategory")
public class AppServiceCategoryRest {

    /**
     * Source of all category nodes; every tree builder and every write endpoint reads or writes
     * through it.
     */
    private IAppServiceCategoryDao        dao;

    /**
     * Used only to count services per node while building the menu trees.
     */
    private IActionUrlConfigDao           serviceDao;

    @SuppressWarnings("unused")
    private IETLProcessRuleDao            processRuleDao;

    @RestConfig(configName = "同步获取节点的TreeJSON,下拉列表用", method = "GET", url = "/treejson/select")
    @Params(value = { @Param(id = "categoryId", name = "分类Id", required = true),
        @Param(id = "rootName", name = "根节点的名称", required = true) })
    public DocAndView getAsynNodeJsonForTreeSelect(String categoryId, String rootName) throws Exception {
        // Starting from the "root" parent makes the result the list of top-level nodes, each
        // holding its whole subtree under "children", all built within this one request.
        List<Document> docs = getChildrenNodeJson(categoryId, "root");
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "同步获取分类下所有节点TreeGrid管理用", method = "GET", url = "/treejson/grid")
    @Params(value = { @Param(id = "categoryId", name = "分类的Id", required = true),
        @Param(id = "creatorOnly", name = "是否仅显示创建者自已建的分类(true表示是,false表示否)", required = true, defaultValue = "true") })
    public DocAndView listTreeJsonForGrid(String categoryId, String creatorOnly) throws Exception {
        // The comparison is exact and case-sensitive, so "TRUE" or any other value turns the
        // creator filter off.
        boolean showCreatorUserFlag = creatorOnly.equals("true");
        List<Document> subDocColl = listAllChildrenNodeDoc(categoryId, "root", showCreatorUserFlag);
        Document pageDoc = new Document();
        // totalRecords counts only the top-level rows; descendants nested under "children" are not
        // counted, so two top nodes with five children between them give 2.
        pageDoc.put("totalRecords", subDocColl.size());
        pageDoc.put("rows", subDocColl);
        return ViewUtil.getJsonView(pageDoc);
    }

    @RestConfig(configName = "同步获取分类下所有节点左则菜单用", method = "GET", url = "/treejson/leftmenu")
    @Params(value = { @Param(id = "categoryId", name = "分类的Id", required = true) })
    public DocAndView listTreeJsonForLeftMenu(String categoryId) throws Exception {
        // Same tree shape as the select tree, but each node also carries serviceCount.
        List<Document> subDocColl = getChildrenNodeJsonAndServiceCount(categoryId, "root");
        return ViewUtil.getJsonView(subDocColl);
    }

    @RestConfig(configName = "同步获取节点的TreeJSON服务导航菜单使用", method = "GET", url = "/treejson/service/menu")
    @Params(value = { @Param(id = "appId", name = "应用Id", required = true), @Param(id = "categoryId", name = "分类Id", required = true),
        @Param(id = "rootName", name = "根节点的名称", required = true) })
    public DocAndView getServiceMgrMenu(String appId, String categoryId, String rootName) throws Exception {
        // Service counts are looked up with each node's own appId, not with the request's appId.
        List<Document> subDocColl = getChildrenNodeJsonAndServiceCount(categoryId, "root");
        return ViewUtil.getJsonView(subDocColl);
    }

    @RestConfig(configName = "导出分类配置数据", method = "POST", url = "/export")
    @Params(value = { @Param(id = "ids", name = "根据id导出分类配置多个用逗号分隔", required = true) })
    public DocAndView exportById(String ids) throws Exception {
        // fileName becomes the categoryId of the first entry whose categoryId is not blank; for
        // categoryIds "", "A", "B" it is "A", and it stays "" when no entry has one.
        String fileName = "";
        List<AppServiceCategoryEntry> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        for (AppServiceCategoryEntry cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getCategoryId();
            }
            // Each exported document wraps one entry under the table name from the @Table
            // annotation on AppServiceCategoryEntry, giving one document per entry.
            outdoc.put(AppServiceCategoryEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

    @RestConfig(configName = "删除节点服务", method = "POST", url = "/delete")
    @Params(value = { @Param(id = "ids", name = "节点的唯一id多个用逗号分隔", required = true) })
    public DocAndView deleteById(String ids) throws Exception {
        String appId = "";
        List<AppServiceCategoryEntry> objs = dao.listByIds(ids);
        int i = 0;

        // Entries are deleted by their categoryId and nodeId pair rather than by id, so the count
        // covers only the ids that matched an entry; ids that match nothing are not counted.
        for (AppServiceCategoryEntry obj : objs) {
            appId = obj.getAppId();
            String categoryId = obj.getCategoryId();
            String nodeId = obj.getNodeId();
            dao.deleteByNodeId(categoryId, nodeId);
            i++;
        }
        DocAndView docAndView = ViewUtil.getSuccessView("");
        // The count is returned as a string under "number" next to the success flag.
        docAndView.put("number", String.valueOf(i));

        return docAndView;
    }

    @RestConfig(configName = "根据id获取节点信息", method = "GET", url = "/{id}")
    @Params(value = { @Param(id = "id", name = "节点的唯一id", required = true) })
    public DocAndView getById(String id) throws Exception {
        AppServiceCategoryEntry obj = dao.getById(id);
        DocAndView dv;
        // A missing node gives an error view instead of an empty JSON body.
        if (obj == null) {
            dv = ViewUtil.getErrorView("Can't found the node by " + id);
        } else {
            dv = ViewUtil.getJsonView(obj);

        }
        return dv;
    }

    @RestHelp("保存或更新节点信息")
    @RestConfig(configName = "保存或更新节点服务", method = "POST", url = "/save")
    @Params(value = { @Param(id = "appId", name = "应用id", required = true), @Param(id = "categoryId", name = "分类id", required = true),
        @Param(id = "parentNodeId", name = "父节点的id", required = true), @Param(id = "nodeText", name = "节点名称", required = true),
        @Param(id = "nodeId", name = "节点Id", required = true), @Param(id = "sort", name = "排序号", required = true, defaultValue = "1001") })
    public DocAndView save() throws Exception {
        // The entry is filled from the request parameters; nodeId must be present, since a null
        // nodeId throws NullPointerException on the next line.
        AppServiceCategoryEntry appServiceCategoryEntry = RequestUtil.getBean(AppServiceCategoryEntry.class);
        // "root" is the virtual parent of the top-level nodes, so no real node may use it; the
        // check ignores case, so "ROOT" is refused as well.
        if (appServiceCategoryEntry.getNodeId().equalsIgnoreCase("root")) {
            return ViewUtil.getErrorView("唯一id不能为root!");
        }
        String id = appServiceCategoryEntry.getId();
        // A blank id means a new entry, which is refused if its nodeId already exists in the
        // category.
        if (StringUtils.isBlank(id)) {
            if (dao.getByNodeId(appServiceCategoryEntry.getCategoryId(), appServiceCategoryEntry.getNodeId()) != null) {
                return ViewUtil.getErrorView(appServiceCategoryEntry.getNodeId() + "已经存在,请更换其他nodeId!");
            }
        } else {
            // On update the stored entry must exist; a null result from getById throws
            // NullPointerException on the next line.
            AppServiceCategoryEntry oldMenu = dao.getById(id);
            String oldNodeId = oldMenu.getNodeId();
            // Only when the nodeId changes: check the new nodeId for a clash, then point the
            // direct children at it. Renaming "A" to "B" sets parentNodeId "B" on every child
            // whose parentNodeId was "A"; grandchildren point to their own parent's nodeId, which
            // has not changed. The children are looked up in the old categoryId.
            if (!oldNodeId.equals(appServiceCategoryEntry.getNodeId())) {
                if (dao.getByNodeId(appServiceCategoryEntry.getCategoryId(), appServiceCategoryEntry.getNodeId()) != null) {
                    return ViewUtil.getErrorView(appServiceCategoryEntry.getNodeId() + "已经存在,请更换其他nodeId!");
                }
                List<AppServiceCategoryEntry> subNodes = dao.listSubNodesByNodeId(oldMenu.getCategoryId(), oldMenu.getNodeId());
                for (AppServiceCategoryEntry subNode : subNodes) {
                    subNode.setParentNodeId(appServiceCategoryEntry.getNodeId());
                    dao.save(subNode);
                }
            }
        }
        // The edited entry is saved after its children have been moved to the new nodeId.
        dao.save(appServiceCategoryEntry);
        return ViewUtil.getSuccessView("1");
    }

    @RestConfig(configName = "验证nodeId是否已经存在", method = "GET", url = "/validate/nodeid")
    @Params(value = { @Param(id = "categoryId", name = "分类Id", required = true), @Param(id = "nodeId", name = "节点Id", required = true),
        @Param(id = "id", name = "唯一id", required = false) })
    public DocAndView validateExistNodeid(String categoryId, String nodeId, String id) throws Exception {
        AppServiceCategoryEntry nodeObj = dao.getByNodeId(categoryId, nodeId);
        // A match counts as a duplicate only when it is a different record; ids are compared
        // ignoring case. With id null, equalsIgnoreCase returns false, so any existing node is
        // reported as a duplicate, which suits creating a new node.
        if (nodeObj != null && !nodeObj.getId().equalsIgnoreCase(id)) {
            return ViewUtil.getErrorView("Nodeid重复");
        } else {
            return ViewUtil.getSuccessView("1");
        }
    }

    /**
     * Depth-first recursion: each child costs one isLeafNode query, and each non-leaf child also
     * costs a further listSubNodesByNodeId call one level down.
     */
    private List<Document> getChildrenNodeJson(String categoryId, String nodeId) throws Exception {

        List<Document> docColl = new ArrayList<Document>();

        List<AppServiceCategoryEntry> objList = dao.listSubNodesByNodeId(categoryId, nodeId);

        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            // The leaf flag controls the recursion; leaf documents get no "children" key at all.
            boolean isLeaf = dao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();

            doc.put("label", nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            doc.put("isLeaf", isLeaf);

            if (!isLeaf) {
                doc.put("children", this.getChildrenNodeJson(categoryId, nodeItemId));
            }

            docColl.add(doc);
        }
        return docColl;
    }

    /**
     * Same recursion as getChildrenNodeJson, with one extra count query per node.
     */
    private List<Document> getChildrenNodeJsonAndServiceCount(String categoryId, String nodeId) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = dao.listSubNodesByNodeId(categoryId, nodeId);

        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = dao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();

            doc.put("label", nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            doc.put("isLeaf", isLeaf);

            // The count is looked up with the node's own appId and its nodeId, and is stored as a
            // string.
            long count = serviceDao.getCountByCategoryId(objItem.getAppId(), nodeItemId);
            doc.put("serviceCount", String.valueOf(count));

            if (!isLeaf) {
                doc.put("children", this.getChildrenNodeJsonAndServiceCount(categoryId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    /**
     * Builds the full grid documents instead of label/value pairs, filtered by the request's appId
     * and system through the regex DAO queries.
     */
    private List<Document> listAllChildrenNodeDoc(String categoryId, String nodeId, boolean showCreatorUserFlag) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        String appId = RequestUtil.getString("appId");
        // system is read again at every recursion level and must be an integer; a missing or
        // non-numeric value throws NumberFormatException.
        int system = Integer.valueOf(RequestUtil.getString("system"));
        List<AppServiceCategoryEntry> objList = dao.regexListSubNodesByNodeId(categoryId, nodeId, appId, system);
        for (AppServiceCategoryEntry obj : objList) {
            String subNodeId = obj.getNodeId();
            boolean isLeaf = dao.regexIsLeafNode(categoryId, subNodeId, appId, system);
            Document doc = DocumentUtil.bean2Doc(obj);
            // The "_id" field is replaced by a plain "id" field holding the document id, so the
            // grid rows carry "id" and not "_id".
            doc.put("id", DocumentUtil.getDocumentId(doc));
            doc.remove("_id");
            doc.put("isLeaf", isLeaf);
            // For anyone who is not a system super admin, with the creator filter on, nodes
            // created by other users are skipped. Their whole subtree goes with them, even
            // descendants the current user created, because the recursion below is never reached.
            if ((!AppContext.getUserContext().isSystemSuperAdmin()) && (!obj.getCreator().equals(AppContext.getUserId())) && showCreatorUserFlag) {
                continue;
            }

            // Non-leaf nodes recurse with the same filter flag, so the filter applies at every
            // depth.
            if (!isLeaf) {
                doc.put("children", listAllChildrenNodeDoc(categoryId, subNodeId, showCreatorUserFlag));
            }
            docColl.add(doc);
        }
        return docColl;

    }

}
