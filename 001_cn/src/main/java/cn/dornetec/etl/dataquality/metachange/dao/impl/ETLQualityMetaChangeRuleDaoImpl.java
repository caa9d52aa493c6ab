/*
 * Stores metadata comparison rules and runs them. run loads a rule and reads the column list of
 * its table from the rule's relational data source. It compares each checked configured column by
 * name and type, saves a log under the rule's id, and then hands the rule and log to sendMessage.
 * sendMessage may POST a templated body to the rule's event URL. Deleting a rule first deletes its
 * logs through the log DAO bean.
 */
package cn.dornetec.etl.dataquality.metachange.dao.impl;

import cn.dornetec.etl.dataquality.metachange.dao.IETLQualityMetaChangeLogDao;
import cn.dornetec.etl.dataquality.metachange.dao.IETLQualityMetaChangeRuleDao;
import cn.dornetec.etl.dataquality.metachange.model.P_ETLQualityMetaChangeLog;
import cn.dornetec.etl.dataquality.metachange.model.P_ETLQualityMetaChangeRule;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLQualityMetaChangeRuleDao", beanName = "ETL元数据检测对比规则", beanType = "Dao", autowired = false)
public class ETLQualityMetaChangeRuleDaoImpl extends MongoBaseDao<P_ETLQualityMetaChangeRule> implements IETLQualityMetaChangeRuleDao {

    @Override
    public P_ETLQualityMetaChangeRule getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_ETLQualityMetaChangeRule.class);
    }

    @Override
    public Document save(P_ETLQualityMetaChangeRule obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    public int deleteById(String id) throws Exception {
        // Deletion cascades: the rule's logs are removed before the rule itself, so no log is left
        // pointing at a missing parentId.
        IETLQualityMetaChangeLogDao logDao = BeanFactory.getBean(IETLQualityMetaChangeLogDao.class);
        logDao.deleteByParentId(id);
        return MongoUtil.deleteById(getCollection(), id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Same counting as the log DAO: only ids whose document was removed.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            if (this.deleteById(id) > 0)
                i++;
        }
        return i;
    }

    @Override
    public int delete(P_ETLQualityMetaChangeRule obj) throws Exception {
        // Goes through deleteById, so deleting by bean also removes the rule's logs.
        return this.deleteById(obj.getId());
    }

    @Override
    public IBasePageBean<P_ETLQualityMetaChangeRule> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this, filters);
    }

    @Override
    public void sendMessage(P_ETLQualityMetaChangeRule ruleObj, P_ETLQualityMetaChangeLog dataQualityCountHistoryLog) throws Exception {
        String eventUrl = ruleObj.getEventUrl();
        String eventBody = ruleObj.getEventBody();

        // Event type "0" turns notification off, and a blank URL also means nothing is sent.
        if (ruleObj.getEventType().equals("0")) {
            return;
        }

        if (StringUtils.isBlank(eventUrl)) {
            return;
        }

        // Type "2" skips logs whose result is "1"; any other type that is not "0" sends every log.
        if (ruleObj.getEventType().equals("2")) {
            if (dataQualityCountHistoryLog.getResult().equals("1")) {
                return;
            }
        }

        // Quotes in the remark are escaped so the text can sit inside a JSON string in the body
        // template. run has already saved the log by this point, so the stored remark stays
        // unescaped.
        dataQualityCountHistoryLog.setRemark(dataQualityCountHistoryLog.getRemark().replace("\"", "\\\""));

        Document vardoc = DocumentUtil.bean2Doc(ruleObj);
        // Log fields are added after rule fields, so where both beans have a property with the
        // same name, the log's value is the one substituted.
        vardoc.putAll(DocumentUtil.bean2Doc(dataQualityCountHistoryLog));

        eventBody = ETLSystemVarintUtil.replaceDocumentParams(eventBody, vardoc);

        // Sends the body as a UTF-8 JSON POST without adding a token; the response is only logged.
        String responseBody = RestClient.getInstance().setUrl(eventUrl).addHeaders("Content-Type", "application/json;charset=utf-8")
                .setRequestBody(true).setRequestBodyStr(eventBody)
                .addToken(false)
                .post().getResponseBody();
        LogUtil.info("事件触发结果:" + responseBody);
    }

    @Override
    public void run(String id) throws Exception {
        P_ETLQualityMetaChangeRule ruleObj = this.getById(id);
        IETLQualityMetaChangeLogDao dataQualityCountHistoryDao = BeanFactory.getBean(IETLQualityMetaChangeLogDao.class);

        String dataSourceId = ruleObj.getDataSourceId();
        String tableName = ruleObj.getTableName();
        // The connection is opened from the rule's data source id and closed in the finally block
        // even if reading the metadata throws.
        Connection conn = RdbUtil.getConnection(dataSourceId);

        //查询数据表字段对比
        List<Document> dataBaseTableColumns;
        try {
            dataBaseTableColumns = ETLRdbMetaDataUtil.listColumnsMetaInfoByTableName(conn, tableName, "");
        } finally {
            conn.close();
        }
        // A rule saved without table columns has no field rules: none are configured.
        List<Document> filedConfigDocs = ruleObj.getFieldRules() == null ? new ArrayList<Document>() : ruleObj.getFieldRules();

        String countRemark = "";
        // A different column count is recorded apart from the per-field changes. For example, 5
        // configured columns and 6 in the table gives a remark reporting 5 and 6.
        if (dataBaseTableColumns.size() != filedConfigDocs.size()) {
            countRemark = "字段数量不相等,配置字段为:" + filedConfigDocs.size() + ",表中为:" + dataBaseTableColumns.size();
        }

        Document changeFieldsDoc = new Document();

        //遍历字段
        for (Document configFieldDoc : filedConfigDocs) {
            boolean findFieldFlag = false;
            boolean fieldTypeFlag = false;
            String msg = "";
            String configColId = configFieldDoc.getString("colId");
            String configColType = configFieldDoc.getString("colType");
            boolean configCheckFlag = configFieldDoc.getBoolean("checkFlag");

            // Only columns marked with checkFlag are compared; unchecked columns never appear in
            // the result, even if they were dropped from the table.
            if (!configCheckFlag) {
                continue;
            }

            for (Document dbfieldDoc : dataBaseTableColumns) {
                String dbColId = dbfieldDoc.getString("colId");
                String dbColType = dbfieldDoc.getString("colType");

                // Column names and types are compared case-insensitively, and the inner loop stops
                // at the first name match.
                if (!configColId.equalsIgnoreCase(dbColId)) {
                    continue;
                }

                findFieldFlag = true;
                if (configColType.equalsIgnoreCase(dbColType)) {
                    fieldTypeFlag = true;
                } else {
                    // Example: a configured NAME of type VARCHAR against a table column name of
                    // type INT records "类型变更(VARCHAR变为INT)" under NAME.
                    msg = "类型变更(" + configColType + "变为" + dbColType + ")";
                }

                break;
            }

            // A checked column missing from the table is reported as deleted; a name match with a
            // different type gets the type message instead.
            if (!findFieldFlag) {
                changeFieldsDoc.put(configColId, "字段已被删除");
            }

            if (findFieldFlag && !fieldTypeFlag) {
                changeFieldsDoc.put(configColId, msg);
            }
        }

        //保存检测记录
        P_ETLQualityMetaChangeLog dataQualityCountHistoryLog = new P_ETLQualityMetaChangeLog();

        dataQualityCountHistoryLog.setParentId(ruleObj.getId());
        // Any field change sets result "0" and stores the changes as JSON keyed by column name;
        // with no changes, result is left unset.
        if (changeFieldsDoc.keySet().size() > 0) {
            dataQualityCountHistoryLog.setRemark(JsonUtil.doc2Json(changeFieldsDoc));
            dataQualityCountHistoryLog.setResult("0");
        } else {
            dataQualityCountHistoryLog.setRemark("选中检测的字段未发现变更");
        }

        // A count mismatch on its own also sets result "0", even when every checked field matched.
        if (StringUtils.isNotBlank(countRemark)) {
            dataQualityCountHistoryLog.setFieldCount(countRemark);
            dataQualityCountHistoryLog.setResult("0");
        }

        // The log is saved before sending, so a failed POST still leaves it stored.
        dataQualityCountHistoryDao.save(dataQualityCountHistoryLog);

        //发送消息
        this.sendMessage(ruleObj, dataQualityCountHistoryLog);
    }

    @Override
    public List<P_ETLQualityMetaChangeRule> listAll() throws Exception {
        // Returns every rule, with no filter applied.
        return MongoUtil.listAllBeans(getCollection(), P_ETLQualityMetaChangeRule.class);
    }

}
