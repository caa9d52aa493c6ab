/*
 * Schedules data-content quality rules as SchedulerContext tasks and removes them again. Each rule
 * becomes one task whose id is the rule id. startAll walks the rules from listAll and starts only
 * ids that have no existing task. start turns one rule into a task entry after checking the state
 * of the rule and its strategy, and stop deletes the task by name and id.
 */
package cn.dornetec.etl.dataquality.scheduler;

import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentRuleDao;
import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentRule;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;

@BeanConfig(appId = "etl", beanId = "ETLSchedulerDataContentStarter", beanName = "ETL数据质量分析定时任务启停", beanType = "Scheduler", autowired = false, singleton = true, hotMode = false)
public class ETLSchedulerDataContentStarter {
	/**
	 * These are shared by all the static methods and resolved once, at class initialization.
	 */
	private static IETLDataQualityContentRuleDao dataQualityContentRuleDao=BeanFactory.getBean(IETLDataQualityContentRuleDao.class);
	private static ISchedulerStrategyDao schedulerConfigDao=BeanFactory.getBean(ISchedulerStrategyDao.class);	
	
	public static void startAll() throws Exception
	{
		List<P_ETLDataQualityContentRule> countRuleObjs=dataQualityContentRuleDao.listAll();
		for(P_ETLDataQualityContentRule countRule:countRuleObjs) {
			P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
			schObj.setId(countRule.getId());
			if(!SchedulerContext.checkExists(schObj)) {
				start(countRule);
			}
		}
	}	
	
	// 启动定时任务
	public static int start(P_ETLDataQualityContentRule ruleObj) throws Exception
	{	
		int i=0;
		List<Object> runParams=new ArrayList<Object>();		
		// The rule id is the only run parameter handed to the task.
		runParams.add(ruleObj.getId());
		if(ruleObj.getState().equals("0"))
		{
			return 22;
		}

		// 获取调度策略的定时表达式
		String expressionId=ruleObj.getExpression();
		// The strategy is found by the id stored in the rule's expression field. If it is null,
		// the rule name is logged and 11 is returned; if its state is "0", the name is logged and
		// 12 is returned. No task is created in either case.
		P_SchedulerStrategyEntry schedulerRuleConfig=schedulerConfigDao.getByRuleId(expressionId);
		if(schedulerRuleConfig==null)
		{
			LogUtil.info("错误提示:ETL数据质量分析检测"+ruleObj.getRuleName()+"中指定的调度策略("+expressionId+")不存在!");
			return 11;
		}
		
		if(schedulerRuleConfig.getState().equals("0"))
		{
			LogUtil.info("提示:ETL数据质量分析启动失败,因为"+ruleObj.getRuleName()+"中指定的调度策略的状态为未启用!");
			return 12;
		}
		
		String expression=schedulerRuleConfig.getExpression();
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();		
		schObj.setExpression(expression);
		schObj.setConfigName(ruleObj.getRuleName());
		schObj.setRunParams(runParams);
		// The task targets the rule DAO bean's run method with state "1", and the rule's execute
		// server and edit time are copied onto it.
		schObj.setBeanId("ETLDataQualityContentRuleDao");
		schObj.setMethodName("run");
		schObj.setState("1");
		schObj.setExecuteServer(ruleObj.getExecuteServer());
		schObj.setId(ruleObj.getId());
		schObj.setMaxRunNum(0);
		schObj.setEditTime(ruleObj.getEditTime());
		// The int from startTaskJob is passed back unchanged, so callers get either one of the
		// early codes or the scheduler's result.
		i=SchedulerContext.startTaskJob(schObj); // 启动定时任务
		return i;
	}
	
	// 停止启动定时任务
	public static boolean stop(P_ETLDataQualityContentRule countRuleObj) throws Exception
	{
		// Only name and id are set on the entry given to deleteTaskJob.
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
		schObj.setConfigName(countRuleObj.getRuleName());
		schObj.setId(countRuleObj.getId());		
		boolean r=SchedulerContext.deleteTaskJob(schObj);
		return r;
	}
}
