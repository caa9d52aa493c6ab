/*
 * Manages count-comparison rules in Mongo and runs them against relational data sources. run loads
 * a rule and counts rows with select count(*) on the source table and then the target table, each
 * on its own connection that is closed in a finally block. It marks the outcome by comparing the
 * absolute gap with the rule's allowed difference, saves a history record linked through parentId,
 * and then calls sendMessage. Deleting a rule first removes its history records through the
 * history DAO taken from BeanFactory.
 */
package cn.dornetec.etl.dataquality.datacount.dao.impl;

import cn.dornetec.etl.dataquality.datacount.dao.IETLDataQualityCountHistoryDao;
import cn.dornetec.etl.dataquality.datacount.dao.IETLDataQualityCountRuleDao;
import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountHistoryLog;
import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountRule;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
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
 * 数量对比规则Dao实现类
 */
@BeanConfig(appId = "etl", beanId = "ETLDataQualityCountRuleDao", beanName = "ETL数量对比规则", beanType = "Dao", autowired = false)
public class ETLDataQualityCountRuleDaoImpl extends MongoBaseDao<P_ETLDataQualityCountRule> implements IETLDataQualityCountRuleDao {

    @Override
    public P_ETLDataQualityCountRule getById(String id) throws Exception {

        return   MongoUtil.getBeanById(getCollection(),id,P_ETLDataQualityCountRule.class);
    }

    @Override
    public Document save(P_ETLDataQualityCountRule obj) throws Exception {
        return MongoUtil.save(getCollection(),obj);
    }

    /**
     * History goes first, so if that delete throws, the rule stays in place; the returned count
     * comes only from the rule delete.
     */
    public int deleteById(String id) throws Exception {
        IETLDataQualityCountHistoryDao logDao = BeanFactory.getBean(IETLDataQualityCountHistoryDao.class) ;
        logDao.deleteByParentId(id);//删除复对历史记录
        return MongoUtil.deleteById(getCollection(),id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Each comma-separated id goes through deleteById, so every removed rule also loses its
        // history; the count covers rules only.
        String [] idArray = _ids.split(",");
        for (String id:idArray){
            if (deleteById(id) > 0)
                i++;
        }
        return i;
    }

    @Override
    public int delete(P_ETLDataQualityCountRule obj) throws Exception {
        // Only the bean's id is used, so the other fields of obj play no part in matching.
        return deleteById(obj.getId());
    }

    @Override
    public IBasePageBean<P_ETLDataQualityCountRule> listByPage(Bson filters) throws Exception {

        IBasePageBean<P_ETLDataQualityCountRule> pageBean = MongoPageUtil.listByPage(this, filters);

        return pageBean;
    }

    @Override
    public void sendMessage(P_ETLDataQualityCountRule ruleObj, P_ETLDataQualityCountHistoryLog dataQualityCountHistoryLog) throws Exception {
        String eventUrl =  ruleObj.getEventUrl() ;
        String eventBody = ruleObj.getEventBody();
        // Type "0" turns events off and a blank URL also skips sending; any other type posts
        // whatever the result, except type "2", which is checked next.
        if(ruleObj.getEventType().equals("0"))return;
        if(StringUtils.isBlank(eventUrl))return;
        if(ruleObj.getEventType().equals("2")){//只有不一致才发事件
            if( dataQualityCountHistoryLog.getResult().equals("1")){
                return;
            }
        }
        // Rule fields are copied first and history fields second, so on any key present in both,
        // the history value is the one used to fill placeholders in the body.
        Document vardoc = DocumentUtil.bean2Doc(ruleObj);
        vardoc.putAll(DocumentUtil.bean2Doc(dataQualityCountHistoryLog)) ;
        eventBody = ETLSystemVarintUtil.replaceDocumentParams(eventBody,vardoc);

        // The filled body is posted as JSON without a token; the response text is only logged, not
        // stored or returned.
        String responseBody = RestClient.getInstance().setUrl(eventUrl)
                    .addHeaders("Content-Type", "application/json;charset=utf-8")
                    .setRequestBody(true)
                    .setRequestBodyStr(eventBody)
                    .addToken(false)
                    .post()
                    .getResponseBody();
        LogUtil.info("事件触发结果:"+responseBody);
    }

    @Override
    public void run(String id) throws Exception {
       P_ETLDataQualityCountRule ruleObj = getById(id);
       IETLDataQualityCountHistoryDao dataQualityCountHistoryDao = BeanFactory.getBean(IETLDataQualityCountHistoryDao.class) ;
       String sourceDataSourceId = ruleObj.getSourceDataSourceId();
       String sourceTableName = ruleObj.getSourceTableName() ;
       String targetDataSourceId = ruleObj.getTargetDataSourceId();
       String targetTableName = ruleObj.getTargetTableName() ;
       // The leading space keeps the where fragment apart from the table name; a null fragment
       // leaves just the space, so the whole table is counted.
       String sourceWhereSQL = " "+StringUtils.defaultString(ruleObj.getSourceWhereSQL()) ;
       String targetWhereSQL = " "+StringUtils.defaultString(ruleObj.getTargetWhereSQL()) ;
       int differenceNumber  = ruleObj.getDifferenceNumber() ;
       // varDoc is never filled, so the replacement step gets no rule or log values to work with.
       Document varDoc = new Document() ;
       String sql = "select count(*) from "+sourceTableName+sourceWhereSQL ;
       sql = ETLSystemVarintUtil.replaceDocumentParams(sql,varDoc);
       Connection connection = RdbUtil.getConnection(sourceDataSourceId);
       String sourceCount ;
       try {
           sourceCount = RdbUtil.getColumnValue(connection,sql) ;
       } finally {
           connection.close();
       }

        sql = "select count(*) from "+targetTableName+targetWhereSQL ;
        sql = ETLSystemVarintUtil.replaceDocumentParams(sql,varDoc);
        connection = RdbUtil.getConnection(targetDataSourceId);
        String targetCount ;
        try {
            targetCount = RdbUtil.getColumnValue(connection,sql) ;
        } finally {
            connection.close();
        }

        P_ETLDataQualityCountHistoryLog dataQualityCountHistoryLog = new P_ETLDataQualityCountHistoryLog() ;
        dataQualityCountHistoryLog.setSourceCount(sourceCount);
        dataQualityCountHistoryLog.setTargetCount(targetCount);
        dataQualityCountHistoryLog.setParentId(ruleObj.getId());


        // Example: source 120, target 100 and differenceNumber 10 give a gap of 20, which is above
        // 10, so the result is "0"; a gap of exactly 10 still gives "1". Counts that do not parse
        // as longs throw here, before anything is saved.
        long difCount = Math.abs(Long.parseLong(sourceCount)-Long.parseLong(targetCount));
        if(difCount>differenceNumber){
            dataQualityCountHistoryLog.setResult("0");
        }else{
            dataQualityCountHistoryLog.setResult("1");
        }

        dataQualityCountHistoryLog.setDifferenceNumber(differenceNumber);
        // Saved before sendMessage, so the record exists even if posting the event fails.
        dataQualityCountHistoryDao.save(dataQualityCountHistoryLog);

        sendMessage(ruleObj,dataQualityCountHistoryLog);
    }

    @Override
    public List<P_ETLDataQualityCountRule> listAll() throws Exception {

        return MongoUtil.listAllBeans(getCollection(), P_ETLDataQualityCountRule.class) ;
    }
}
