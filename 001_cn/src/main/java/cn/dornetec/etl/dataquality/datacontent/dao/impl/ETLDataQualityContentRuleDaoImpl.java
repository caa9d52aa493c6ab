/*
 * Stores data-content quality rules in MongoDB and runs them against relational tables. run builds
 * or takes a SQL query and streams its rows. It checks each row with per-column rule objects that
 * runRule loads from rule configs and caches by ruleId. Failing rows are buffered and
 * batch-inserted into a per-rule error collection in the log database, and failures are counted
 * per column. run then saves a history log whose id is the run's transaction id, and calls
 * sendMessage to post a templated HTTP event. Deleting a rule first deletes its history logs
 * through the history DAO.
 */
package cn.dornetec.etl.dataquality.datacontent.dao.impl;

import cn.dornetec.etl.base.IETLBaseEvent;
import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentHistoryDao;
import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentRuleDao;
import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentHistoryLog;
import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentRule;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.dao.IETLProcessRuleDao;
import cn.dornetec.etl.rule.model.P_ETLProcessRuleEntry;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据质量内容分析服务实现
 **/
@BeanConfig(appId = "etl", beanId = "ETLDataQualityContentRuleDao", beanName = "ETL数据质量分析规则", beanType = "Dao",autowired = false)
public class ETLDataQualityContentRuleDaoImpl extends MongoBaseDao<P_ETLDataQualityContentRule> implements IETLDataQualityContentRuleDao {
    /**
     * Fetched once when the DAO is built; runRule reads it only when the rule cache has no object
     * for a ruleId.
     */
    private IETLProcessRuleDao processRuleDao = BeanFactory.getBean(IETLProcessRuleDao.class);

    @Override
    public P_ETLDataQualityContentRule getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_ETLDataQualityContentRule.class);
    }


    @Override
    public Document save(P_ETLDataQualityContentRule obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    /**
     * Deletes the rule's history logs first, keyed by the rule id as parent id. It then returns
     * the count reported for the rule delete, so callers see whether the rule itself existed.
     */
    public int deleteById(String id) throws Exception {
        IETLDataQualityContentHistoryDao logDao = BeanFactory.getBean(IETLDataQualityContentHistoryDao.class);
        //删除运行日志
        logDao.deleteByParentId(id);
        return MongoUtil.deleteById(getCollection(), id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Ids are split on commas without trimming, so "a, b" deletes "a" and looks up " b" with
        // its leading space. Only ids whose delete reported a count above zero add to the total.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            if (deleteById(id) > 0)
                i++;
        }
        return i;
    }

    @Override
    public int delete(P_ETLDataQualityContentRule obj) throws Exception {
        // Goes through deleteById so the rule's history logs are removed too.
        return this.deleteById(obj.getId());
    }

    @Override
    public IBasePageBean<P_ETLDataQualityContentRule> listByPage(Bson filters) throws Exception {

        return MongoPageUtil.listByPage(this, filters);

    }

    /**
     * 触发服务
     *
     * @param ruleObj
     * @param dataQualityContentHistoryLog
     * @throws Exception
     */
    @Override
    public void sendMessage(P_ETLDataQualityContentRule ruleObj, P_ETLDataQualityContentHistoryLog dataQualityContentHistoryLog) throws Exception {
        String eventUrl = ruleObj.getEventUrl();
        String eventBody = ruleObj.getEventBody();
        // Event type "0" turns the event off. Type "2" posts only when the run failed, because
        // result "1" marks a pass in run. Any other non-"0" type posts on every run that has a
        // URL.
        if (ruleObj.getEventType().equals("0")) {
            return;
        }
        if (StringUtils.isBlank(eventUrl)) {
            return;
        }
        if (ruleObj.getEventType().equals("2") && dataQualityContentHistoryLog.getResult().equals("1")) {
            return;
        }
        // Remark holds the per-column error counts as JSON with its quotes escaped. This lets the
        // body template place it inside a JSON string value.
        dataQualityContentHistoryLog.setRemark(dataQualityContentHistoryLog.getResultDoc().toJson().replace("\"", "\\\""));
        Document vardoc = DocumentUtil.bean2Doc(ruleObj);
        // Rule fields go in first, then log fields; on a shared key the history log's value wins
        // in the substitution.
        vardoc.putAll(DocumentUtil.bean2Doc(dataQualityContentHistoryLog));
        //参数变量替换
        eventBody = ETLSystemVarintUtil.replaceDocumentParams(eventBody, vardoc);
        // 获取RestClient的实例
        String responseBody = RestClient.getInstance()
            .setUrl(eventUrl)
            .addHeaders("Content-Type", "application/json;charset=utf-8")
            .setRequestBody(true)
            .setRequestBodyStr(eventBody)
            .addToken(false)
            .post()
            .getResponseBody();
        // The response body is only logged; the run's result and saved log do not depend on it.
        LogUtil.info("事件触发结果:" + responseBody);
    }


    /**
     * 运行规则
     *
     * @param id
     * @throws Exception
     */
    @Override
    public void run(String id) throws Exception {
        // The same id tags every error row of this run (P_TransactionId) and becomes the history
        // log's id, which links the two.
        String transactionId = DocumentUtil.getNewDocumentId();
        P_ETLDataQualityContentRule ruleObj = getById(id);
        IETLDataQualityContentHistoryDao dataQualityCountHistoryDao = BeanFactory.getBean(IETLDataQualityContentHistoryDao.class);

        String datasourceId = ruleObj.getDataSourceId();
        String tableName = ruleObj.getTableName();
        String sql = ruleObj.getSql();
        String errorPercentage = ruleObj.getErrorPercentage();
        List<Document> fieldRules = ruleObj.getFieldRules();

        String selectFields = "";
        // Joins each field rule's colId in order, e.g. colIds "a" and "b" with table "t" give
        // "select a,b from t". This query is used only when the rule has no SQL of its own.
        for (Document fieldDoc : fieldRules) {
            if (StringUtils.isBlank(selectFields)) {
                selectFields = fieldDoc.getString("colId");
            } else {
                selectFields = selectFields + "," + fieldDoc.getString("colId");
            }
        }
        //完整sql语句
        if (StringUtils.isBlank(sql)) {
            sql = "select " + selectFields + " from " + tableName;
        } else {
            //参数变量替换
            sql = ETLSystemVarintUtil.replaceSqlParams(sql, new Document());
        }

        //删除之前的错误数据
        if (StringUtils.isNotBlank(ruleObj.getErrorDataTableName())) {
            // Removes this rule's earlier error rows before the new run, so the error collection
            // keeps rows from the latest run only. When no error table is named, nothing is
            // deleted and nothing is saved later.
            MongoUtil.deleteByFilters(ETLProcessDataTransLogUtil.getLogDbName(), ruleObj.getErrorDataTableName(), Filters.eq("P_ParentRuleId", ruleObj.getId()));
        }
        String startTime = DateTimeUtil.getNow();
        int total = 0;
        int errorTotal = 0;
        Document resultDoc = new Document();
        ResultSet rs = null;
        List<Document> errorDataDocs = new ArrayList<>();
        //创建连接
        try (Connection conn = ETLRdbUtil.getConnection(datasourceId);
        //创建语句
             PreparedStatement pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
        rs = pstmt.executeQuery();
        // Rows are read forward-only and read-only, and each one is converted to a Document before
        // the rules are applied.
        while (rs.next()) {
            Document datadoc = ETLRdbUtil.resultSet2Doc(rs);
            boolean errorFlag = false;
            for (Document ruleDoc : fieldRules) {
                String ruleId = ruleDoc.getString("ruleId");
                String ruleName = DocumentUtil.getString(ruleDoc, "ruleName");
                String colId = ruleDoc.getString("colId");
                String params = DocumentUtil.getString(ruleDoc, "ruleParams");
                // Field rules without a ruleId are skipped, but their colId still appears in the
                // generated select list.
                if (StringUtils.isNotBlank(ruleId)) {
                    //调用质量规则
                    String result = runRule(ruleId, datadoc, colId, params);
                    // A rule result of "1" means the value failed. resultDoc counts failures per
                    // column, e.g. column "a" failing in 3 rows yields {a: 3}.
                    if (result.equals("1")) {
                        errorFlag = true;
                        if (resultDoc.get(colId) == null) {
                            resultDoc.put(colId, 1);
                        } else {
                            resultDoc.put(colId, resultDoc.getInteger(colId) + 1);
                        }
                        //累计异常规则
                        String errorRuleName = DocumentUtil.getString(datadoc, "P_ErrorRuleName");
                        String paramsMsg = StringUtils.isNotBlank(params) ? "参数:" + params : "";
                        String errorItemMsg = colId + ruleName + paramsMsg;
                        // Failure descriptions are appended comma-separated to the row itself as
                        // colId+ruleName+optional "参数:"+params. Each failing rule of the row adds
                        // one entry.
                        datadoc.put("P_ErrorRuleName", StringUtils.isBlank(errorRuleName) ? errorItemMsg : (errorRuleName + "," + errorItemMsg));
                    }

                }
            }
            // A row counts once in errorTotal however many of its rules fail, so errorTotal can be
            // smaller than the sum of resultDoc's counts.
            if (errorFlag) {
                errorTotal++;
                // Rows without their own id get a new one so each stored error row has an id.
                if (StringUtils.isBlank(DocumentUtil.getString(datadoc, "id"))) {
                    datadoc.put("id", DocumentUtil.getNewDocumentId());
                }
                datadoc.put("P_ParentRuleId", ruleObj.getId());
                datadoc.put("P_CreateTime", DateTimeUtil.getNow());
                datadoc.put("P_TransactionId", transactionId);
                errorDataDocs.add(datadoc);
            }
            // Flushes once the buffer passes 10000 rows, i.e. at 10001, which caps memory on large
            // tables.
            if (errorDataDocs.size() > 10000) {
                saveErrorData(errorDataDocs, ruleObj.getErrorDataTableName());
                errorDataDocs.clear();
            }
            total++;
        }
        rs.close();
        }

        // Writes the last partial batch after the connection has closed.
        if (errorDataDocs.size() > 0) {
            saveErrorData(errorDataDocs, ruleObj.getErrorDataTableName());
            errorDataDocs.clear();
        }
        // The default "1" is a pass. The threshold is read as a whole-number percent and is parsed
        // only when there are errors. E.g. 5 failing rows out of 200 give 2.5, which is above "2",
        // so result becomes "0". Exactly equalling the threshold still passes.
        String result = "1";
        float curErrorPercentage = 0.0f;
        if (errorTotal > 0&& total>0) {
            curErrorPercentage = (float) errorTotal / (float) total * 100;
            if (curErrorPercentage > Integer.parseInt(errorPercentage)) {
                result = "0";
            }
        }
        P_ETLDataQualityContentHistoryLog dataQualityContentHistoryLog = new P_ETLDataQualityContentHistoryLog();
        dataQualityContentHistoryLog.setParentId(ruleObj.getId());
        dataQualityContentHistoryLog.setResultDoc(resultDoc);
        dataQualityContentHistoryLog.setTotalCount(total);
        dataQualityContentHistoryLog.setTotalErrorCount(errorTotal);
        dataQualityContentHistoryLog.setResult(result);
        dataQualityContentHistoryLog.setEndTime(DateTimeUtil.getNow());
        dataQualityContentHistoryLog.setStartTime(startTime);
        dataQualityContentHistoryLog.setId(transactionId);
        // The log is saved before the event is sent, so a failing HTTP call still leaves the run
        // recorded.
        dataQualityCountHistoryDao.save(dataQualityContentHistoryLog);
        //触发事件
        sendMessage(ruleObj, dataQualityContentHistoryLog);
    }

    /**
     * 执行具体规则
     *
     * @param ruleId
     * @return
     * @throws Exception
     */
    private String runRule(String ruleId, Document dataDoc, String fieldId, String params) throws Exception {
        //从缓存里面获取
        Object javaCodeBeanObj = BeanCacheUtil.getBeanFromCache(ruleId);
        // On a cache miss, the rule config is looked up and its code is loaded into an object.
        // That object is cached under the ruleId, so later rows and runs reuse it.
        if (javaCodeBeanObj == null) {
            P_ETLProcessRuleEntry processRuleConfig = processRuleDao.getByRuleId(ruleId);
            if (processRuleConfig == null) {
                throw new Exception("规则id不存在:" + ruleId);
            }
            // 规则的类路径在流程第一次运行它时才写入,还没有时按其源码取
            String classPath = StringUtils.isBlank(processRuleConfig.getClassPath()) ? ETLProcessRuleUtil.getClassPath(processRuleConfig.getRuleCode()) : processRuleConfig.getClassPath();
            javaCodeBeanObj = (IETLBaseEvent) ClassLoaderUtil.getObjectByClassPathAndCode(classPath, processRuleConfig.getRuleCode());
            BeanCacheUtil.putBeanToCache(ruleId, javaCodeBeanObj);
        }
        // The first two arguments are null. The rule sees only the whole row, the column id and
        // the parameter string, and its "1"/other string decides failure in run.
        return ((IETLBaseEvent) javaCodeBeanObj).execute(null, null, dataDoc, fieldId, params);
    }

    @Override
    public List<P_ETLDataQualityContentRule> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_ETLDataQualityContentRule.class);
    }

    //保存
    private void saveErrorData(List<Document> docs, String tableName) throws Exception {
        // Without an error table name, failing rows are dropped here even though run still counts
        // them.
        if (StringUtils.isBlank(tableName) || docs.size() == 0) {
            return;
        }
        // Error rows go to the log database named by ETLProcessDataTransLogUtil, not to this DAO's
        // own collection.
        MongoUtil.batchInsert(getMongoClient(), ETLProcessDataTransLogUtil.getLogDbName(), tableName, docs);
    }
}
