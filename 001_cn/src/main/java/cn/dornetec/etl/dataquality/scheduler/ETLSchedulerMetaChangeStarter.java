/*
 * Starts and stops scheduled checks for metadata-change rules through SchedulerContext. startAll
 * loads the rules and starts those whose id has no registered task. start validates the rule state
 * and the referenced strategy, then registers a task that calls the rule DAO bean's run method
 * with the rule id. stop removes the task identified by the rule's id and name.
 */
package cn.dornetec.etl.dataquality.scheduler;

import cn.dornetec.etl.dataquality.metachange.dao.IETLQualityMetaChangeRuleDao;
import cn.dornetec.etl.dataquality.metachange.model.P_ETLQualityMetaChangeRule;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;

@BeanConfig(appId = "etl", beanId = "ETLSchedulerMetaChangeStarter", beanName = "ETL元数据检测分析定时任务启停", beanType = "Scheduler", autowired = false, singleton = true, hotMode = false)
public class ETLSchedulerMetaChangeStarter {
	/**
	 * Both DAO fields are resolved from BeanFactory once, during class initialization.
	 */
	private static IETLQualityMetaChangeRuleDao dataQualityMetaChangeRuleDao=BeanFactory.getBean(IETLQualityMetaChangeRuleDao.class);
	private static ISchedulerStrategyDao schedulerConfigDao=BeanFactory.getBean(ISchedulerStrategyDao.class);	
	
	public static void startAll() throws Exception
	{
		List<P_ETLQualityMetaChangeRule> countRuleObjs=dataQualityMetaChangeRuleDao.listAll();
		// The probe entry carries only the rule id, which matches the task id that start assigns,
		// so a rule that is already scheduled is not started twice.
		for(P_ETLQualityMetaChangeRule countRule:countRuleObjs) {
			P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
			schObj.setId(countRule.getId());
			if(!SchedulerContext.checkExists(schObj)) {
				start(countRule);
			}
		}
	}	
	
	// 启动定时任务
	public static int start(P_ETLQualityMetaChangeRule ruleObj) throws Exception
	{	
		int i=0;
		List<Object> runParams=new ArrayList<Object>();		
		runParams.add(ruleObj.getId());
		// A rule in state "0" returns 22 and touches neither the strategy DAO nor the scheduler.
		if(ruleObj.getState().equals("0"))
		{
			return 22;
		}

		// 获取调度策略的定时表达式
		String expressionId=ruleObj.getExpression();
		// A null strategy returns 11 and a strategy in state "0" returns 12. Both cases log the
		// rule name, and the 11 case also logs the missing strategy id.
		P_SchedulerStrategyEntry schedulerRuleConfig=schedulerConfigDao.getByRuleId(expressionId);
		if(schedulerRuleConfig==null)
		{
			LogUtil.info("错误提示:ETL元数据变更检测"+ruleObj.getRuleName()+"中指定的调度策略("+expressionId+")不存在!");
			return 11;
		}
		
		if(schedulerRuleConfig.getState().equals("0"))
		{
			LogUtil.info("提示:ETL元数据变更检测启动失败,因为"+ruleObj.getRuleName()+"中指定的调度策略的状态为未启用!");
			return 12;
		}
		
		String expression=schedulerRuleConfig.getExpression();
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();		
		schObj.setExpression(expression);
		schObj.setConfigName(ruleObj.getRuleName());
		schObj.setRunParams(runParams);
		// The bean id and method name tell the scheduler which bean and method to invoke. The rule
		// id is its only run parameter, and state "1" and the rule's edit time go into the entry.
		schObj.setBeanId("ETLQualityMetaChangeRuleDao");
		schObj.setMethodName("run");
		schObj.setState("1");
		schObj.setExecuteServer(ruleObj.getExecuteServer());
		schObj.setId(ruleObj.getId());
		schObj.setMaxRunNum(0);
		schObj.setEditTime(ruleObj.getEditTime());
		i=SchedulerContext.startTaskJob(schObj); // 启动定时任务
		return i;
	}
	
	// 停止启动定时任务
	public static boolean stop(P_ETLQualityMetaChangeRule countRuleObj) throws Exception
	{
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
		schObj.setConfigName(countRuleObj.getRuleName());
		schObj.setId(countRuleObj.getId());		
		// The result of deleteTaskJob is returned directly.
		boolean r=SchedulerContext.deleteTaskJob(schObj);
		return r;
	}
}
