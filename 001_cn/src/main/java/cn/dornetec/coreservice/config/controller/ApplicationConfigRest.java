/*
 * Serves the REST endpoints for application configuration records: paging and listing apps,
 * counting apps per category, deleting, fetching, saving and checking appId uniqueness. The
 * listing endpoints load entries through dao and then drop entries in place with an iterator. They
 * use hiddenCoreApp and, for the category and full listings, dao.isDesignerUser, before adding
 * count fields from appVersionDao or actionUrlConfigDao. listAllApps may append an extra entry
 * through addNewAppMenu after filtering, so that entry is never filtered out. save checks appId
 * uniqueness before writing, then links icon and file attachments to the id of the document just
 * saved.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.designer.version.dao.IAppVersionDao;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ApplicationConfigRest", beanName = "应用管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ApplicationConfigRest {

    /**
     * 注入私有的变量
     */
    private IApplicationConfigDao dao; //底层的应用配置Dao
    /**
     * Reads the AppCategory node tree that listAppCategorys walks. Like the other DAOs it is never
     * assigned in this class, so every endpoint relies on it already being set when called.
     */
    private ICategoryTreeDao nodeTreeDao;
    /**
     * Supplies the per-appId version count that listAppsByPage writes into each page entry.
     */
    private IAppVersionDao appVersionDao;
    /**
     * Also supplies the per-appId serviceCount added by listAllApps.
     */
    private IActionUrlConfigDao actionUrlConfigDao; //服务配置Dao

    @RestConfig(configName = "分页查询应用", method = "GET", url = "/rest/core/apps/listByPage")
    public DocAndView listAppsByPage() throws Exception {
        IBasePageBean<Document> pageBean = dao.listDocsByPage();
        // Hidden apps are removed from the fetched page itself, so a page can hold fewer entries
        // than were fetched. The iterator's remove is used because removing from the list inside a
        // for-each loop could throw ConcurrentModificationException.
        Iterator<Document> it = pageBean.getPageDocs().iterator();
        while (it.hasNext()) {
            Document doc = it.next();
            if (hiddenCoreApp(DocumentUtil.doc2Bean(doc, P_ApplicationConfigEntry.class))) {
                it.remove();
            }
        }
        for (Document doc : pageBean.getPageDocs()) {
            String appId = doc.getString("appId");
            // The count is stored as a string, so 3 versions become "3", whereas serviceCount in
            // listAllApps is put in as returned.
            String versionCount = String.valueOf(appVersionDao.getCountByAppId(appId));
            doc.put("versionCount", versionCount);
        }
        return ViewUtil.getJsonView(pageBean.toJson());
    }

    @RestConfig(configName = "根据分类列出所有应用列表", method = "GET", url = "/rest/core/apps")
    @Params({
            @Param(id = "categoryId", name = "应用所属分类的唯一nodeid传myapps表示显示我权开发的应用", required = false)
    })
    public DocAndView listAllApps(String categoryId) throws Exception {
        List<P_ApplicationConfigEntry> listApps = null;
        // Blank or "*" lists every app. "myapps" in any case (e.g. "MyApps") lists the caller's
        // own apps, and any other value is treated as a category node id.
        if (StringUtils.isBlank(categoryId) || categoryId.equalsIgnoreCase("*")) {
            listApps = dao.listAllApps();
        } else {
            if (categoryId.equalsIgnoreCase("myapps")) {
                listApps = dao.listMyApps();
            } else {
                listApps = dao.listAppsByTypes(categoryId);
            }
        }
        // An entry is kept only if dao.isDesignerUser accepts it and hiddenCoreApp does not hide
        // it.
        Iterator<P_ApplicationConfigEntry> it = listApps.iterator();
        while (it.hasNext()) {
            P_ApplicationConfigEntry appConfig = it.next();
            if (!dao.isDesignerUser(appConfig)) {
                it.remove();
            } else {
                if(hiddenCoreApp(appConfig)) {
                    it.remove();
                }
            }
        }
        // Runs after filtering, so the optional "new" entry is kept whenever the cache enables it,
        // and it then receives a serviceCount looked up for appId "new".
        addNewAppMenu(listApps);
        List<Document> appDocs = DocumentUtil.beans2Docs(listApps);
        for (Document appDoc : appDocs) {
            appDoc.put("serviceCount", actionUrlConfigDao.getCountByAppId(appDoc.getString("appId")));
        }
        return ViewUtil.getJsonView(appDocs);
    }

    /**
     * Hiding applies only when config system.config.hidden is "true" in any case (default
     * "false"). In that case an app is hidden if its appId is among ServerContext's core app ids
     * or its appType is "0" or "2"; with the flag unset, nothing is hidden.
     */
    private boolean hiddenCoreApp(P_ApplicationConfigEntry appConfig) {
        String hiddenCoreAppFlag = ConfigUtil.getConfig("system.config.hidden","false");
        if (hiddenCoreAppFlag.equalsIgnoreCase("true")) {
            if(ServerContext.getCoreAppIds().contains(appConfig.getAppId()) ||
                            appConfig.getAppType().equals("0") || appConfig.getAppType().equals("2")
            ) {
                return true;
            }
        }
        return false;
    }

    private void addNewAppMenu(List<P_ApplicationConfigEntry> apps) throws Exception {
        // 通过缓存来控制是否显示/隐藏    "创建新应用"菜单项
        HashMap<String, String> mapinfo = (HashMap<String, String>) CacheFactory.get("SystemInfoCache", "LogMapInfo");
        // The menu item is added only when the cached map's newApp value is present and not "0";
        // any other value, such as "1", enables it.
        if (mapinfo.get("newApp") == null || mapinfo.get("newApp").equals("0")) {
            return;
        }
        // The extra entry carries only a name, appId "new" and an icon path under the web project
        // name; no id or appType is set on it.
        P_ApplicationConfigEntry obj = new P_ApplicationConfigEntry();
        obj.setAppName("创建新应用");
        obj.setAppId("new");
        obj.setIcon(SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/new.png");
        apps.add(obj);

    }

    @RestConfig(configName = "列出API开发左则应用的所有分类及数量", method = "GET", url = "/rest/core/apps/categorys")
    public DocAndView listAppCategorys() throws Exception {
        String userId = AppContext.getUserId();
        List<Document> returnDocs = new ArrayList<Document>();
        List<Document> categoryDocs = nodeTreeDao.listAllNodes("AppCategory", "");
        for (Document cateDoc : categoryDocs) {
            String nodeId = cateDoc.getString("nodeId");
            String showUserIds = cateDoc.getString("showUserIds");
            // Wrapping the list in commas and appending the creator makes contains match whole ids
            // only. For example, showUserIds "u1,u12" with creator "admin" gives ",u1,u12,admin,",
            // which matches user u12 through ",u12," but not user u2. A missing showUserIds
            // becomes the text "null" inside the string.
            showUserIds = "," + showUserIds + "," + cateDoc.getString("creator") + ",";
            // System super admins see every category; other users skip any category that neither
            // lists them nor was created by them.
            if (!showUserIds.contains("," + userId + ",") && !AppContext.getUserContext().isSystemSuperAdmin()) {
                continue;
            }
            // number counts the apps left after the same designer and hidden filters as
            // listAllApps, without the "new" menu entry.
            List<P_ApplicationConfigEntry> listApps = dao.listAppsByTypes(nodeId);
            Iterator<P_ApplicationConfigEntry> it = listApps.iterator();
            while (it.hasNext()) {
                P_ApplicationConfigEntry appConfig = it.next();
                if (!dao.isDesignerUser(appConfig)) {
                    it.remove();
                } else {
                    if(hiddenCoreApp(appConfig)) {
                        it.remove();
                    }
                }
            }
            cateDoc.put("number", listApps.size());
            returnDocs.add(cateDoc);
        }
        return ViewUtil.getJsonView(returnDocs);
    }

    @RestConfig(configName = "根据ids删除一个或多个应用", method = "POST", url = "/rest/core/apps/delete")
    @Params({
            @Param(id = "ids", name = "唯一id多个逗号分隔", required = true)
    })
    public DocAndView deleteAppsById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // ids is a comma-separated list read from the request; the number field reports what
        // dao.deleteByIds returned.
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestConfig(configName = "根据id获取应用", method = "GET", url = "/rest/core/apps/{id}")
    @Params({
            @Param(id = "id", name = "唯一id多个逗号分隔", required = true)
    })
    public DocAndView getById(@GetParam(value="id") String id) throws Exception {
        P_ApplicationConfigEntry actionConfig = dao.getAppById(id);
        DocAndView dv;
        // A missing record yields an error view naming the requested id rather than a JSON body.
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestConfig(configName = "保存或更新应用", method = "POST", url = "/rest/core/apps/save")
    @Params({
            @Param(id = "icon", name = "应用的图标路径"),
            @Param(id = "fileList", name = "要保留的附件路径")
    })
    public DocAndView save() throws Exception {
        P_ApplicationConfigEntry obj = RequestUtil.getBean(P_ApplicationConfigEntry.class);
        String id = RequestUtil.getString("id");
        String appId = RequestUtil.getString("appId");
        // A new record (blank id) is rejected if any app already uses appId. An update is rejected
        // only when appId belongs to a record whose id differs, compared ignoring case, so
        // re-saving an app under its own appId passes.
        if (StringUtils.isBlank(id)) {
            P_ApplicationConfigEntry appConfig = dao.getAppByAppId(appId);
            if (appConfig != null) {
                return ViewUtil.getErrorView("应用id(" + appId + ")已经存在请更换其他id!");
            }
        } else {
            P_ApplicationConfigEntry appConfig = dao.getAppByAppId(appId);
            if (appConfig != null && !appConfig.getId().equalsIgnoreCase(id)) {
                return ViewUtil.getErrorView("应用id(" + appId + ")已经存在请更换其他id!");
            }
        }
        Document doc = dao.save(obj);
        // The attachment steps need the id of the stored document, which for a new record exists
        // only after dao.save, so they must come after it.
        String parentDocId = DocumentUtil.getDocumentId(doc);
        String icon = RequestUtil.getString("icon");
        // Each attachment step runs only when its request parameter is non-blank.
        if (StringUtils.isNotBlank(icon)) {
            AttachmentUtil.deleteOtherAttachmentByFilePath(icon, parentDocId);
        }
        String fileList = RequestUtil.getString("fileList");
        if (StringUtils.isNotBlank(fileList)) {
            AttachmentUtil.updateParentDocId(fileList, parentDocId);
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        // state true and msg 1 are returned on every save that gets this far; the duplicate check
        // holds the only error views in this method.
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    @RestConfig(configName = "验证应用ID是否已存在", method = "POST", url = "/rest/core/apps/validate")
    @Params({
            @Param(id = "id", name = ""),
            @Param(id = "fieldName", name = "字段名不能为空", required = true),
            @Param(id = "fieldValue", name = "字段值不能为空", required = true)
    })
    public DocAndView validate() throws Exception {
        String id = RequestUtil.getString("id");
        String fieldName = RequestUtil.getString("fieldName");
        String fieldValue = RequestUtil.getString("fieldValue");
        // id, fieldName and fieldValue go to dao.isExistAppId unchanged, and state carries its
        // boolean result as is.
        boolean isExist = dao.isExistAppId(id, fieldName, fieldValue);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", isExist);
        return docAndView;
    }

}
