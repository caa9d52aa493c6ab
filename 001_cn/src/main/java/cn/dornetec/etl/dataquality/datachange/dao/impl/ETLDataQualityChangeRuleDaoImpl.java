/*
 * Stores monitoring rules in MongoDB and executes them. run loads a rule, counts rows in its
 * relational data source and compares the change since the previous count with the rule's bounds.
 * It then writes a history record, saves the new count and run time back onto the rule, and hands
 * both objects to sendMessage, which may POST a templated JSON body to the rule's event URL.
 * Deleting a rule always goes through deleteById, which first clears the rule's history through
 * the history DAO obtained from BeanFactory.
 */
package cn.dornetec.etl.dataquality.datachange.dao.impl;

import cn.dornetec.etl.dataquality.datachange.dao.IETLDataQualityChangeHistoryDao;
import cn.dornetec.etl.dataquality.datachange.dao.IETLDataQualityChangeRuleDao;
import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeHistoryLog;
import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeRule;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @Title: 数据监控规则接口实现
 */
@BeanConfig(
		appId = "etl",
		beanId = "ETLDataQualityChangeRuleDao",
		beanName = "ETL数据监控异常规则",
		beanType = "Dao",
		autowired = false
)
public  class ETLDataQualityChangeRuleDaoImpl extends MongoBaseDao<P_ETLDataQualityChangeRule>  implements IETLDataQualityChangeRuleDao{

	public  P_ETLDataQualityChangeRule  getById(String id)throws Exception{
		return  MongoUtil.getBeanById(getCollection(), id, P_ETLDataQualityChangeRule.class);

	}
    public Document save(P_ETLDataQualityChangeRule obj) throws Exception {
		return MongoUtil.save(this.getCollection(), obj);
	}

   /**
    * 根据ID删除
    * @param id
    * @return
    * @throws Exception
    */
   public int deleteById(String id)    throws  Exception{
		// History is cleared first; the value returned counts only the rule document removed
		// afterwards.
		IETLDataQualityChangeHistoryDao   logDao   = BeanFactory.getBean(IETLDataQualityChangeHistoryDao.class);
		logDao.deleteByParentId(id);

	   return MongoUtil.deleteById(this.getCollection(), id);
   }


	@Override
	public int deleteByIds(String _ids) throws Exception {
		int i=0;
		// Same comma-split counting as the history DAO, but here each id also triggers the history
		// cleanup in deleteById.
		String idArray[] = _ids.split(",");
		for (String id : idArray) {
			if (deleteById(id) > 0)
				i++;
		}
		return i;
	}

	@Override
	public int delete(P_ETLDataQualityChangeRule obj) throws Exception {
		// Routed through deleteById with the rule's id, so deleting by bean also clears the rule's
		// history.
		return deleteById(obj.getId());
	}
   
	/**
	 * 列出分页数据
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	@Override
	public IBasePageBean<P_ETLDataQualityChangeRule>  listByPage(Bson filter)throws Exception{
		return MongoPageUtil.listByPage(this, filter);
	}


	@Override
	public void sendMessage(P_ETLDataQualityChangeRule ruleObj, P_ETLDataQualityChangeHistoryLog dataQualityChangeHistoryLog) throws Exception {
		String eventUrl = ruleObj.getEventUrl();
		String eventBody = ruleObj.getEventBody();
		// Event type "0" sends nothing, and a blank URL also sends nothing.
		if(ruleObj.getEventType().equals("0")){
			return;
		}
		if(StringUtils.isBlank(eventUrl)){
			return;
		}
		// With event type "2", a message goes out only when the run's result is not "1", meaning
		// only for runs outside the bounds. Any other non-zero type sends on every run.
		if (ruleObj.getEventType().equals("2") &&  dataQualityChangeHistoryLog.getResult().equals("1")) {
			return;
		}

		// Merges the rule's fields and the history fields into one document for placeholder
		// replacement; when a key exists in both, putAll keeps the history value.
		Document vardoc = DocumentUtil.bean2Doc(ruleObj);
		vardoc.putAll(DocumentUtil.bean2Doc(dataQualityChangeHistoryLog));
		eventBody = ETLSystemVarintUtil.replaceDocumentParams(eventBody, vardoc);

		// Posts the filled body as JSON without adding a token; the response is only logged, and
		// its content does not affect this method.
		String responseBody =  RestClient
				.getInstance()
				.setUrl(eventUrl)
				.addHeaders("Content-Type","application/json;charset=utf-8")
				.setRequestBody(true)
				.setRequestBodyStr(eventBody)
				.addToken(false)
				.post()
				.getResponseBody();
		LogUtil.info("事件触发结果:"+responseBody);
	}

	@Override
	public void run(String id) throws Exception {
		P_ETLDataQualityChangeRule ruleObj =  getById(id);
		IETLDataQualityChangeHistoryDao   dataQualityCountHistoryDao   = BeanFactory.getBean(IETLDataQualityChangeHistoryDao.class);

		String dataSourceId = ruleObj.getDataSourceId();
		String tableName = ruleObj.getTableName();
		String sql = ruleObj.getSql();

		int  minCount = ruleObj.getMinCount();
		int maxCount = ruleObj.getMaxCount();
		int lastCount =  ruleObj.getLastCount();
		String lastRunTime = ruleObj.getLastRunTime();

		// Without custom SQL the rule counts every row of its table; any query must return a
		// single value that Integer.parseInt can read.
		if(StringUtils.isBlank(sql)){
			sql = "select count(*) from "+tableName;
		}
		// An empty document is passed, so no rule or history fields are available to the SQL here,
		// unlike the event body.
		sql = ETLSystemVarintUtil.replaceSqlParams(sql,new Document());

		Connection connection = RdbUtil.getConnection(dataSourceId);
		String count;
		// The finally block closes the connection even when the query throws.
		try {
			count = RdbUtil.getColumnValue(connection,sql);
		} finally {
			connection.close();
		}
		int currentCount = Integer.parseInt(count);

		// Direction is dropped: going from 100 to 80 or from 100 to 120 both give a difference of
		// 20.
		int  differenceCount = Math.abs(currentCount-lastCount);
		P_ETLDataQualityChangeHistoryLog  dataQualityChangeHistoryLog = new P_ETLDataQualityChangeHistoryLog();
		dataQualityChangeHistoryLog.setCount(count);
		dataQualityChangeHistoryLog.setParentId(ruleObj.getId());
		dataQualityChangeHistoryLog.setLastCount(String.valueOf(lastCount));
		dataQualityChangeHistoryLog.setDiffCount(String.valueOf(differenceCount));
		dataQualityChangeHistoryLog.setResult("1");
		// While lastRunTime is blank the result stays "1" whatever the difference. Otherwise, with
		// minCount 10 and maxCount 50, a difference of 5 or 60 gives "0" and 20 gives "1"; a bound
		// of zero or less is ignored.
		if (StringUtils.isNotBlank(lastRunTime)) {
			if (minCount > 0 && (differenceCount < minCount)) {
				dataQualityChangeHistoryLog.setResult("0");
			} else if (maxCount > 0 && (differenceCount > maxCount)) {
				dataQualityChangeHistoryLog.setResult("0");
			}
		}

		// The history is saved before the rule is updated, and the notification is sent only after
		// both writes.
		dataQualityCountHistoryDao.save(dataQualityChangeHistoryLog);
		// 更新规则的最近计数与运行时间
		ruleObj.setLastCount(currentCount);
		// The current count becomes the baseline that the next run's difference is measured from.
		ruleObj.setLastRunTime(DateTimeUtil.getNow());
		save(ruleObj);
		sendMessage(ruleObj,dataQualityChangeHistoryLog);
	}

	@Override
	public List<P_ETLDataQualityChangeRule> listAll() throws Exception {
		return MongoUtil.listAllBeans(getCollection(), P_ETLDataQualityChangeRule.class);

	}


}
