/*
 * Registers and removes scheduler tasks for data-change rules, one task per rule, keyed by the
 * rule id. startAll loads the rules from the rule DAO and calls start for each id that
 * SchedulerContext.checkExists does not report. start checks the rule and its scheduling strategy
 * before building the task entry, and stop deletes the task by the same id.
 */
package cn.dornetec.etl.dataquality.scheduler;

import cn.dornetec.etl.dataquality.datachange.dao.IETLDataQualityChangeRuleDao;
import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeRule;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;

@BeanConfig(appId = "etl", beanId = "ETLSchedulerDataChangeStarter", beanName = "ETL数据量异常监控定时任务启停", beanType = "Scheduler", autowired = false, singleton = true, hotMode = false)
public class ETLSchedulerDataChangeStarter {
	/**
	 * Both DAOs are looked up from BeanFactory once, when the class is initialized, so their beans
	 * must be registered before this class is first used.
	 */
	private static IETLDataQualityChangeRuleDao dataQualityChangeRuleDao=BeanFactory.getBean(IETLDataQualityChangeRuleDao.class);
	private static ISchedulerStrategyDao schedulerConfigDao=BeanFactory.getBean(ISchedulerStrategyDao.class);	
	
	public static void startAll() throws Exception
	{
		List<P_ETLDataQualityChangeRule> countRuleObjs=dataQualityChangeRuleDao.listAll();
		// An exception from any start call ends the loop and leaves later rules unstarted; the
		// code start returns is ignored here.
		for(P_ETLDataQualityChangeRule countRule:countRuleObjs) {
			P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
			schObj.setId(countRule.getId());
			if(!SchedulerContext.checkExists(schObj)) {
				start(countRule);
			}
		}
	}	
	
	// 启动定时任务
	public static int start(P_ETLDataQualityChangeRule ruleObj) throws Exception
	{	
		int i=0;
		List<Object> runParams=new ArrayList<Object>();		
		runParams.add(ruleObj.getId());
		// State "0" returns 22 before any strategy lookup; a null state throws
		// NullPointerException.
		if(ruleObj.getState().equals("0"))
		{
			return 22;
		}

		// 获取调度策略的定时表达式
		String expressionId=ruleObj.getExpression();
		// The rule's expression field holds a strategy id, and the timing expression comes from
		// that strategy. A missing strategy returns 11 and a strategy in state "0" returns 12,
		// each after logging the rule name.
		P_SchedulerStrategyEntry schedulerRuleConfig=schedulerConfigDao.getByRuleId(expressionId);
		if(schedulerRuleConfig==null)
		{
			LogUtil.info("错误提示:ETL数据质量异常数据量检测"+ruleObj.getRuleName()+"中指定的调度策略("+expressionId+")不存在!");
			return 11;
		}
		
		if(schedulerRuleConfig.getState().equals("0"))
		{
			LogUtil.info("提示:ETL数据质量调度启动失败,因为"+ruleObj.getRuleName()+"中指定的调度策略的状态为未启用!");
			return 12;
		}
		
		String expression=schedulerRuleConfig.getExpression();
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();		
		schObj.setExpression(expression);
		schObj.setConfigName(ruleObj.getRuleName());
		schObj.setRunParams(runParams);
		schObj.setBeanId("ETLDataQualityChangeRuleDao");
		schObj.setMethodName("run");
		schObj.setState("1");
		schObj.setExecuteServer(ruleObj.getExecuteServer());
		// The task id equals the rule id, and startAll's checkExists probe and stop both rely on
		// that to find this task.
		schObj.setId(ruleObj.getId());
		schObj.setMaxRunNum(0);
		schObj.setEditTime(ruleObj.getEditTime());
		i=SchedulerContext.startTaskJob(schObj); // 启动定时任务
		return i;
	}
	
	// 停止启动定时任务
	public static boolean stop(P_ETLDataQualityChangeRule countRuleObj) throws Exception
	{
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
		schObj.setConfigName(countRuleObj.getRuleName());
		schObj.setId(countRuleObj.getId());		
		boolean r=SchedulerContext.deleteTaskJob(schObj);
		return r;
	}
}
