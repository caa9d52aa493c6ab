/*
 * Serves three GET endpoints for the portal home page: badge counts for the left menu, the unread
 * warning count with a system validity notice, and the list of module cards the user may open.
 * Each handler reads the current user from AppContext and queries one or more of the four DAO
 * fields or SystemModulesUtil. It then builds a Document and returns it through ViewUtil as JSON.
 * The module list joins built-in cards, filtered by the private checkHasModule test, with entries
 * from the ProductHomePageModules configuration, filtered by the user's role codes.
 */
package cn.dornetec.designer.homepage;

import cn.dornetec.designer.notice.dao.IAppNoticesDao;
import cn.dornetec.designer.notice.model.P_AppNoticesEntry;
import cn.dornetec.designer.task.dao.IAppTaskDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.message.dao.IWarningMessageDao;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "DevPortalIndexRest", beanName = "Portal首页数量以及模块显示", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class DevPortalIndexRest {
    private IAppNoticesDao appNoticesDao;
    private IAppTaskDao appTaskDao;
    private IWarningMessageDao warningMessageDao;
    private IPlatformTemlateConfigDao platformTemlateConfigDao;

    @RestConfig(configName = "Portal左则菜单消息数统计", method = "GET", url = "/rest/base/portal/menu/count")
    public DocAndView getMenuCount() throws Exception {
        String userId = AppContext.getUserId();
        int count = 0;
        // 消息数量
        List<P_AppNoticesEntry> notices = appNoticesDao.listTopNews(userId, 20);
        // A notice counts as unread when the user id is not in its comma-separated read list.
        // Wrapping both sides in commas forces a whole-item match: readUser "u1,u12" becomes
        // ",u1,u12,", so user "u1" matches ",u1," while user "u2" finds nothing and adds one. A
        // null read list becomes ",null," and so counts as unread.
        for (P_AppNoticesEntry notice : notices) {
            String readUserList = "," + notice.getReadUser() + ",";
            if (readUserList.indexOf("," + userId + ",") == -1) {
                count++;
            }
        }
        // 任务数量
        int taskCount = 0;
        // The task count is just the size of the returned list; this method applies no per-user
        // filter.
        List<Document> tasks = appTaskDao.listAllTaskForBoard(60, "1");
        taskCount = tasks.size();
        // 如果系统有平台管理节点权限则显示
        boolean platform = true;
        // 如果是系统管理员则始终有平台管理模块
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            // Without super-admin rights the flag stays true only when the user's module string is
            // non-blank and contains "platform". The test is a plain substring search, not a split
            // on separators.
            String userModules = AppContext.getUserContext().getModules();
            if (StringUtils.isBlank(userModules)) {
                platform = false;
            } else if (userModules.indexOf("platform") == -1) {
                platform = false;
            }
        }
        Document returnDoc = new Document();
        returnDoc.put("noticeCount", count);
        returnDoc.put("taskCount", taskCount);
        // datasource is sent as true on every call, unlike the computed platform flag.
        returnDoc.put("datasource", true);
        returnDoc.put("platform", platform);
        return ViewUtil.getJsonView(returnDoc);
    }


    @RestConfig(configName = "Portal顶部预警消息统计", method = "GET", url = "/rest/base/portal/warning/count")
    public DocAndView getWarningCount() throws Exception {
        // 预警消息数量
        int warningCount = 0;
        List<P_WarningMessageEntry> messages = warningMessageDao.listUnReadMessage(AppContext.getUserId());
        warningCount = messages.size();
        // 有效期
        String warningMessage = "";
        Document returnDoc = new Document();
        String endDate = SystemModulesUtil.getSystemEndDate();
        // 7天
        Date nowDate = DateTimeUtil.addDateTime(DateTimeUtil.getNow(), Calendar.DAY_OF_MONTH, -7);
        // endDate is used as a string and checked against the current time moved back seven days
        // and formatted as "yyyy-MM-dd HH:mm:ss". The message is filled only when
        // DateTimeUtil.startTimeGreaterEndTime returns true for that pair.
        if (DateTimeUtil.startTimeGreaterEndTime(DateTimeUtil.formatDateTime(nowDate, "yyyy-MM-dd HH:mm:ss"), endDate)) {
            warningMessage = "警告:系统有效期将在" + endDate + "后到期，请联系更换!";
        }
        // When no validity warning applies, the field is sent as an empty string rather than left
        // out.
        returnDoc.put("warningMessage", warningMessage);
        returnDoc.put("warningCount", warningCount);
        return ViewUtil.getJsonView(returnDoc);
    }


    @RestConfig(configName = "Portal列出所有可用的模块列表", method = "GET", url = "/rest/base/portal/modules")
    public DocAndView listModule() throws Exception {
        List<Document> docs = new ArrayList<Document>();
        List<String> showApps = SystemModulesUtil.getConfigShowModules();
        List<String> modulesList = SystemModulesUtil.getSystemModules();
        // 系统有效期到期则返回错误信息
        String endDateStr = SystemModulesUtil.checkSystemEndDate();
        // checkSystemEndDate yields "ok" while the system is valid. Any other text is returned to
        // the client as the error message, and no cards are built.
        if (!endDateStr.equals("ok")) {
            return ViewUtil.getErrorView(endDateStr);
        }
        // The card order in the response is fixed: data source, ETL, designer, SAP, configured
        // menu entries, then user management last. Each built-in card appears only when
        // checkHasModule passes for its module id ("ds", "etl", "designer", "sap", "org").
        Document doc = new Document();
        if (checkHasModule(modulesList, showApps, "ds")) {
            doc.put("id", "datasource");
            doc.put("title", "数据源管理");
            doc.put("description", "对数据集成流程中用到的数据源进行统一配置和链接");
            doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/db3.png");
            doc.put("backgroundColor", "#fff");
            docs.add(doc);
        }
        if (checkHasModule(modulesList, showApps, "etl")) {
            doc = new Document();
            doc.put("id", "etl");
            doc.put("title", "数据集成开发");
            doc.put("description", "通过可视化的拖、拉、拽实现异构数据源之间的数据集成,同时对数据进行清洗、转换、传输等操作");
            doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/sql.png");
            doc.put("backgroundColor", "#ffffff");
            docs.add(doc);
        }
        // A fresh Document is created before the designer test. This keeps the data source card
        // added above from being overwritten when the ETL branch was skipped.
        doc = new Document();
        if (checkHasModule(modulesList, showApps, "designer")) {
            doc.put("id", "application");
            doc.put("title", "数据服务开发平台");
            doc.put("description", "本平台可以低代码快速进行数据服务API的发布，实现数据的快速服务化");
            doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/designer.png");
            doc.put("backgroundColor", "#ffffff");
            docs.add(doc);
        }
        if (checkHasModule(modulesList, showApps, "sap")) {
            doc = new Document();
            doc.put("id", "sap");
            doc.put("title", "SAP链接器");
            doc.put("description", "通过SAP RFC快速链接SAP并发布API");
            doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/sap.png");
            // Only the SAP card carries a count field, fixed at 0.
            doc.put("count", 0);
            doc.put("backgroundColor", "#ffffff");
            docs.add(doc);
        }
        // 从配置表中获取菜单，如果菜单配置了角色，则仅当前用户拥有其中角色时显示
        String jsonStr = platformTemlateConfigDao.getByConfigId("ProductHomePageModules").trim();
        if (StringUtils.isNotBlank(jsonStr) && jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
            // 当前用户的角色
            List<String> currentUserRoles = AppContext.getUserContext().getRolesCode();
            List<Document> myDocs = JsonUtil.jsonArray2docs(jsonStr);
            for (Document menuDoc : myDocs) {
                // An entry with a blank role is shown to everyone. Otherwise its role text is
                // split by CommonUtil.splitAsList, and the entry is kept only when
                // CommonUtil.hasCommonMembers finds a code it shares with the current user's
                // roles. Entries are added as parsed, with no card fields checked.
                String role = DocumentUtil.getString(menuDoc, "role");
                if (StringUtils.isNotBlank(role)) {
                    List<String> roleList = CommonUtil.splitAsList(role);
                    if (CommonUtil.hasCommonMembers(roleList, currentUserRoles)) {
                        docs.add(menuDoc);
                    }
                } else {
                    docs.add(menuDoc);
                }
            }
        }
        if (checkHasModule(modulesList, showApps, "org")) {
            doc = new Document();
            doc.put("id", "org");
            doc.put("title", "用户及权限管理");
            doc.put("description", "对平台的组织、用户、角色、权限进行管理");
            doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/user2.png");
            doc.put("backgroundColor", "#fff");
            docs.add(doc);
        }

        return ViewUtil.getJsonView(docs);
    }

    /**
     * A module passes when the system module list contains its id or the wildcard "*", and the
     * configured show list either contains the id or is empty. For example, with modules ["*"] and
     * show list [] every id passes. With modules ["ds","etl"] and show list ["etl"], only "etl"
     * passes.
     */
    private boolean checkHasModule(List<String> modulesList, List<String> showApps, String moduleId) {
        if ((modulesList.contains(moduleId) || modulesList.contains("*")) && (showApps.contains(moduleId) || showApps.size() == 0)) {
            return true;
        }
        return false;
    }


}
