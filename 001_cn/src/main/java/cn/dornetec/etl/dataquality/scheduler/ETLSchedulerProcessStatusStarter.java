/*
 * Turns process-status rules into SchedulerContext tasks and removes them. startAll reads every
 * rule through the process-status rule DAO and calls start for ids that checkExists does not find.
 * start returns early on a disabled rule or a missing or disabled strategy; otherwise it returns
 * the result of startTaskJob. stop deletes by the rule's name and id, the same id start gives the
 * task.
 */
package cn.dornetec.etl.dataquality.scheduler;

import cn.dornetec.etl.dataquality.processstatus.dao.IETLProcessStatusRuleDao;
import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusRule;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;

@BeanConfig(appId = "etl", beanId = "ETLSchedulerProcessStatusStarter", beanName = "ETL流程状态检测定时任务启停", beanType = "Scheduler", autowired = false, singleton = true, hotMode = false)
public class ETLSchedulerProcessStatusStarter {
	/**
	 * This field holds the process-status rule DAO, resolved once from BeanFactory when the class
	 * initializes.
	 */
	private static IETLProcessStatusRuleDao dataQualityCountRuleDao=BeanFactory.getBean(IETLProcessStatusRuleDao.class);
	private static ISchedulerStrategyDao schedulerConfigDao=BeanFactory.getBean(ISchedulerStrategyDao.class);	
	
	public static void startAll() throws Exception
	{
		List<P_ETLProcessStatusRule> countRuleObjs=dataQualityCountRuleDao.listAll();
		// Codes returned by start are discarded; an exception thrown for one rule stops the
		// remaining iterations.
		for(P_ETLProcessStatusRule countRule:countRuleObjs) {
			P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
			schObj.setId(countRule.getId());
			if(!SchedulerContext.checkExists(schObj)) {
				start(countRule);
			}
		}
	}	
	
	// 启动定时任务
	public static int start(P_ETLProcessStatusRule countRuleObj) throws Exception
	{	
		int i=0;
		List<Object> runParams=new ArrayList<Object>();		
		runParams.add(countRuleObj.getId());
		// State "0" returns 22 before the strategy lookup; the state must be non-null.
		if(countRuleObj.getState().equals("0"))
		{
			return 22;
		}

		// 获取调度策略的定时表达式
		String expressionId=countRuleObj.getExpression();
		// The rule's expression field is a strategy id. Its record supplies the real timing
		// expression, or leads to 11 when it is absent and to 12 when its state is "0".
		P_SchedulerStrategyEntry schedulerRuleConfig=schedulerConfigDao.getByRuleId(expressionId);
		if(schedulerRuleConfig==null)
		{
			LogUtil.info("错误提示:ETL流程状态监测"+countRuleObj.getRuleName()+"中指定的调度策略("+expressionId+")不存在!");
			return 11;
		}
		
		if(schedulerRuleConfig.getState().equals("0"))
		{
			LogUtil.info("提示:ETL流程状态监测启动失败,因为"+countRuleObj.getRuleName()+"中指定的调度策略的状态为未启用!");
			return 12;
		}
		
		String expression=schedulerRuleConfig.getExpression();
		
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();		
		schObj.setExpression(expression);
		schObj.setConfigName(countRuleObj.getRuleName());
		schObj.setRunParams(runParams);
		// The scheduler is pointed at the rule DAO bean's run method, and the task id is the rule
		// id.
		schObj.setBeanId("ETLProcessStatusRuleDao");
		schObj.setMethodName("run");
		schObj.setState("1");
		schObj.setExecuteServer(countRuleObj.getExecuteServer());
		schObj.setId(countRuleObj.getId());
		schObj.setMaxRunNum(0);
		schObj.setEditTime(countRuleObj.getEditTime());
		i=SchedulerContext.startTaskJob(schObj); // 启动定时任务
		return i;
	}
	
	// 停止启动定时任务
	public static boolean stop(P_ETLProcessStatusRule countRuleObj) throws Exception
	{
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
		schObj.setConfigName(countRuleObj.getRuleName());
		schObj.setId(countRuleObj.getId());		
		// The boolean from deleteTaskJob is returned as is.
		boolean r=SchedulerContext.deleteTaskJob(schObj);
		return r;
	}
}
