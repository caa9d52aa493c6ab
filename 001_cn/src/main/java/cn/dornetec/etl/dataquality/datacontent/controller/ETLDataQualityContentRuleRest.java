/*
 * Serves the REST endpoints for data content quality rules: a paged list with scheduling status,
 * fetch, save, delete, manual run, and starting or stopping a rule's schedule. Storage goes
 * through the rule DAO. Schedule status comes from the strategy DAO and SchedulerContext, while
 * start and stop are handed to ETLSchedulerDataContentStarter through BeanEngine.call. A rule's
 * stored expression field holds the id of a scheduler strategy, and the list endpoint replaces it
 * with the strategy's name in the response only. Stopping halts the schedule and then saves the
 * rule with state "0".
 */
package cn.dornetec.etl.dataquality.datacontent.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentRuleDao;
import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentRule;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerDataContentStarter;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 *  ETL数据表内容质量规则管理rest服务
 */
@BeanConfig(appId="etl",beanId="ETLDataQualityContentRuleRest", beanName="数据质量分析规则",beanType="Controller",autowired=true )
@RestConfig(url = "/rest/etl/dataquality/datacontent/rule")
public class ETLDataQualityContentRuleRest {
    /**
     * Neither DAO field is assigned in this class, so both must be set on the bean before any
     * request reaches it.
     */
    private  IETLDataQualityContentRuleDao dao;
    private ISchedulerStrategyDao schedulerStrategyDao;

    @RestConfig(configName = "分页列出规则", method = "GET", url = "/list")
    @Params({
            @Param(id="applicationId",name="应用Id",required = false),
    })
    public DocAndView listByPage(String applicationId) throws  Exception{
        // The filter built from the optional applicationId is the only restriction passed to the
        // paged query.
        Bson filters = ETLApplicationUtil.getApplicationFilters(null,applicationId);
        IBasePageBean<P_ETLDataQualityContentRule> pageBean =  dao.listByPage(filters);

        for (P_ETLDataQualityContentRule dataQualityContentRule:pageBean.getPageBeans()){
            // The stored expression is a strategy id, resolved here to the strategy that carries
            // the actual schedule expression and its display name.
            String expressionId = dataQualityContentRule.getExpression();
            P_SchedulerStrategyEntry schedulerRuleConfig = schedulerStrategyDao.getByRuleId(expressionId);
            if(schedulerRuleConfig!=null){
                String expression = schedulerRuleConfig.getExpression();
                // This task entry, keyed by the rule's id, is built only to be passed to
                // SchedulerContext.checkExists, which tells whether this rule is currently
                // scheduled.
                P_SchedulerTaskConfigEntry schObj = new  P_SchedulerTaskConfigEntry();
                schObj.setExpression(expression);
                schObj.setConfigName(dataQualityContentRule.getRuleName());
                schObj.setRunParams(null);
                schObj.setBeanId("");
                schObj.setMethodName("start");
                schObj.setExecuteServer("SingleServer");
                schObj.setId(dataQualityContentRule.getId());

                dataQualityContentRule.setRuningFlag(SchedulerContext.checkExists(schObj));

                // A next run time is computed from the strategy expression only when the rule is
                // scheduled, since an unscheduled rule has no upcoming run.
                if(dataQualityContentRule.getRuningFlag()){
                    dataQualityContentRule.setNextRunTime( SchedulerContext.getNextValidTimeAfter(expression));
                }else{
                    dataQualityContentRule.setNextRunTime( "-");
                }

                // The expression is overwritten with the strategy's name on the returned object
                // only; nothing in this loop is saved.
                dataQualityContentRule.setExpression(schedulerRuleConfig.getRuleName());
            }else{
                // Example: a rule whose strategy id matches no strategy is shown with expression
                // "-", and its running flag and next run time are left as loaded.
                dataQualityContentRule.setExpression("-");
            }

        }

        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除规则", method = "POST", url = "/delete")
    public DocAndView deleteById() throws  Exception{
        // The raw ids value is handed to the DAO unchanged, and the count it returns is sent back
        // under "number".
        String ids = RequestUtil.getString("ids");
        int i = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number",i);
        return docAndView;
    }

    @RestConfig(configName = "根据id获取规则信息", method = "GET", url = "/getById")
    @Params({
            @Param(id="id",name="唯一id",required = true),
    })
    public DocAndView getById(String id) throws  Exception{
        P_ETLDataQualityContentRule obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "创建规则", method = "POST", url = "/save")
    public DocAndView save() throws  Exception{
        P_ETLDataQualityContentRule obj = RequestUtil.getBean(P_ETLDataQualityContentRule.class);
        // tableColumns is a JSON array string turned into one document per field rule; a blank
        // value stores null field rules, replacing whatever the bound bean held.
        String tableColumns = RequestUtil.getString("tableColumns");
        if(StringUtils.isNotBlank(tableColumns)){
            List<Document>  fieldRules = JsonUtil.jsonArray2docs(tableColumns);
            obj.setFieldRules(fieldRules);
        }else{
            obj.setFieldRules(null);
        }
        dao.save(obj);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "手动运行", method = "POST", url = "/run")
    @Params({
            @Param(id="id",name="唯一id",required = true),
    })
    public DocAndView run(String id) throws  Exception{
        dao.run(id);
        return ViewUtil.getSuccessView("ok");
    }


    @RestConfig(configName = "根据id对规则安排调度", method = "POST", url = "/start")
    @Params({
            @Param(id="id",name="唯一id",required = true),
    })
    public DocAndView startRule(String id) throws  Exception{
        P_ETLDataQualityContentRule countRuleObj = dao.getById(id);
        // The starter answers with a status code that is mapped to a message: 1 success, 2 empty
        // schedule expression, 3 already running, 11 no strategy, 12 strategy not enabled, 15
        // application outside this server's range; any other code means disabled or not in
        // automatic mode.
        int i = (Integer) BeanEngine.call(ETLSchedulerDataContentStarter.class,"start",new Object[]{countRuleObj });
        if(i==1){
            return ViewUtil.getSuccessView("成功启动调度服务!");
        }else if(i==2){ //启动失败,表达式不能为空
            return ViewUtil.getErrorView("启动失败,定时表达式不能为空!");
        }else if(i==3){
            return ViewUtil.getErrorView("启动失败,因为规则已经在运行中了!");
        }else if(i==11){
            return ViewUtil.getErrorView("启动失败,没有指定调度策略!");
        }else if(i==12){
            return ViewUtil.getErrorView("启动失败,绑定的定时调度策略状态为未启用!");
        }else if(i==15){
            return ViewUtil.getErrorView("启动失败,所属应用不在本服务器运行范围中!");
        }else{
            return ViewUtil.getErrorView("启动失败,被禁用或者不是自动调度模式!");
        }
    }

    @RestConfig(configName = "根据id手工暂停规则的调度", method = "POST", url = "/stop")
    @Params({
            @Param(id="id",name="唯一id",required = true),
    })
    public DocAndView stopRule(String id) throws  Exception{
        P_ETLDataQualityContentRule countRuleObj = dao.getById(id);
        // The schedule is stopped first and the rule is saved with state "0" afterwards, so the
        // stored state matches the halted schedule.
        BeanEngine.call(ETLSchedulerDataContentStarter.class,"stop",new Object[]{countRuleObj });
        countRuleObj.setState("0");
        dao.save(countRuleObj);
        return ViewUtil.getSuccessView("成功暂停调度");
    }



}
