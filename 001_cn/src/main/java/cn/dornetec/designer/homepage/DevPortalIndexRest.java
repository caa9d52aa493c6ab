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
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Portal首页数量以及模块显示
 */
@BeanConfig(appId = "base", beanId = "DevPortalIndexRest", beanName = "Portal\u9996\u9875\u6570\u91cf\u4ee5\u53ca\u6a21\u5757\u663e\u793a", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class DevPortalIndexRest {

    private IAppNoticesDao appNoticesDao;

    private IAppTaskDao appTaskDao;

    private IWarningMessageDao warningMessageDao;

    private IPlatformTemlateConfigDao platformTemlateConfigDao;

    /**
     * 获取Portal页面左侧菜单消息数量统计
     *
     * @return
     */
    @RestConfig(configName = "Portal\u5de6\u5219\u83dc\u5355\u6d88\u606f\u6570\u7edf\u8ba1", method = "GET", url = "/rest/base/portal/menu/count")
    public DocAndView getMenuCount() throws Exception {
        String userId = AppContext.getUserId();
        //获取最新20条消息，未读数量加入到我的消息
        int count = 0;
        List<P_AppNoticesEntry> notices = appNoticesDao.listTopNews(userId, 20);
        for (P_AppNoticesEntry notice : notices) {
            String readUserList = "," + notice.getReadUser() + ",";
            if (readUserList.indexOf("," + userId + ",") == -1) {
                count++;
            }
        }

        //获取任务的数量
        int taskCount = 0;
        List<Document> tasks = appTaskDao.listAllTaskForBoard(60, "1");
        taskCount = tasks.size();
        //判断是否展示平台的菜单
        boolean platform = true;
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            platform = false;
        }
        Document returnDoc = new Document();
        returnDoc.put("noticeCount", count);
        returnDoc.put("taskCount", taskCount);
        returnDoc.put("datasource", true);
        returnDoc.put("platform", platform);
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * 获取Portal页面顶部显示预警信息数量
     *
     * @return
     */
    @RestConfig(configName = "Portal\u9876\u90e8\u9884\u8b66\u6d88\u606f\u7edf\u8ba1", method = "GET", url = "/rest/base/portal/warning/count")
    public DocAndView getWarningCount() throws Exception {
        //获取当前用户未读的预警消息数量
        int warningCount = 0;
        List<P_WarningMessageEntry> messages = warningMessageDao.listUnReadMessage(AppContext.getUserId());
        warningCount = messages.size();

        //获取预警信息
        String warningMessage = "";
        Document returnDoc = new Document();
        //判断系统有效期是否有到期
        String endDate = SystemModulesUtil.getSystemEndDate();
        if (endDate != null) {
            //计算用于和有效期比较的时间点
            Date nowDate = DateTimeUtil.addDateTime(DateTimeUtil.getNow(), 5, -7);
            if (DateTimeUtil.startTimeGreaterEndTime(DateTimeUtil.formatDateTime(nowDate, "yyyy-MM-dd HH:mm:ss"), endDate)) {
                warningMessage = "\u8b66\u544a:\u7cfb\u7edf\u6709\u6548\u671f\u5c06\u5728" + endDate + "\u540e\u5230\u671f\uff0c\u8bf7\u8054\u7cfb\u66f4\u6362!";
            }
        }
        returnDoc.put("warningMessage", warningMessage);
        returnDoc.put("warningCount", warningCount);
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * Portal首页列出所有可用的模块列表
     *
     * @return
     */
    @RestConfig(configName = "Portal\u5217\u51fa\u6240\u6709\u53ef\u7528\u7684\u6a21\u5757\u5217\u8868", method = "GET", url = "/rest/base/portal/modules")
    public DocAndView listModule() throws Exception {
        List<Document> docs = new ArrayList<>();
        //判断有效期
        String endDateStr = SystemModulesUtil.checkSystemEndDate();
        if (!endDateStr.equals("ok")) {
            return ViewUtil.getErrorView(endDateStr, 505);
        }
        //数据集成开发模块
        Document doc = new Document();
        doc.put("id", "etl");
        doc.put("title", "\u6570\u636e\u96c6\u6210\u5f00\u53d1");
        doc.put("description", "\u901a\u8fc7\u53ef\u89c6\u5316\u7684\u62d6\u3001\u62c9\u3001\u62fd\u521b\u5efa\u5f02\u6784\u6570\u636e\u6e90\u4e4b\u95f4\u7684\u96c6\u6210\u4efb\u52a1,\u5bf9\u6570\u636e\u8fdb\u884c\u6e05\u6d17\u3001\u8f6c\u6362\u3001\u4f20\u8f93\u7b49\u64cd\u4f5c");
        doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/sql.png");
        doc.put("backgroundColor", "#ffffff");
        docs.add(doc);
        //CDC开发发布模块
        doc = new Document();
        doc.put("id", "cdc");
        doc.put("title", "\u5b9e\u65f6\u6570\u636e\u4f20\u8f93\u5e73\u53f0");
        doc.put("description", "\u901a\u8fc7CDC\u5bf9\u6570\u636e\u6e90\u8fdb\u884c\u5b9e\u65f6\u589e\u91cf\u91c7\u96c6\u548c\u540c\u6b65");
        doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/cdc.png");
        doc.put("backgroundColor", "#fff");
        docs.add(doc);
        //数据源管理模块
        doc = new Document();
        doc.put("id", "datasource");
        doc.put("title", "\u6570\u636e\u6e90\u7ba1\u7406");
        doc.put("description", "\u5bf9\u6570\u636e\u96c6\u6210\u6d41\u7a0b\u4e2d\u7528\u5230\u7684\u6570\u636e\u6e90\u8fdb\u884c\u7edf\u4e00\u914d\u7f6e\u548c\u94fe\u63a5");
        doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/db3.png");
        doc.put("backgroundColor", "#fff");
        docs.add(doc);
        //ETL监控管理
        doc = new Document();
        doc.put("id", "etlMonitor");
        doc.put("title", "\u8fd0\u884c\u76d1\u63a7");
        doc.put("description", "\u91c7\u7528\u667a\u80fd\u7b97\u6cd5\u3001\u5bf9\u8fd0\u884c\u4e2d\u7684\u81ea\u52a8\u5316\u6d41\u7a0b\u8fdb\u884c\u7edf\u4e00\u76d1\u63a7\u548c\u544a\u8b66");
        doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/eltMonitor.png");
        doc.put("backgroundColor", "#e6fffb");
        docs.add(doc);
        //用户管理模块
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            doc = new Document();
            doc.put("id", "org");
            doc.put("title", "\u7528\u6237\u53ca\u6743\u9650\u7ba1\u7406");
            doc.put("description", "\u5bf9\u5e73\u53f0\u7684\u7ec4\u7ec7\u3001\u7528\u6237\u3001\u89d2\u8272\u3001\u6743\u9650\u8fdb\u884c\u7ba1\u7406");
            doc.put("src", SpringbootUtil.getWebappsProjectName() + "/res/iconres/images/portal/user2.png");
            doc.put("backgroundColor", "#fff");
            docs.add(doc);
        }
        //从配置中读取并增加到模块里
        String jsonStr = platformTemlateConfigDao.getByConfigId("ProductHomePageModules").trim();
        if (StringUtils.isNotBlank(jsonStr) && jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
            //处理角色
            List<String> currentUserRoles = AppContext.getUserContext().getRolesCode();
            List<Document> myDocs = JsonUtil.jsonArray2docs(jsonStr);
            for (Document menuDoc : myDocs) {
                //判断当前的角色是否和模块的角色匹配
                String role = DocumentUtil.getString(menuDoc, "role");
                //不为空，标识限制了角色,否则直接放到docs里
                if (StringUtils.isNotBlank(role)) {
                    List<String> roleList = CommonUtil.splitAsList(role);
                    //判断是否有公共的
                    if (CommonUtil.hasCommonMembers(roleList, currentUserRoles)) {
                        docs.add(menuDoc);
                    }
                } else {
                    docs.add(menuDoc);
                }
            }
        }
        return ViewUtil.getJsonView(docs);
    }

    private boolean checkHasModule(List<String> modulesList, List<String> showApps, String moduleId) {
        if ((modulesList.contains(moduleId) || modulesList.contains("*")) && (showApps.contains(moduleId) || showApps.size() == 0)) {
            return true;
        }
        return false;
    }
}
