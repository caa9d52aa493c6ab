/*
 * Serves REST endpoints that list, fetch, save, delete, run, start and stop process-status check
 * rules. Listing joins each rule to its scheduler strategy, because a rule's expression field
 * holds the strategy's rule id and not a timing expression. Start and stop are handed to
 * ETLSchedulerProcessStatusStarter through BeanEngine. Start turns the starter's numeric code into
 * a message, and stop also saves the rule with state "0". Save and delete read their arguments
 * from the request context instead of declared parameters.
 */
package cn.dornetec.etl.dataquality.processstatus.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.dataquality.processstatus.dao.IETLProcessStatusRuleDao;
import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusRule;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerProcessStatusStarter;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessStatusRuleRest", beanName = "流程状态检测规则", beanType = "Controller", autowired = true)
@RestConfig(url="/rest/etl/dataquality/process/status/rule")
public class ETLProcessStatusRuleRest {
    /**
     * Starts as null, as does the strategy DAO below; neither is assigned here, so the container
     * must set them before a request arrives.
     */
    private IETLProcessStatusRuleDao dao = null;
    /**
     * Used only by the listing, to resolve each rule's strategy.
     */
    private ISchedulerStrategyDao schedulerStrategyDao = null;

    @SuppressWarnings("unchecked")
    @RestConfig(configName = "分页列出规则", method = "GET", url = "/list")
    @Params(
            {
                    @Param(id = "applicationId", name = "应用Id", required = false)
            }
    )
    public DocAndView listByPage(String applicationId) throws Exception {
        // applicationId is optional and may be passed on as null together with a null first
        // argument.
        Bson filters = ETLApplicationUtil.getApplicationFilters(null, applicationId);

        IBasePageBean<P_ETLProcessStatusRule> pageBean = dao.listByPage(filters);
        for (P_ETLProcessStatusRule dataQualityCountRule : pageBean.getPageBeans()) {
            // At this point the expression still holds the strategy id that was saved with the
            // rule; further down it is replaced with a display name.
            String expressionId = dataQualityCountRule.getExpression();

            P_SchedulerStrategyEntry schedulerRuleConfig = schedulerStrategyDao.getByRuleId(expressionId);
            if (schedulerRuleConfig != null) {
                String expression = schedulerRuleConfig.getExpression();
                // Builds a task description carrying the strategy's expression, the rule's name
                // and id, method "start" and "SingleServer". SchedulerContext.checkExists uses it
                // to tell whether this rule is scheduled right now.
                P_SchedulerTaskConfigEntry schObj = new P_SchedulerTaskConfigEntry();
                schObj.setExpression(expression);
                schObj.setConfigName(dataQualityCountRule.getRuleName());
                schObj.setRunParams(null);
                schObj.setBeanId("");
                schObj.setMethodName("start");
                schObj.setExecuteServer("SingleServer");
                schObj.setId(dataQualityCountRule.getId());
                dataQualityCountRule.setRuningFlag(SchedulerContext.checkExists(schObj));
                if (dataQualityCountRule.getRuningFlag()) {
                    // The next run time is computed only for a running rule; a stopped rule shows
                    // "-".
                    dataQualityCountRule.setNextRunTime(SchedulerContext.getNextValidTimeAfter(expression));
                } else {
                    dataQualityCountRule.setNextRunTime("-");
                }
                // The strategy id is overwritten with the strategy's name for display. Objects in
                // this page therefore must not be saved back, or the rule loses its link to the
                // strategy.
                dataQualityCountRule.setExpression(schedulerRuleConfig.getRuleName());
            } else {
                // With no strategy found, only the expression becomes "-"; the running flag and
                // next run time keep whatever values the DAO loaded.
                dataQualityCountRule.setExpression("-");
            }
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除规则", method = "POST", url = "/delete")
    public DocAndView deleteById() throws Exception {
        // ids is read from the request itself, and the count is returned under the key "number",
        // not as a success view.
        String ids = RequestUtil.getString("ids");
        int i = dao.deleteByIds(ids);

        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", i);
        return docAndView;
    }

    @RestConfig(configName = "根据id获取规则信息", method = "GET", url = "/getById")
    @Params(
            {
                    @Param(id = "id", name = "唯一id", required = true)
            }
    )
    public DocAndView getById(String id) throws Exception {
        P_ETLProcessStatusRule obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "创建规则", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        String processIds = RequestUtil.getString("processIds");
        // The raw processIds string is removed from the request context before the bean is built.
        // This way the bean gets processIds only from the list made by splitAsList just below.
        AppContext.getContextDocument().remove("processIds");
        P_ETLProcessStatusRule obj = RequestUtil.getBean(P_ETLProcessStatusRule.class);

        obj.setProcessIds(CommonUtil.splitAsList(processIds));

        dao.save(obj);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "手动运行", method = "POST", url = "/run")
    @Params(
            {
                    @Param(id = "id", name = "唯一id", required = true)
            }
    )
    public DocAndView run(String id) throws Exception {
        dao.run(id);

        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "根据id对规则安排调度", method = "POST", url = "/start")
    @Params(
            {
                    @Param(id = "id", name = "唯一id", required = true)
            }
    )
    public DocAndView startRule(String id) throws Exception {
        P_ETLProcessStatusRule countRuleObj = dao.getById(id);
        // The starter's result is cast to int and mapped to a message: 1 success, 2 empty timing
        // expression, 3 already running, 11 no strategy given, 12 strategy not enabled, 15
        // application not in this server's range. Any other code, for example 4, falls to the
        // message "disabled or not in automatic scheduling mode".
        int i = (int) BeanEngine.call(ETLSchedulerProcessStatusStarter.class, "start", new Object[]{countRuleObj});
        if (i == 1) {
            return ViewUtil.getSuccessView("成功启动调度服务!");
        } else if (i == 2) {
            return ViewUtil.getErrorView("启动失败,定时表达式不能为空!");
        } else if (i == 3) {
            return ViewUtil.getErrorView("启动失败,因为规则已经在运行中了!");
        } else if (i == 11) {
            return ViewUtil.getErrorView("启动失败,没有指定调度策略!");
        } else if (i == 12) {
            return ViewUtil.getErrorView("启动失败,绑定的定时调度策略状态为未启用!");
        } else if (i == 15) {
            return ViewUtil.getErrorView("启动失败,所属应用不在本服务器运行范围中!");
        } else {
            return ViewUtil.getErrorView("启动失败,被禁用或者不是自动调度模式!");
        }
    }

    @RestConfig(configName = "根据id手工暂停规则的调度", method = "POST", url = "/stop")
    @Params(
            {
                    @Param(id = "id", name = "唯一id", required = true)
            }
    )
    public DocAndView stopRule(String id) throws Exception {
        P_ETLProcessStatusRule countRuleObj = dao.getById(id);

        // The starter's result is ignored. The rule is then saved with state "0", so it is marked
        // paused whatever the call did.
        BeanEngine.call(ETLSchedulerProcessStatusStarter.class, "stop", new Object[]{countRuleObj});
        countRuleObj.setState("0");
        dao.save(countRuleObj);
        return ViewUtil.getSuccessView("成功暂停调度");
    }
}
