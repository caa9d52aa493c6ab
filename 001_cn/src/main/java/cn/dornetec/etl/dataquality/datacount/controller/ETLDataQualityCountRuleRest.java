/*
 * Serves REST endpoints for data-count comparison rules: listing, fetching, saving, deleting,
 * running on demand, and starting or stopping scheduling. Start and stop are delegated to
 * ETLSchedulerDataCountStarter through BeanEngine.call. The listing adds each rule's scheduler
 * state to the returned objects. It treats the rule's expression field as a scheduler strategy id
 * and replaces it with the strategy name for display.
 */
package cn.dornetec.etl.dataquality.datacount.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.dataquality.datacount.dao.IETLDataQualityCountRuleDao;
import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountRule;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerDataCountStarter;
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

/**
 * 数据量对比规则
 **/
@BeanConfig(appId = "etl", beanId = "ETLDataQualityCountRuleRest", beanName = "数据量对比规则", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/dataquality/datacount/rule")
public class ETLDataQualityCountRuleRest {
    private IETLDataQualityCountRuleDao dao;

    /**
     * Used to turn a rule's expression field, which holds a strategy id, into the strategy entry
     * with the real expression and name.
     */
    private ISchedulerStrategyDao schedulerStrategyDao;


    @RestConfig(configName = "分页列出规则", method = "GET", url = "/list")
    @Params({
        @Param(id = "applicationId", name = "应用Id", required = false)
    })
    public DocAndView listByPage(String applicationId) throws Exception {
        // The first argument is null; rules are filtered only by the optional application id.
        Bson filters = ETLApplicationUtil.getApplicationFilters(null,applicationId);
        IBasePageBean<P_ETLDataQualityCountRule> pageBean = dao.listByPage(filters);
        for (P_ETLDataQualityCountRule dataQualityCountRule : pageBean.getPageBeans()) {
            String expressionId = dataQualityCountRule.getExpression();
            P_SchedulerStrategyEntry schedulerRuleConfig = schedulerStrategyDao.getByRuleId(expressionId);
            if (schedulerRuleConfig != null) {
                //获取运行状态
                String expression = schedulerRuleConfig.getExpression();
                // Running state is checked with a task config whose id is the rule id and whose
                // expression comes from the strategy, so the check depends on those two values.
                P_SchedulerTaskConfigEntry schObj = new P_SchedulerTaskConfigEntry();
                schObj.setExpression(expression);
                schObj.setConfigName(dataQualityCountRule.getRuleName());
                schObj.setRunParams(null);//运行参数
                schObj.setBeanId("");
                schObj.setMethodName("start");
                schObj.setExecuteServer("SingleServer");
                schObj.setId(dataQualityCountRule.getId());
                dataQualityCountRule.setRuningFlag(SchedulerContext.checkExists(schObj));
                if (dataQualityCountRule.getRuningFlag()) {
                    // A next run time is shown only for running rules; stopped rules show "-".
                    dataQualityCountRule.setNextRunTime(SchedulerContext.getNextValidTimeAfter(expression));
                } else {
                    dataQualityCountRule.setNextRunTime("-");
                }
                // The strategy name overwrites expression only in the returned page objects;
                // nothing here saves them.
                dataQualityCountRule.setExpression(schedulerRuleConfig.getRuleName());
            } else {
                // Rules whose strategy id has no entry show "-" and keep the running flag and next
                // run time they were loaded with.
                dataQualityCountRule.setExpression("-");
            }
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除规则", method = "POST", url = "/delete")
    public DocAndView deleteById() throws Exception {
        // ids comes from the request instead of a method parameter, and the count is returned
        // under "number" rather than as a success payload.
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

        P_ETLDataQualityCountRule obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "创建规则", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        P_ETLDataQualityCountRule obj =
            RequestUtil.getBean(P_ETLDataQualityCountRule.class);
        dao.save(obj);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "手动运行", method = "POST", url = "/run")
    @Params({
        @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView run(String id) throws Exception {
        // Runs synchronously in the request; any exception from the DAO reaches the caller.
        dao.run(id);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "根据id对规则安排调度", method = "POST", url = "/start")
    @Params({
        @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView startRule(String id) throws Exception {
        P_ETLDataQualityCountRule countRuleObj = dao.getById(id);
        // The starter reports a status code that is mapped to a message. 1 means started, 2 an
        // empty expression, 3 already running, 11 no strategy, 12 a disabled strategy, and 15 an
        // application outside this server. Any other code gets the disabled or not-auto-scheduled
        // message.
        int i = (Integer) BeanEngine.call(ETLSchedulerDataCountStarter.class, "start", countRuleObj);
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
    @Params({
        @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView stopRule(String id) throws Exception {
        P_ETLDataQualityCountRule countRuleObj = dao.getById(id);
        // The stop call's return value is ignored, and the rule is then saved with state "0"
        // (disabled).
        BeanEngine.call(ETLSchedulerDataCountStarter.class, "stop", countRuleObj);
        //同时把规则的状态改为禁用
        countRuleObj.setState("0");
        dao.save(countRuleObj);
        return ViewUtil.getSuccessView("成功暂停调度");
    }

}
