/*
 * Serves REST endpoints under /rest/etl/dataquality/datachange/rule to list, read, save, delete,
 * run, schedule and unschedule data change rules. Listing enriches each rule on the page with
 * scheduler status. The rule's expression field holds a scheduler strategy id, which is looked up
 * to get the timing expression, check whether the job exists and compute its next run time.
 * Scheduling goes through ETLSchedulerDataChangeStarter via BeanEngine.call.
 */
package cn.dornetec.etl.dataquality.datachange.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.dataquality.datachange.dao.IETLDataQualityChangeRuleDao;
import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeRule;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerDataChangeStarter;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLDataQualityChangeRuleRest", beanName = "数据异常监控规则", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/dataquality/datachange/rule")
public class ETLDataQualityChangeRuleRest {

    private IETLDataQualityChangeRuleDao dao;

    private ISchedulerStrategyDao schedulerStrategyDao;

    @RestConfig(configName = "分页列出规则", method = "GET", url = "/list")
    @Params({
            @Param(id = "applicationId", name = "应用Id", required = false)
    })
    public DocAndView listByPage(String applicationId) throws Exception {
        Bson filters = ETLApplicationUtil.getApplicationFilters(null, applicationId);
        IBasePageBean<P_ETLDataQualityChangeRule> pageBean = dao.listByPage(filters);
        for (P_ETLDataQualityChangeRule dataQualityCountRule : pageBean.getPageBeans()) {
            //查询规则表达式
            String expressionId = dataQualityCountRule.getExpression();
            P_SchedulerStrategyEntry schedulerRuleConfig = schedulerStrategyDao.getByRuleId(expressionId);
            if (schedulerRuleConfig != null) {
                String expression = schedulerRuleConfig.getExpression();
                // The task config is built from the rule's id and name, the strategy's expression
                // and method start, and is used here only to ask SchedulerContext.checkExists
                // whether such a job is scheduled.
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
                    // Only a scheduled rule gets a computed next run time; an unscheduled one
                    // shows "-".
                    dataQualityCountRule.setNextRunTime(SchedulerContext.getNextValidTimeAfter(expression));
                } else {
                    dataQualityCountRule.setNextRunTime("-");
                }
                // The strategy id in expression is replaced by the strategy's rule name for
                // display. For example, a rule whose expression is strategy id S, with rule name
                // N, leaves with expression N. These changes stay on the page objects and are not
                // saved here.
                dataQualityCountRule.setExpression(schedulerRuleConfig.getRuleName());
            } else {
                // With no strategy found, expression becomes "-", and runingFlag and nextRunTime
                // keep the values the rule was loaded with.
                dataQualityCountRule.setExpression("-");
            }

        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除规则", method = "POST", url = "/delete")
    public DocAndView deleteById() throws Exception {
        // ids is read from the request rather than bound as a parameter, and the count of removed
        // rules is returned under the key number.
        String ids = RequestUtil.getString("ids");
        int i = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", i);
        return docAndView;
    }

    @RestConfig(configName = "根据id获取规则信息", method = "GET", url = "/getById")
    @Params({
            @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {

        P_ETLDataQualityChangeRule obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "创建规则", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // The whole rule is bound from the request, and the reply is "ok" whatever save returns.
        P_ETLDataQualityChangeRule obj = RequestUtil.getBean(P_ETLDataQualityChangeRule.class);
        dao.save(obj);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "手动运行", method = "POST", url = "/run")
    @Params({
            @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView run(String id) throws Exception {
        dao.run(id);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "根据id对规则安排调度", method = "POST", url = "/start")
    @Params({
            @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView startRule(String id) throws Exception {
        P_ETLDataQualityChangeRule countRuleObj = dao.getById(id);
        // The starter's result is unboxed to int, so a null result throws NullPointerException.
        // Codes: 1 success, 2 empty timing expression, 3 already running, 11 no strategy, 12
        // strategy disabled, 15 application outside this server's scope.
        int i = (int) BeanEngine.call(ETLSchedulerDataChangeStarter.class, "start", new Object[]{countRuleObj});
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
            // Every other code is reported as disabled or not in automatic scheduling mode.
            return ViewUtil.getErrorView("启动失败,被禁用或者不是自动调度模式!");
        }

    }

    @RestConfig(configName = "根据id手工暂停规则的调度", method = "POST", url = "/stop")
    @Params({
            @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView stopRule(String id) throws Exception {
        P_ETLDataQualityChangeRule countRuleObj = dao.getById(id);
        BeanEngine.call(ETLSchedulerDataChangeStarter.class, "stop", new Object[]{countRuleObj});
        // The result of stop is ignored; state is set to "0" and saved in every case that reaches
        // this line.
        countRuleObj.setState("0");
        dao.save(countRuleObj);

        return ViewUtil.getSuccessView("成功暂停调度");
    }
}
