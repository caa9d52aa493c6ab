/*
 * Serves menu trees for one or more menu categories, trimmed to what the current user's permission
 * ids allow. The /tree endpoint starts listAllChildrenMenuData at "root" for each category. That
 * method recurses into non-leaf items and, for each kept item, substitutes server placeholders in
 * its url. It then fills the label, value, id and menuPath fields, strips internal fields, and
 * optionally lets an event script rewrite the item. getMenuPath builds the slash-joined name chain
 * by walking parent links up to "root".
 */
package cn.dornetec.designer.appmenu.controller;

import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.designer.appmenu.service.AppMenuUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "AppBaseMenuRest", beanName = "应用菜单读取服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base/menu")
public class AppBaseMenuRest {
    @NotAutowired
    private IAppMenuItemConfigDao menuItemDao = AppMenuUtil.getAppMenuItemConfigDao();

    /**
     * Tree返回结构的数据
     */
    @RestConfig(configName = "获取菜单的JSON", method = "GET", url = "/tree")
    @Params({@Param(id = "categoryId", name = "菜单分类的Id(多个逗号分隔)", required = true)})
    public DocAndView listAllRecordJsonData(String categoryId) throws Exception {
        // A single category returns a bare list. Several return a Document keyed per category,
        // with dots turned into underscores so each key stays a plain field name: "a.b,c" gives
        // keys "a_b" and "c".
        if (categoryId.indexOf(",") == -1) {
            List<P_AppMenuItemConfigEntry> objs = listAllChildrenMenuData(categoryId, "root");
            return ViewUtil.getJsonView(objs);
        } else {
            Document returnDoc = new Document();
            String[] categoryIds = categoryId.split(",");
            for (String categoryIdItem : categoryIds) {
                List<P_AppMenuItemConfigEntry> objs = listAllChildrenMenuData(categoryIdItem, "root");
                categoryIdItem = categoryIdItem.replace(".", "_");
                returnDoc.put(categoryIdItem, objs);
            }
            return ViewUtil.getJsonView(returnDoc);
        }
    }

    /**
     * Recursively builds the subtree under nodeId that the current user may see. Each level runs
     * its own listSubMenusByNodeId query. Each visible item also costs an isLeafMenu call and
     * one getByNodeId lookup per ancestor level for its path.
     */
    private List<P_AppMenuItemConfigEntry> listAllChildrenMenuData(String categoryId, String nodeId) throws Exception {
        List<P_AppMenuItemConfigEntry> docColl = new ArrayList<>();
        // The permission ids are read again on every recursive call, once per tree level.
        List<String> userPermissionId = AppContext.getUserContext().getPermissionId();
        List<P_AppMenuItemConfigEntry> objs = menuItemDao.listSubMenusByNodeId(categoryId, nodeId);
        for (P_AppMenuItemConfigEntry obj : objs) {
            String subNodeId = obj.getNodeId();
            String permission = obj.getPermission();
            String excPermission = obj.getExcPermission();
            String eventCode = obj.getEventCode();

            //如果用户不具备权限或者用户具备了排除的权限就不获取了，直接跳过
            if (StringUtils.isNotBlank(excPermission) &&
                    CommonUtil.hasCommonMembers(userPermissionId, CommonUtil.splitAsList(excPermission, ","))) {
                continue;
            } else if (StringUtils.isNotBlank(permission) &&
                    !CommonUtil.hasCommonMembers(userPermissionId, CommonUtil.splitAsList(permission, ","))) {
                continue;
            }

            // The leaf flag is computed before recursing, so leaf items cost no subtree query.
            boolean isLeaf = menuItemDao.isLeafMenu(categoryId, subNodeId);
            obj.setLeafFlag(isLeaf);
            if (!isLeaf) {
                obj.setChildren(listAllChildrenMenuData(categoryId, subNodeId));
            }

            String url = obj.getUrl();
            if (StringUtils.isNotBlank(url)) {
                // The {host}, {ip} and {port} placeholders resolve to the serving node, so the
                // same stored url works on every server.
                url = url.replace("{host}", ServerContext.getCurrentServerHost());
                url = url.replace("{ip}", ServerContext.getCurrentServerIP());
                url = url.replace("{port}", ServerContext.getCurrentServerPort());
                obj.setUrl(url);
            }
            obj.setLabel(obj.getMenuName());
            obj.setValue(obj.getNodeId());
            // The id joins category and node, e.g. "sys#n1", which keeps ids distinct when several
            // categories are returned together.
            obj.setId(new StringBuilder().append(categoryId).append("#").append(obj.getNodeId()).toString());
            obj.setMenuPath(getMenuPath(categoryId, obj.getNodeId()));

            // 去掉无用的属性
            obj.setCreateTime(null);
            // These fields are cleared before the event script runs, so the script never sees
            // them.
            obj.setEditTime(null);
            obj.setCreator(null);
            obj.setCreatorName(null);
            obj.setEditorName(null);
            obj.setEditor(null);
            // The script source was copied into eventCode at the top of the loop body, so clearing
            // the bean field does not stop the script below.
            obj.setEventCode(null);
            obj.setRemark(null);

            //如果有eventCode则执行脚本
            if (StringUtils.isNotBlank(eventCode)) {
                try {
                    Document menuDoc = DocumentUtil.bean2Doc(obj);
                    Document returnDoc = DynamicCodeUtil.executeApplicationMenuEvent(menuDoc, eventCode);
                    // Fields returned by the script override the menu's own. obj is replaced only
                    // after the conversion succeeds, so any exception leaves the item as it was
                    // before the script, and it is still added.
                    menuDoc.putAll(returnDoc);
                    obj = DocumentUtil.doc2Bean(menuDoc, P_AppMenuItemConfigEntry.class);
                } catch (Exception e) {
                    ExceptionUtil.log(e);
                }
            }

            // Permission fields are removed only after the script, which can therefore read them,
            // and they never reach the client.
            obj.setPermission(null);
            obj.setExcPermission(null);
            docColl.add(obj);
        }
        return docColl;
    }

    /**
     * Recurses once per ancestor, one getByNodeId per level, stopping at a parent id equal to
     * "root" in any case. Example: "Users" under "System" under root gives "System/Users".
     */
    public String getMenuPath(String categoryId, String nodeId) throws Exception {
        P_AppMenuItemConfigEntry menuItem = menuItemDao.getByNodeId(categoryId, nodeId);
        String menuName = menuItem.getMenuName();
        String parentNodeId = menuItem.getParentNodeId();
        if (parentNodeId.equalsIgnoreCase("root")) return menuName;
        else {
            menuItem = menuItemDao.getByNodeId(categoryId, parentNodeId);
            return new StringBuilder().append(getMenuPath(categoryId, parentNodeId)).append("/").append(menuName).toString();
        }
    }

}
