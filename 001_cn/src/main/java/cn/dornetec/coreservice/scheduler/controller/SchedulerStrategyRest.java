/*
 * REST endpoints under /rest/core/scheduler/strategy that manage scheduling strategies, each with
 * a document id, a ruleId and a ruleName. The endpoints cover detail lookup, a text/value select
 * list, paging, saving, deleting and export. Saving enforces that no two strategies share a
 * ruleId. Deleting is refused when any ETL process model config or scheduler task has an
 * "expression" equal to a selected strategy's ruleId. The three DAO fields are not assigned
 * anywhere in this class, and the bean is configured with autowired = true.
 */
package cn.dornetec.coreservice.scheduler.controller;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestModelId;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.dao.ISchedulerTaskDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "SchedulerStrategyRest", beanName = "调度策略管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/scheduler/strategy")
public class SchedulerStrategyRest {

    /**
     * DAO for the strategy records themselves; every endpoint here uses it.
     */
    private ISchedulerStrategyDao dao;

    /**
     * This field and the next one are used only by deleteById, to count references to a strategy's
     * ruleId.
     */
    private IETLProcessModelConfigDao processModelConfigDao;

    private ISchedulerTaskDao schedulerTaskDao;

    /**
     * 根据id获取定时策略信息
     *
     * @param id 唯一id
     */
    @RestModelId("SchedulerRuleConfig")
    @RestConfig(configName = "根据id获取定时策略信息", method = "GET", url = "/detail/{id}")
    @Params({
            @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {
        P_SchedulerStrategyEntry obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "定时策略选择", method = "GET", url = "/select")
    public DocAndView schedulerStrategySelect() throws Exception {
        // The select list offers every strategy from listAllSource.
        List<P_SchedulerStrategyEntry> schedulerStrategyEntrys = dao.listAllSource();
        List<Document> docs = new ArrayList<>();
        for (P_SchedulerStrategyEntry schedulerStrategyEntry : schedulerStrategyEntrys) {
            Document doc = new Document();
            doc.put("text", schedulerStrategyEntry.getRuleName());
            // The option value is the ruleId, not the document id. The ruleId is the value
            // deleteById later looks for in the "expression" field of process models and tasks.
            doc.put("value", schedulerStrategyEntry.getRuleId());
            docs.add(doc);
        }
        return ViewUtil.getJsonView(docs);
    }


    @RestConfig(configName = "分页查询调度策略", method = "GET", url = "/list/page")
    @Params({
            @Param(id = "PageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView listByPage() throws Exception {
        // getSourcePage takes no arguments here, and its page bean is returned as JSON unchanged.
        IBasePageBean<P_SchedulerStrategyEntry> pageBean = dao.getSourcePage();
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "保存或更新调度策略", method = "POST", url = "/save")
    public DocAndView save(P_SchedulerStrategyEntry obj) throws Exception {
        String id = obj.getId();
        // A blank id means a new strategy, whose ruleId must not already be used. An update may
        // keep its own ruleId, but may not take one that another strategy uses.
        P_SchedulerStrategyEntry existing = dao.getByRuleId(obj.getRuleId());
        // For example, strategy "a" already holds ruleId R. Saving id "a" with R passes, but
        // saving with a blank id or id "b" returns the error view.
        if (existing != null && (StringUtils.isBlank(id) || !id.equals(existing.getId()))) {
            return ViewUtil.getErrorView(obj.getRuleId() + "已经存在，请更换其他id");
        }
        // The DAO's int result is returned as a string in the success view.
        int i = dao.save(obj);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    @RestConfig(configName = "删除定时策略", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空", remark = "多个用逗号分隔")
    })
    public DocAndView deleteById(String ids) throws Exception {
        // ids is a comma-separated list, and the strategies are loaded first so their ruleIds can
        // be checked.
        List<P_SchedulerStrategyEntry> schedulerStrategyList = dao.listByIds(ids);
        // The map is keyed by document id and insertion-ordered, so each blocked strategy's name
        // appears once, in the order listByIds returned it.
        Map<String,String> deleteSchedulerStrategyList = new LinkedHashMap<>();
        for (P_SchedulerStrategyEntry schedulerStrategy : schedulerStrategyList){
            String ruleId = schedulerStrategy.getRuleId();
            // The same equality filter on "expression" is used to query both stores.
            Bson expressionFilter = Filters.eq("expression", ruleId);
            int existCount = processModelConfigDao.getCountByFilters(expressionFilter);
            int countByFilters = schedulerTaskDao.getCountByFilters(expressionFilter);
            // A single reference in either store is enough to block that strategy.
            if (existCount>0 ||countByFilters > 0){
                deleteSchedulerStrategyList.put(schedulerStrategy.getId(),schedulerStrategy.getRuleName());
            }
        }

        // Deletion is all-or-nothing. For example, with ids "1,2" where a task uses strategy 2's
        // ruleId, the error lists only strategy 2's name and neither strategy is deleted.
        if (!deleteSchedulerStrategyList.isEmpty()) {
            StringBuilder tip = new StringBuilder();
            tip.append("删除失败,");
            tip.append("定时策略( ")
                    .append(StringUtils.join(deleteSchedulerStrategyList.values(),", "))
                    .append(" )")
                    .append("已绑定流程或定时策略");
            return ViewUtil.getErrorView(tip.toString());
        }

        // This is reached only when no selected strategy is referenced; the same ids string goes
        // to the DAO, and its count is returned as "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestConfig(configName = "导出定时策略配置", method = "GET", url = "/export")
    @Params({
            @Param(id = "ids", name = "根据id导出定时策略配置多个用逗号分隔", required = true)
    })
    public DocAndView exportById(String ids) throws Exception {
        // The download takes its name from the first strategy with a non-blank ruleName. If there
        // is none, or the list is empty, the file is named just ".bson".
        String fileName = "";
        List<P_SchedulerStrategyEntry> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<>();
        for (P_SchedulerStrategyEntry cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getRuleName();
            }
            // Each strategy is wrapped in a document keyed by the @Table name of
            // P_SchedulerStrategyEntry.
            outdoc.put(P_SchedulerStrategyEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // The JSON text is encoded as UTF-8.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes("utf-8"));
        // The bytes are streamed as a file download named after the chosen ruleName plus ".bson".
        return ViewUtil.getFileStreamView(fileName + ".bson", is);
    }
}
