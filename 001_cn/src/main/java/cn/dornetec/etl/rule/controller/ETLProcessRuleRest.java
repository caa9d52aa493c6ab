/*
 * REST controller under /rest/etl/rules for ETL process rules. It supports lookup by id or ruleId,
 * paged listing, save, delete, export, and listing the process nodes that use a rule. The
 * selection endpoint builds a category tree with getChildrenNodeJson, which recurses through the
 * category DAO and attaches rule entries at leaf categories. Private rules are shown only to their
 * creator or a system super admin. For other applications, the rules of the shared "ETL01"
 * application are added as a second branch.
 */
package cn.dornetec.etl.rule.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.rule.dao.IETLProcessRuleDao;
import cn.dornetec.etl.rule.model.P_ETLProcessRuleEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessRuleRest", beanName = "流程规则列表", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/rules")
public class ETLProcessRuleRest {
    private IAppServiceCategoryDao categoryDao;
    private IETLProcessRuleDao dao;
    private IETLApplicationConfigDao ietlApplicationConfigDao;
    /**
     * Id of the shared application: its rule tree is added to other applications' selection, and
     * its root gets no default category.
     */
    private String publicApplicationId = "ETL01";

    @RestConfig(configName = "根据id获取规则", method = "GET", url = "/detail/{id}")
    @Params({
            @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {
        P_ETLProcessRuleEntry obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "根据ruleId获取规则", method = "GET", url = "/detail/query/{ruleId}")
    @Params({
            @Param(id = "ruleId", name = "规则唯一ruleId", required = true)
    })
    public DocAndView getByRuleId(String ruleId) throws Exception {
        P_ETLProcessRuleEntry obj = dao.getByRuleId(ruleId);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "ETL流程规则选择", method = "GET", url = "/select")
    @Params({
            @Param(id = "categoryId", name = "分类Id", required = false),
            @Param(id = "applicationId", name = "应用Id", required = false)
    })
    public DocAndView ruleSelect(String categoryId, String applicationId) throws Exception {
        // Without a categoryId, the tree comes from the application's own rule category;
        // applicationId "A" gives "A.ruleCategory".
        if (StringUtils.isBlank(categoryId)) {
            categoryId = applicationId + ".ruleCategory";
        }
        // Recursion always starts at the node id "root".
        List<Document> currentDocs = getChildrenNodeJson(categoryId, "root", applicationId);
        List<Document> returnDocs = new ArrayList<>();
        Document currentApp = new Document();
        currentApp.put("label", "当前应用规则");
        currentApp.put("value", "currentApplication");
        currentApp.put("children", currentDocs);
        returnDocs.add(currentApp);
        // The current-application branch is always present, even when empty. The public branch is
        // added only for a different application (case-insensitive compare) and only when it has
        // nodes.
        if (!applicationId.equalsIgnoreCase(publicApplicationId)) {
            List<Document> publicDocs = getChildrenNodeJson(publicApplicationId + ".ruleCategory", "root", publicApplicationId);
            if (publicDocs.size() > 0) {
                Document publicApp = new Document();
                publicApp.put("label", "公共应用规则");
                publicApp.put("value", "publicApplication");
                publicApp.put("children", publicDocs);
                returnDocs.add(publicApp);
            }
        }
        return ViewUtil.getJsonView(returnDocs);
    }

    private List<Document> getChildrenNodeJson(String categoryId, String nodeId, String applicationId) throws Exception {
        List<Document> docColl = new ArrayList<>();
        List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);
        // Non-public roots get an extra "all" node labelled as the default category, so for
        // "A.ruleCategory" rules are also listed with listByCategoryId("all"), while
        // "ETL01.ruleCategory" gets no such node. The DAO's list must be mutable because the node
        // is appended to it.
        if (nodeId.equalsIgnoreCase("root") && !categoryId.startsWith(publicApplicationId + ".")) {
            //加入默认分类
            AppServiceCategoryEntry defaultCategoryEntry = new AppServiceCategoryEntry();
            defaultCategoryEntry.setCategoryId("all");
            defaultCategoryEntry.setNodeId("all");
            defaultCategoryEntry.setNodeText("缺省分类");
            objList.add(defaultCategoryEntry);
        }
        for (AppServiceCategoryEntry objItem : objList) {
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            // Non-leaf categories recurse with the same categoryId and applicationId.
            if (!isLeaf) {
                doc.put("children", getChildrenNodeJson(categoryId, nodeItemId, applicationId));
            } else {
                List<P_ETLProcessRuleEntry> rules = dao.listByCategoryId(nodeItemId);
                List<Document> docs = DocumentUtil.beans2Docs(rules);
                // The iterator is used so rule docs can be removed while they are traversed.
                Iterator<Document> it = docs.iterator();
                while (it.hasNext()) {
                    Document docItem = it.next();
                    // Rules that belong to another application are dropped, even inside the shared
                    // category tree.
                    if (!docItem.getString("applicationId").equals(applicationId)) {
                        it.remove();
                        continue;
                    }
                    // publicType 0 marks a private rule, kept only for a super admin or its
                    // creator; any other value is shown to everyone. Each kept rule gets label and
                    // value from ruleName and ruleId, and its code, class path and name are
                    // removed from the response.
                    if (DocumentUtil.getInteger(docItem, "publicType") == 0) {
                        if (AppContext.getUserContext().isSystemSuperAdmin() || docItem.getString("creator").equals(AppContext.getUserId())) {
                            docItem.put("label", docItem.getString("ruleName"));
                            docItem.put("value", docItem.getString("ruleId"));
                            docItem.remove("ruleCode");
                            docItem.remove("classPath");
                            docItem.remove("ruleName");
                        } else {
                            it.remove();
                        }
                    } else {
                        docItem.put("label", docItem.getString("ruleName"));
                        docItem.put("value", docItem.getString("ruleId"));
                        docItem.remove("ruleCode");
                        docItem.remove("classPath");
                        docItem.remove("ruleName");
                    }
                }
                doc.put("children", docs);
                // The category node is marked isLeaf false because its rule docs become its
                // children.
                doc.put("isLeaf", false);
            }
            docColl.add(doc);
        }
        return docColl;
    }

    @RestConfig(configName = "分页查询流程规则", method = "GET", url = "/list/page")
    @Params({
            @Param(id = "PageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
            @Param(id = "applicationId", name = "应用id")
    })
    public DocAndView listByPage() throws Exception {
        // Parameters are read from the request instead of method arguments; the system filter is
        // always combined into the query.
        String applicationId = RequestUtil.getString("applicationId");
        String categoryId = RequestUtil.getString("categoryId");
        String system = RequestUtil.getString("system");
        Bson filters = Filters.eq("system", system);
        List<P_ETLApplicationConfigEntry> listApps = new ArrayList<>();
        listApps = ietlApplicationConfigDao.listAllApps();
        Iterator<P_ETLApplicationConfigEntry> it = listApps.iterator();
        String applicationIds = "";
        // Collects the ids of applications where the current user is a designer into a comma list,
        // with the trailing comma trimmed; apps A and B give "A,B".
        while (it.hasNext()) {
            P_ETLApplicationConfigEntry appConfig = it.next();
            if (ietlApplicationConfigDao.isDesignerUser(appConfig)) {
                applicationIds += appConfig.getApplicationId() + ",";
            }
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(applicationIds)) {
            applicationIds = applicationIds.substring(0, applicationIds.length() - 1);
        }
        // "all" matches the given application or "home". "allPublic" matches public rules
        // (publicType 1) across the designer applications. Any other value matches that exact
        // categoryId. If there are no designer applications, "".split(",") yields [""], so only an
        // empty applicationId matches.
        if ("all".equals(categoryId)) {
            filters = Filters.and(Filters.or(Filters.eq("applicationId", applicationId), Filters.eq("applicationId", "home")), filters);
        } else if ("allPublic".equals(categoryId)) {
            filters = Filters.and(Filters.in("applicationId", applicationIds.split(",")), Filters.eq("publicType", 1), filters);
        } else {
            filters = Filters.and(Filters.eq("categoryId", categoryId), filters);
        }

        IBasePageBean<P_ETLProcessRuleEntry> pageBean = dao.listByPage(filters);
        // The super-admin flag is passed to the client as the string "true" or "false".
        pageBean.setCustomArgs(AppContext.getUserContext().isSystemSuperAdmin() + "");
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "保存或更新流程规则", method = "POST", url = "/save")
    public DocAndView save(P_ETLProcessRuleEntry obj) throws Exception {
        String ruleCode = obj.getRuleCode();
        String ruleId = obj.getRuleId();
        // A ruleId is assigned first because the generated class name depends on it.
        if (StringUtils.isBlank(ruleId)) {
            obj.setRuleId(DocumentUtil.getNewDocumentId());
        }
        // Code is generated only when none is supplied: the "ETL_VIEW_IETLBaseEvent" template is
        // rendered with class name "ETL_" plus the ruleId, so ruleId "abc" gives "ETL_abc". Code
        // that is supplied is saved unchanged.
        if (StringUtils.isBlank(ruleCode)) {
            DocAndView dv = ViewUtil.getVelocityView("ETL_VIEW_IETLBaseEvent");
            String className = "ETL_" + obj.getRuleId();
            dv.put("className", className);
            dv.put("creatTime", DateTimeUtil.getNow());
            dv.put("userId", AppContext.getUserId());
            dv.put("ruleName", obj.getRuleName());
            ruleCode = ViewUtil.execute(dv);
        }
        obj.setRuleCode(ruleCode);
        // Removing the cache entry keyed by ruleId stops a stale copy of this rule from being
        // served after the update.
        BeanCacheUtil.remove(obj.getRuleId());//清除缓存
        int i = dao.save(obj);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    @RestConfig(configName = "删除流程规则", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空", remark = "多个用逗号分隔")
    })
    public DocAndView deleteById(String ids) throws Exception {
        // ids is comma-separated; the count returned by the DAO is sent back under "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestConfig(configName = "导出规则配置", method = "GET", url = "/export")
    @Params({
            @Param(id = "ids", name = "唯一id多个逗号分隔", required = true)
    })
    public DocAndView exportRulesById(String ids) throws Exception {
        // The file is named after the first rule; with no rules the name is just ".bson".
        String fileName = "";
        List<Document> outdocs = new ArrayList<>();
        List<P_ETLProcessRuleEntry> configList = dao.listByIds(ids);
        for (P_ETLProcessRuleEntry cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getRuleName();//获取文件名
            }
            // Each exported document wraps one rule under its table name; the list is written as
            // UTF-8 JSON text.
            outdoc.put(BeanUtil.getBeanTableName(P_ETLProcessRuleEntry.class), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes("utf-8"));
        return ViewUtil.getFileStreamView(fileName + ".bson", is);
    }

    @RestConfig(configName = "列出规则所被引用的流程", method = "GET", url = "/process")
    @Params({
            @Param(id = "ruleId", name = "ruleId", required = true)
    })
    public DocAndView listProcessByRuleId(String ruleId) throws Exception {
        List<Document> docs = dao.listProcessNodeByRuleId(ruleId);
        Document returnDoc = new Document();
        // total is the size of the returned list, not a separate count query.
        returnDoc.put("total", docs.size());
        returnDoc.put("rows", docs);
        return ViewUtil.getJsonView(returnDoc);
    }

}
