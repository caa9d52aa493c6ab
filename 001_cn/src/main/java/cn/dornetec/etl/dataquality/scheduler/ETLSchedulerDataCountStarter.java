/*
 * Maps data-count quality rules onto scheduled tasks. startAll fetches the rules and calls start
 * for each one whose id does not yet exist in SchedulerContext. start returns an early code when
 * the rule or its strategy is disabled or missing. Otherwise it registers a task whose id is the
 * rule id and returns the scheduler's result. stop deletes that task again using the rule name and
 * id.
 */
package cn.dornetec.etl.dataquality.scheduler;

import cn.dornetec.etl.dataquality.datacount.dao.IETLDataQualityCountRuleDao;
import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountRule;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;

@BeanConfig(appId = "etl", beanId = "ETLSchedulerDataCountStarter", beanName = "ETL数据量对比定时任务启停", beanType = "Scheduler", autowired = false, singleton = true, hotMode = false)
public class ETLSchedulerDataCountStarter {
	private static IETLDataQualityCountRuleDao dataQualityCountRuleDao=BeanFactory.getBean(IETLDataQualityCountRuleDao.class);
	private static ISchedulerStrategyDao schedulerConfigDao=BeanFactory.getBean(ISchedulerStrategyDao.class);	
	
	public static void startAll() throws Exception
	{
		// An empty list starts nothing; an exception from listAll or from any start call
		// propagates and skips the remaining rules.
		List<P_ETLDataQualityCountRule> countRuleObjs=dataQualityCountRuleDao.listAll();
		for(P_ETLDataQualityCountRule countRule:countRuleObjs) {
			P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
			schObj.setId(countRule.getId());
			if(!SchedulerContext.checkExists(schObj)) {
				start(countRule);
			}
		}
	}	
	
	// 启动定时任务
	public static int start(P_ETLDataQualityCountRule countRuleObj) throws Exception
	{	
		int i=0;
		List<Object> runParams=new ArrayList<Object>();		
		runParams.add(countRuleObj.getId());
		// This check runs first, so a disabled rule returns 22 without its strategy being read;
		// getState must not return null.
		if(countRuleObj.getState().equals("0"))
		{
			return 22;
		}

		// 获取调度策略的定时表达式
		String expressionId=countRuleObj.getExpression();
		// expressionId names a scheduling strategy record, not a timing expression; the expression
		// actually scheduled is read from that record below.
		P_SchedulerStrategyEntry schedulerRuleConfig=schedulerConfigDao.getByRuleId(expressionId);
		if(schedulerRuleConfig==null)
		{
			LogUtil.info("错误提示:ETL数据质量"+countRuleObj.getRuleName()+"中指定的调度策略("+expressionId+")不存在!");
			return 11;
		}
		
		// If the strategy's state is "0", no task is registered; the rule name is logged and 12 is
		// returned.
		if(schedulerRuleConfig.getState().equals("0"))
		{
			LogUtil.info("提示:ETL数据质量调度启动失败,因为"+countRuleObj.getRuleName()+"中指定的调度策略的状态为未启用!");
			return 12;
		}
		
		String expression=schedulerRuleConfig.getExpression();
		
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();		
		schObj.setExpression(expression);
		schObj.setConfigName(countRuleObj.getRuleName());
		schObj.setRunParams(runParams);
		schObj.setBeanId("ETLDataQualityCountRuleDao");
		schObj.setMethodName("run");
		schObj.setState("1");
		schObj.setExecuteServer(countRuleObj.getExecuteServer());
		// Setting the id to the rule id lets startAll detect this task through checkExists and
		// lets stop address it.
		schObj.setId(countRuleObj.getId());
		schObj.setMaxRunNum(0);
		schObj.setEditTime(countRuleObj.getEditTime());
		i=SchedulerContext.startTaskJob(schObj); // 启动定时任务
		return i;
	}
	
	// 停止启动定时任务
	public static boolean stop(P_ETLDataQualityCountRule countRuleObj) throws Exception
	{
		P_SchedulerTaskConfigEntry schObj=new P_SchedulerTaskConfigEntry();
		schObj.setConfigName(countRuleObj.getRuleName());
		schObj.setId(countRuleObj.getId());		
		boolean r=SchedulerContext.deleteTaskJob(schObj);
		return r;
	}
}
