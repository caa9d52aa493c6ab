/*
 * REST controller under /rest/etl/apps that manages ETL applications for the current user. It
 * lists applications filtered by designer permission, builds category menus (the rule tree is
 * built recursively), and deletes applications only after existence, permission and
 * disabled-process checks. It also saves records with applicationId uniqueness checks, exports an
 * application as a JSON bundle and imports such bundles. Every endpoint works through the DAO
 * fields, with dao.isDesignerUser acting as the permission gate. getRuleCategory shares state with
 * the category DAO by writing the current user's designable application ids into the request
 * before each query.
 */
package cn.dornetec.etl.application.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.designer.install.service.ImportDataService;
import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.cluster.service.ClusterCommandUtil;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <p> 应用服务的管理</p>
 *
 */
@BeanConfig(appId = "etl", beanId = "ETLApplicationConfigRest", beanName = "ETL应用管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/apps")
public class ETLApplicationConfigRest {

    /**
     * Application config store; its isDesignerUser check decides, per entry, whether the current
     * user may see or change that application.
     */
    private IETLApplicationConfigDao dao;
    /**
     * Source of the "ETLAppCategory" tree nodes shown as the left-hand application menu.
     */
    private ICategoryTreeDao categoryTreeDao;
    /**
     * Counts process models per application, both for the processCount shown in listings and for
     * the delete guard.
     */
    private IETLProcessModelConfigDao processModelConfigDao;
    /**
     * Queries the rule category tree (sub-nodes and leaf checks) used by the rule menus.
     */
    private IAppServiceCategoryDao categoryDao;


    @RestConfig(configName = "分页列出应用(管理用)", method = "GET", url = "/listByPage")
    public DocAndView listAppsByPage() throws Exception {
        // No request parameters are read in this method, so the DAO alone decides which page is
        // returned.
        IBasePageBean<P_ETLApplicationConfigEntry> pageBean = dao.listByPage();
        return ViewUtil.getJsonView(pageBean);
    }
    /**
     * 根据应用分类获取应用列表
     *
     */
    @RestConfig(configName = "根据分类列出应用列表(设计用)", method = "GET", url = "/listapps")
    @Params(
            value = {
                    @Param(
                            id = "categoryId",
                            name = "应用所属分类的唯一Id",
                            required = false
                    )
            }
    )
    public DocAndView listAllApps(String categoryId) throws Exception {
        List<P_ETLApplicationConfigEntry> listApps = new ArrayList<>();
        // "*" or a blank value returns all applications, "myapps" goes to listMyApps, and any
        // other value is treated as a category id.
        if (categoryId.equalsIgnoreCase("*")|| StringUtils.isBlank(categoryId)){
            listApps = dao.listAllApps();
        }else{
            if (categoryId.equalsIgnoreCase("myapps")){
                listApps = dao.listMyApps();
            }else{
                listApps = dao.listAppsByCategoryId(categoryId);
            }
        }
        // The explicit iterator lets entries be removed while traversing without a
        // ConcurrentModificationException; entries the user cannot design are dropped and the rest
        // are enriched.
        Iterator<P_ETLApplicationConfigEntry> it = listApps.iterator();
        while(it.hasNext()){
            P_ETLApplicationConfigEntry appConfig = it.next();
            if (!dao.isDesignerUser(appConfig)){
                it.remove();
            }else{
                // "*" counts process models in every category of this application.
                appConfig.setProcessCount(processModelConfigDao.getCountByCategoryId(appConfig.getApplicationId(),"*"));
                appConfig.setCanRunFlag(true);
            }
        }
        // A placeholder tile with appId "new" is appended after filtering, so it is never removed
        // and appears even when the user can design no application.
        P_ETLApplicationConfigEntry obj = new P_ETLApplicationConfigEntry();
        obj.setApplicationName("创建新应用");
        obj.setAppId("new");
        obj.setIcon(SpringbootUtil.getWebappsProjectName()+"/res/iconres/images/portal/new.png");
        listApps.add(obj);
        return ViewUtil.getJsonView(listApps);
    }

    /**
     * 列出当前用户可设计的所有应用
     *
     */
    @RestConfig(configName = "根据分类列出应用列表(设计用)", method = "GET", url = "/select")
    public DocAndView listSelectApps() throws Exception {
        // Same designer filter as /listapps, but without process counts, the run flag or the "new"
        // placeholder.
        List<P_ETLApplicationConfigEntry> listApps = dao.listAllApps();
        Iterator<P_ETLApplicationConfigEntry> it = listApps.iterator();
        while(it.hasNext()){
            P_ETLApplicationConfigEntry appConfig = it.next();
            if (!dao.isDesignerUser(appConfig)){
                it.remove();
            }
        }
        return ViewUtil.getJsonView(listApps);
    }



    /**
     * 列出当前用户可见的应用分类菜单及规则分类菜单
     */
    @RestConfig(configName = "列出左则分类菜单及应用数", method = "GET", url = "/menu/categorys")
    public DocAndView listAppCategorys() throws Exception {
        RequestUtil.getString("applicationId");
        String userId = AppContext.getUserId();
        List<Document> returnCategoryDocs = new ArrayList<>();
        // A node is kept only when its creator matches the current user id (case-insensitive) or
        // the user is a system super admin.
        List<Document> categoryDocs = categoryTreeDao.listAllNodes("ETLAppCategory","");
        for(Document cateDoc:categoryDocs){
            if (cateDoc.getString("creator").equalsIgnoreCase(userId) || AppContext.getUserContext().isSystemSuperAdmin()){
                returnCategoryDocs.add(cateDoc);
            }
        }
        Document returnDoc = new Document();
        returnDoc.put("menus",returnCategoryDocs);
        // Rule menus start from the "root" node and come back already nested through
        // getRuleCategory's recursion.
        returnDoc.put("ruleMenus",this.getRuleCategory("root"));
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * 列出应用规则分类菜单
     */
    @RestConfig(configName = "列出应用规则分类菜单", method = "GET", url = "/menu/categorys/group")
    public DocAndView listAppRuleMenus() throws Exception {
        Document result = new Document();
        List<Document> ruleMenus = this.getAppRuleCategory();
        result.put("ruleMenus",ruleMenus);
        return ViewUtil.getJsonView(result);
    }

    /**
     * Takes the top-level rule nodes and groups them by applicationId under one wrapper node per
     * application, labelled with that application's name. For example, nodes A1(app x), B1(app y)
     * and A2(app x) become wrappers x:[A1,A2] and y:[B1]. Wrapper order follows HashMap iteration,
     * so it is not stable.
     */
    private List<Document> getAppRuleCategory() throws Exception {
        List<Document> appMenus = new ArrayList<>();
        List<Document> menus = this.getRuleCategory("root");
        Map<String,List<Document>> map = new HashMap<>();
        for(Document menu:menus){
            List<Document> children = null;
            String applicationId = menu.getString("applicationId");
            // The list is fetched or created, then put back; re-putting an existing list is
            // harmless because it is the same object.
            if (map.containsKey(applicationId)){
                children = map.get(applicationId);
            }else{
                children = new ArrayList<>();
            }
            children.add(menu);
            map.put(applicationId,children);
        }
        for(String key:map.keySet()){
            Document doc = new Document();
            doc.put("label", dao.getAppByApplicationId(key).getApplicationName());
            doc.put("nodeId", key);
            doc.put("parentNodeId", "root");
            doc.put("applicationId",key);
            doc.put("children",map.get(key));
            appMenus.add(doc);
        }
        return appMenus;

    }

    /**
     * Returns the rule-category subtree below nodeId. appId and system come from the request, with
     * system defaulting to 1. The designer-app id list is recomputed on every call, including each
     * recursive call made from parseCategoryNodes.
     */
    private List<Document> getRuleCategory(String nodeId) throws Exception {
        String categoryId = ".ruleCategory";
        List<Document> docColl = new ArrayList<>();
        String appId = RequestUtil.getString("appId");
        int system = Integer.valueOf(RequestUtil.getString("system","1"));
        List<P_ETLApplicationConfigEntry> listApps = new ArrayList<>();
        listApps = dao.listAllApps();
        Iterator<P_ETLApplicationConfigEntry> it = listApps.iterator();
        // Ids are comma-joined with a trailing comma. For example, apps a and b give "a,b,", which
        // becomes "a,b" after the trim below.
        String applicationIds = "";
        while(it.hasNext()){
            P_ETLApplicationConfigEntry appConfig = it.next();
            if (dao.isDesignerUser(appConfig)){
                applicationIds += appConfig.getApplicationId()+",";
            }
        }
        // 将当前用户可设计的应用id放入请求中,供分类查询使用
        if (StringUtils.isNotBlank(applicationIds)){
            // When the user can design no application, nothing is put, so the request keeps any
            // earlier "applicationIds" value.
            applicationIds = applicationIds.substring(0,applicationIds.length()-1);
            RequestUtil.put("applicationIds",applicationIds);
        }
        // Direct children of nodeId in the ".ruleCategory" tree, narrowed by appId and system.
        List<AppServiceCategoryEntry> objList = categoryDao.regexListSubNodesByNodeId(categoryId, nodeId,appId,system);
        docColl = parseCategoryNodes(objList,nodeId,appId,system);
        return docColl;
    }

    /**
     * Converts category entries into menu documents, descending depth-first: every non-leaf node
     * triggers another getRuleCategory call for its own children.
     */
    private List<Document> parseCategoryNodes(List<AppServiceCategoryEntry> objList,String nodeId,String appId,int system) throws Exception {
        String categoryId = ".ruleCategory";
        List<Document> docColl = new ArrayList<>();
        for(AppServiceCategoryEntry objItem:objList){
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = false;
            isLeaf = categoryDao.regexIsLeafNode(categoryId,nodeItemId,appId,system);
            Document doc = new Document();
            doc.put("label", nodeName);
            // The composite nodeId packs the id and text. For example, id "n1" with text "Check"
            // becomes "rule#n1#Check".
            doc.put("nodeId", "rule#"+nodeItemId+"#"+nodeName);
            doc.put("id", objItem.getId());
            doc.put("props", "rule");
            doc.put("applicationId", objItem.getApplicationId());
            // The count is always 0 for rule nodes.
            doc.put("count",0);
            // Only non-leaf nodes receive a "children" key, so leaves carry no children field at
            // all.
            if (!isLeaf){
                doc.put("children",getRuleCategory(nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }
    /**
     * 根据id删除一个或多个应用
     *
     */
    @RestConfig(configName = "根据ids删除一个或多个应用", method = "POST", url = "/delete")
    @Params(
            value = {
                    @Param(
                            id = "ids",
                            name = "唯一id多个逗号分隔",
                            required = true
                    )
            }
    )
    @SuppressWarnings("unchecked")
    public DocAndView deleteAppsById() throws Exception {
        // Both counters feed the final message; skipCount covers all three skip reasons below, not
        // only applications that still have processes.
        int skipCount = 0;
        int successCount  =0;
        String ids = RequestUtil.getString("ids");
        // Splitting into a set means duplicate ids are processed once. For example, "a,b,a"
        // handles a and b.
        Set<String> idList = CommonUtil.splitAsSet(ids,",");
        for(String id:idList){
            //先校验应用是否存在
            P_ETLApplicationConfigEntry applicationConfig= dao.getById(id);
            if (Objects.isNull(applicationConfig)) {
                skipCount++;
                continue;
            }
            //校验当前用户是否有设计权限
            if (!dao.isDesignerUser(applicationConfig)) {
                skipCount++;
                continue;
            }
            //判断应用下的流程是否都已停用
            String applicationId = applicationConfig.getApplicationId();
            // Any process model of this application whose state is not "0" blocks deletion of the
            // whole application.
            int nonDisabledCount = processModelConfigDao.getCountByFilters(Filters.and(Filters.eq("applicationId", applicationId), Filters.ne("state", "0")));
            if (nonDisabledCount>0) {
                skipCount++;
                continue;
            }
            // The returned number of removed records is only logged; each application adds one to
            // successCount regardless of that number.
            int i = dao.deleteByApplicationId(applicationId,true);
            LogUtil.info("ETL应用("+applicationId+")删除成功,共("+i+")条数据!");
            successCount++;
        }
        return ViewUtil.getSuccessView("成功删除( "+successCount+")个应用,应用还有流程而跳过( "+skipCount+" )条应用!");
    }

    /**
     * 根据id获取应用对象
     *
     */
    @RestConfig(configName = "根据id获取应用", method = "GET", url = "/getById")
    @Params(
            value = {
                    @Param(
                            id = "id",
                            name = "唯一id多个逗号分隔",
                            required = true
                    )
            }
    )
    public DocAndView getById(String id) throws Exception {
        // The entry is serialized as found; this method does not check for null.
        P_ETLApplicationConfigEntry appObj= dao.getById(id);
        return ViewUtil.getJsonView(appObj);
    }

    /**
     * 根据applicationId获取应用对象
     *
     */
    @RestConfig(configName = "根据applicationId获取应用", method = "GET", url = "/getByApplicationId")
    @Params(
            value = {
                    @Param(
                            id = "applicationId",
                            name = "应用applicationId",
                            required = true
                    )
            }
    )
    public DocAndView getByApplicationId(String applicationId) throws Exception {
        P_ETLApplicationConfigEntry appObj= dao.getAppByApplicationId(applicationId);
        return ViewUtil.getJsonView(appObj);
    }
    /**
     * 返回应用的信息
     *
     */
    @RestConfig(configName = "获取应用的权限信息", method = "GET", url = "/info")
    @Params(
            value = {
                    @Param(
                            id = "applicationId",
                            name = "应用applicationId",
                            required = true
                    )
            }
    )
    public DocAndView getApplicationInfo(String applicationId) throws Exception {
        // An unknown applicationId yields an error view instead of a null body.
        P_ETLApplicationConfigEntry appObj= dao.getAppByApplicationId(applicationId);
        if (appObj==null){
            return ViewUtil.getErrorView("应用("+applicationId+")不存在!");
        }
        Document returnDoc = new Document();
        // The designer flag is evaluated for the current user, letting the client decide whether
        // to allow editing.
        returnDoc.put("designer",dao.isDesignerUser(appObj));
        returnDoc.put("applicationName",appObj.getApplicationName());
        return ViewUtil.getJsonView(returnDoc);
    }
    /**
     * 保存或更新应用对象
     *
     */
    @RestConfig(configName = "保存或更新应用", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // The comma-separated "designer" value in the context document is replaced by a list
        // before the entry is built from the request.
        AppContext.getContextDocument().put("designer",CommonUtil.splitAsList(AppContext.getContextDocument().getString("designer"),","));
        P_ETLApplicationConfigEntry obj = RequestUtil.getBean(P_ETLApplicationConfigEntry.class);
        String id = RequestUtil.getString("id");
        String applicationId = RequestUtil.getString("applicationId");
        // A blank id means create, so the applicationId must not be used yet. Otherwise this is an
        // update, and it conflicts only when a different record (ids compared case-insensitively)
        // already holds the applicationId.
        if (StringUtils.isBlank(id)){
            P_ETLApplicationConfigEntry appConfig = dao.getAppByApplicationId(applicationId);
            if (appConfig!=null){
                return ViewUtil.getErrorView("应用id("+applicationId+")已经存在请更换其他id!");
            }
        }else{
            P_ETLApplicationConfigEntry appConfig = dao.getAppByApplicationId(applicationId);
            if (appConfig!=null && !appConfig.getId().equalsIgnoreCase(id)){
                return ViewUtil.getErrorView("应用id("+applicationId+")已经存在请更换其他id!");
            }
        }
        // The same call persists both new and updated entries.
        dao.save(obj);
        return ViewUtil.getSuccessView("保存成功");
    }
    /**
     * 根据applicationId下载应用对应的bson数据包
     *
     */
    @RestConfig(configName = "打包并下载应用", method = "GET", url = "/download")
    @Params(
            value = {
                    @Param(
                            id = "applicationId",
                            name = "唯一应用applicationId",
                            required = true
                    )
            }
    )
    @SuppressWarnings("unchecked")
    public DocAndView download(String applicationId) throws Exception {
        // The existence and designer-permission checks both run before any data is read.
        DocAndView dv = null;
        //检查应用是否存在以及当前用户是否有设计权限
        P_ETLApplicationConfigEntry applicationConfig = dao.getAppByApplicationId(applicationId);
        if (Objects.isNull(applicationConfig)) {
            return ViewUtil.getErrorView("应用("+applicationId+")不存在!");
        }
        if (!dao.isDesignerUser(applicationConfig)){
            return ViewUtil.getErrorView("当前用户没有操作应用id(" + applicationId + ")的权限", 500);
        }
        List<Document> allOutdocs = new ArrayList<>();
        // Scans every table whose upper-cased name starts with "P_ETL" and takes the rows whose
        // applicationId matches. Each row is wrapped as {tableName: row} so the import side knows
        // where to write it.
        String dbName = dao.getDB().getName();
        List<Document> tableDocs = MongoUtil.listAllTables(dbName);
        Bson filters = Filters.eq("applicationId", applicationId);
        for(Document tableDoc:tableDocs){
            String tableName = tableDoc.getString("tableName");
            if (tableName.toUpperCase().startsWith("P_ETL")){
                List<Document> outdocs = MongoUtil.listDocs(dbName,tableName,filters);
                for(Document outdoc:outdocs){
                    Document tmpoutdoc = new Document();
                    tmpoutdoc.put(tableName,outdoc);
                    allOutdocs.add(tmpoutdoc);
                }
            }
        }
        // Action URL configs are matched by "appId" rather than "applicationId".
        String tableName = BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class);
        filters = Filters.eq("appId", applicationId);
        List<Document> outdocs = MongoUtil.listDocs(dbName,tableName,filters);
        for(Document outdoc:outdocs){
            Document tmpoutdoc = new Document();
            tmpoutdoc.put(tableName,outdoc);
            allOutdocs.add(tmpoutdoc);
        }
        tableName = BeanUtil.getBeanTableName(AppServiceCategoryEntry.class);
        // Only this application's two category trees are exported, identified by the categoryId
        // values "<applicationId>.processCategory" and "<applicationId>.ruleCategory".
        filters = Filters.or(Filters.eq("categoryId", applicationId+".processCategory"),
                Filters.eq("categoryId", applicationId+".ruleCategory"));
        outdocs = MongoUtil.listDocs(dbName,tableName,filters);
        for(Document outdoc:outdocs){
            Document tmpoutdoc = new Document();
            tmpoutdoc.put(tableName,outdoc);
            allOutdocs.add(tmpoutdoc);
        }
        // The application's properties are appended last, wrapped the same way.
        tableName = BeanUtil.getBeanTableName(P_AppPropertiesEntry.class);
        filters = Filters.eq("applicationId", applicationId);
        outdocs = MongoUtil.listDocs(dbName,tableName,filters);
        for(Document outdoc:outdocs){
            Document tmpoutdoc = new Document();
            tmpoutdoc.put(tableName,outdoc);
            allOutdocs.add(tmpoutdoc);
        }

        // Despite the .bson suffix, the payload is the UTF-8 JSON text of the wrapped documents.
        // The file name is applicationId, "_" and a yyMMddHHmm timestamp.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(allOutdocs).getBytes("utf-8"));
        dv = ViewUtil.getFileStreamView(applicationId+"_"+ DateTimeUtil.getNow("yyMMddHHmm")+".bson", is);

        return dv;
    }



    /**
     * 导入数据
     *
     */
    @RestConfig(configName = "导入打包的应用数据包", method = "POST", url = "/import")
    @SuppressWarnings("unchecked")
    public DocAndView importDataFromBson() throws Exception {
        int i = 0;
        // fileList holds a single attachment record id; the physical path is the record's base
        // directory followed by its file path.
        String fileList = RequestUtil.getString("fileList");
        String installOption = RequestUtil.getString("installOption");
        if (StringUtils.isNotBlank(fileList)) {
            P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
            String baseFileDir = AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
            String srcFullPath = baseFileDir + attachObj.getFilePath();
            File bsonFile = FileUtils.getFile(srcFullPath);
            if (bsonFile.exists()) {
                LogUtil.info("安装ETL应用包:" + srcFullPath);
                // The file is read as UTF-8 JSON and parsed into documents, matching the
                // wrapped-document array that /download produces.
                String jsonStr = org.apache.commons.io.FileUtils.readFileToString(bsonFile, "utf-8");
                List<Document> indocs = JsonUtil.jsonArray2docs(jsonStr);
                // installOption is passed through unchanged, and the returned count is reported to
                // the caller.
                i = ImportDataService.importData(installOption, indocs);
                // The uploaded package is deleted once the import call returns.
                bsonFile.delete();
                // A "clearCache" cluster command for the action map cache, with key "clear", is
                // sent so that other nodes drop cached mappings that may predate the imported
                // data.
                Document paramsDoc = new Document();
                paramsDoc.put("configName", CacheFactory.ActionMapConfigCache);
                paramsDoc.put("key", "clear");
                ClusterCommandUtil.sendClusterCommand("clearCache", paramsDoc);
                return ViewUtil.getSuccessView("成功导入("+i+")条数据,并已清除所有API以及流程的缓存数据!");
            } else {
                bsonFile.delete();
                return ViewUtil.getErrorView("应用安装失败,请查看控制台日志!");
            }
        } else {
            // A blank fileList returns the same generic error as a missing file.
            return ViewUtil.getErrorView("应用安装失败,请查看控制台日志!");
        }
    }
}
