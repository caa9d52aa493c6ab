/*
 * Fills in, defaults and prunes the fields of row documents passing through an ETL node, expands
 * time and engine variables in SQL text, and opens the JDBC connection a node uses. The
 * column-config method walks every row against a list of column settings. For each column it runs
 * a rule through runRule, calls dynamic event code, or applies a default value. runRule loads a
 * rule's class on first use, caches it under the rule id and saves the derived class path back to
 * the rule record. replaceSqlVariant reads the node's last run times through a DAO before
 * replacing placeholders, and getNodeConnection reads the node document to choose a new or shared
 * connection and its transaction settings.
 */
package cn.dornetec.etl.process.engine.service;

import cn.dornetec.etl.base.IETLBaseEvent;
import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeLastRunTimeEntry;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.dao.IETLProcessRuleDao;
import cn.dornetec.etl.rule.model.P_ETLProcessRuleEntry;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ETLProcessNodeCommonUtil {
	/**
	 * Fetched once when the class loads; runRule uses it both to look up a rule config and to save
	 * its class path.
	 */
	private static IETLProcessRuleDao processRuleDao= BeanFactory.getBean(IETLProcessRuleDao.class);
	@SuppressWarnings("unchecked")
	public static void  formartTableColumnsDataByColumnsConfig(IETLBaseProcessEngine engine,Document modelNodeDoc,String tableColumns,String nodeId,List<Document> docs,boolean deleteNodeNotConfigFieldFlag) throws Exception {
		// Blank column JSON means there is nothing to configure, so the rows are left as they are.
		if(StringUtils.isNotBlank(tableColumns))
			formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, JsonUtil.jsonArray2docs(tableColumns),nodeId, docs,deleteNodeNotConfigFieldFlag);
	}
	@SuppressWarnings("unchecked")
	public static void  formartTableColumnsDataByColumnsConfig(IETLBaseProcessEngine engine,Document modelNodeDoc,List<Document> nodeColumnConfigDocs,String nodeId,List<Document> docs,boolean deleteNodeNotConfigFieldFlag) throws Exception {
		// An empty config returns here, which also skips the pruning step, so
		// deleteNodeNotConfigFieldFlag has no effect when no columns are configured.
		if(nodeColumnConfigDocs.size()==0) return;
		// Stored upper-cased so the pruning step below can match row keys without regard to case.
		List<String> allFields=new ArrayList<String>();
		Iterator<Document> docsIt = nodeColumnConfigDocs.iterator();			
		while(docsIt.hasNext()){
			Document colDocItem = docsIt.next();
			String colId = colDocItem.getString("colId");				
			allFields.add(colId.toUpperCase());
		}
		// One scratch document is reused for every row; it is cleared before each template
		// expansion, so values never carry over between rows.
		Document varDoc=new Document();
		for(Document dataDoc:docs){
			Iterator<?> nodeColumnConfigIt = nodeColumnConfigDocs.iterator();	
			while(nodeColumnConfigIt.hasNext()){
				Document colDocItem = (Document) nodeColumnConfigIt.next();
				String colId = colDocItem.getString("colId");
				String ruleId=colDocItem.getString("ruleId");
				String eventCode=colDocItem.getString("eventCode");
				// A nested document is turned into JSON text, any other non-null value into its
				// string form, and a missing value gives an empty string.
				Object ruleParamsObj = (Object) DocumentUtil.getString(colDocItem,"ruleParams");
				String ruleParams="";
				if(ruleParamsObj instanceof Document)
					ruleParams=DocumentUtil.doc2Json((Document)ruleParamsObj);
				else
					ruleParams=(Objects.nonNull(ruleParamsObj))?ruleParamsObj.toString():ruleParams;
				String defaultValue=colDocItem.getString("defaultValue");
				
				Object resultValue="";
				// Only the first non-blank setting applies: rule, then event code, then default
				// value. The string runRule returns is not used here.
				if(StringUtils.isNotBlank(ruleId)){
					runRule(engine,modelNodeDoc,ruleId,dataDoc,colId,ruleParams);
				}else if(StringUtils.isNotBlank(eventCode)){
					// The event class's run method gets the row, the column id, the column's
					// current value looked up ignoring case, and the engine; its result overwrites
					// the column.
					resultValue=DynamicCodeUtil.invoke("",eventCode, "run", new Object[] {dataDoc,colId,DocumentUtil.getStringByKeysIgnoreCase(dataDoc, colId),engine});
					dataDoc.put(colId, resultValue);
				}else if(StringUtils.isNotBlank(defaultValue)){
					String colId_value=DocumentUtil.getStringByKeysIgnoreCase(dataDoc, colId);
					// A default only fills a blank value, so existing data is never replaced; the
					// literal two-quote default '' stores an empty string.
					if(StringUtils.isBlank(colId_value)){
						if(defaultValue.equals("''"))
							dataDoc.put(colId, "");
						else{
							// A default starting with "$" is a template; global variables are
							// loaded first and row fields after, so a row field with the same name
							// wins.
							if(defaultValue.startsWith("$")){
								varDoc.clear();
								if(engine!=null)
									varDoc.putAll(engine.getGlobalVariable());//加载全局变量
								varDoc.putAll(dataDoc);	
								resultValue=ETLSystemVarintUtil.replaceStringParams(null, null, dataDoc, defaultValue, varDoc);
							}else
								resultValue=defaultValue;
							dataDoc.put(colId, resultValue);
						}
					}		
				}
				
			}
			// Drops every key not named in the config, comparing upper-case: config colId "name"
			// keeps row key "NAME" but drops "age". Removing through the iterator avoids a
			// ConcurrentModificationException.
			if(deleteNodeNotConfigFieldFlag){
				Iterator<String> iterator = dataDoc.keySet().iterator();
				while(iterator.hasNext()){ 
					String key=iterator.next();
					if(!allFields.contains(key.toUpperCase()))
						iterator.remove();
				}
			}
		}
	}
	/**
	 * Only the first call for a ruleId loads the config, builds the object from the rule code,
	 * caches it and saves the class path; later calls reuse the cached bean. An unknown ruleId
	 * throws.
	 */
	public static String  runRule(IETLBaseProcessEngine engine,Document modelNodeDoc,String ruleId,Document dataDoc,String fieldId,String params) throws Exception {
		Object javaCodeBeanObj=BeanCacheUtil.getBeanFromCache(ruleId);
		if(javaCodeBeanObj==null){
			P_ETLProcessRuleEntry processRuleConfig=processRuleDao.getByRuleId(ruleId);
			if(processRuleConfig==null) throw new Exception("规则id不存在:"+ruleId);;
			String classPath=ETLProcessRuleUtil.getClassPath(processRuleConfig.getRuleCode());
			javaCodeBeanObj=(IETLBaseEvent)ClassLoaderUtil.getObjectByClassPathAndCode(classPath, processRuleConfig.getRuleCode());
			BeanCacheUtil.putBeanToCache(ruleId, javaCodeBeanObj);
			processRuleConfig.setClassPath(classPath);
			processRuleDao.save(processRuleConfig);
		}
		return ((IETLBaseEvent)javaCodeBeanObj).execute(engine,modelNodeDoc,dataDoc,fieldId,params);
	}
	
	/**
	 * Same as the overload below with no caller-supplied variables.
	 */
	public static String replaceSqlVariant(IETLBaseProcessEngine engine,String sql,String processId,String nodeId,String initLastEndTime,int forwardSecond) throws Exception{
		return replaceSqlVariant(engine, sql, processId, nodeId, initLastEndTime, forwardSecond, null);
	}
	public static String replaceSqlVariant(IETLBaseProcessEngine engine,String sql,String processId,String nodeId,String initLastEndTime,int forwardSecond,Document vardoc) throws Exception{
		// The last-run-time lookup only happens when the SQL mentions a "${last" placeholder.
		if(sql.indexOf("${last") != -1){
			IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao=BeanFactory.getBean(IETLProcessNodeLastRunTimeDao.class);
			ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(processId, nodeId);
			String lastEndTime=processNodeLastRunTimeEntry.getLastEndTime();
			String lastStartTime=processNodeLastRunTimeEntry.getLastStartTime();
			String lastSuccessStartTime=processNodeLastRunTimeEntry.getLastSuccessStartTime();
			String lastSuccessEndTime=processNodeLastRunTimeEntry.getLastSuccessEndTime();
			// The success end time falls back to the last end time, then to initLastEndTime, and
			// is never shifted by forwardSecond.
			if(StringUtils.isBlank(lastSuccessEndTime)) lastSuccessEndTime=StringUtils.isBlank(lastEndTime)?initLastEndTime:lastEndTime;
			if(StringUtils.isBlank(lastSuccessStartTime)) lastSuccessStartTime=lastStartTime;
			if(StringUtils.isBlank(lastEndTime))
				lastEndTime = initLastEndTime;
			else if(forwardSecond>0){
				// Moves the window back so runs overlap: a lastEndTime of 10:00:00 with
				// forwardSecond 30 becomes 09:59:30, written as yyyy-MM-dd HH:mm:ss.
				Date lastPrvEndDateTime=DateTimeUtil.addDateTime(lastEndTime, Calendar.SECOND, -forwardSecond);
				lastEndTime=DateTimeUtil.formatDateTime(lastPrvEndDateTime, "yyyy-MM-dd HH:mm:ss");
			}
			if(StringUtils.isBlank(lastStartTime)){
				// With no recorded start, both start times use initLastEndTime unshifted.
				lastStartTime = initLastEndTime;
				lastSuccessStartTime=initLastEndTime;
			}else if(forwardSecond>0){
				Date lastPrvStartDateTime=DateTimeUtil.addDateTime(lastStartTime, Calendar.SECOND, -forwardSecond);
				lastStartTime=DateTimeUtil.formatDateTime(lastPrvStartDateTime, "yyyy-MM-dd HH:mm:ss");
				Date lastPrvSuccessStartDateTime=DateTimeUtil.addDateTime(lastSuccessStartTime, Calendar.SECOND, -forwardSecond);
				lastSuccessStartTime=DateTimeUtil.formatDateTime(lastPrvSuccessStartDateTime, "yyyy-MM-dd HH:mm:ss");
			}
			
			// Plain text replacement with no quoting, so the SQL must supply its own quotes around
			// each placeholder.
			sql = sql.replace("${lastEndTime}", lastEndTime);
			sql = sql.replace("${lastStartTime}", lastStartTime);
			sql = sql.replace("${lastSuccessEndTime}", lastSuccessEndTime);
			sql = sql.replace("${lastSuccessStartTime}", lastSuccessStartTime);
		}
		
		// A passed-in vardoc is changed in place; request values and then global variables
		// overwrite same-named caller entries, because later putAll calls win.
		if(vardoc==null) vardoc=new Document();
		if(engine!=null){
			vardoc.putAll(engine.getRequestDocument());
			vardoc.putAll(engine.getGlobalVariable());
		}
		sql = ETLSystemVarintUtil.replaceStringParams(null, null,vardoc, sql, vardoc, true, false);
		return sql;
	}
	/**
	 * Only the exact string "1" turns on the node transaction; any other value turns it off.
	 */
	private static boolean getNodeTransactionFlag(Document modelNodeDoc,String defaultValue){
		String nodeTransactionFlag=DocumentUtil.getString(modelNodeDoc, "nodeTransactionFlag",defaultValue);
		if(nodeTransactionFlag.equals("1"))
			return true;
		return false;
	}
	
	public static Connection getNodeConnection(IETLBaseProcessEngine engine,Document indoc,Document modelNodeDoc,String dbConnId) throws Exception{
		// A data-source id carried in the input document overrides the configured dbConnId.
		if(indoc.containsKey(ETLConstantUtil.P_MODEL_DATASRCID)){
			dbConnId=indoc.getString(ETLConstantUtil.P_MODEL_DATASRCID);
			ETLProcessDebugLogUtil.log(engine, "调试", "数据源动态切换到="+dbConnId);
		}
		Connection conn=null;
		// closeConnection defaults to "true", meaning a fresh connection; any other value takes
		// ETLRdbUtil.getConnection instead.
		boolean closeConnection=DocumentUtil.getString(modelNodeDoc, "closeConnection","true").equals("true");
		if(closeConnection){
			conn=ETLRdbUtil.getNewConnection(dbConnId);
		}else{
			conn=ETLRdbUtil.getConnection(dbConnId);
		}
		// "100" is the marker for keeping the driver's isolation level; any other value is parsed
		// as a JDBC isolation constant, e.g. 2 for READ_COMMITTED.
		String transactionIsolation=DocumentUtil.getString(modelNodeDoc, "transactionIsolation","100");
		boolean nodeTransactionFlag=getNodeTransactionFlag(modelNodeDoc,"0");
		// Settings are applied only if auto-commit is still on, so a connection already in manual
		// commit keeps its isolation level.
		if(nodeTransactionFlag && conn.getAutoCommit()){
			conn.setAutoCommit(false);
			if(!transactionIsolation.equals("100"))
				conn.setTransactionIsolation(Integer.valueOf(transactionIsolation));
		}
		return conn;
	}
}
