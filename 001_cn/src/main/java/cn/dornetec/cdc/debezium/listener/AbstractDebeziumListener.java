/*
 * Shared base for Kafka listeners. It groups batches of JSON change messages into documents per
 * table and connection, and tallies documents by their P_TAG_IUD marker into a statistics entry
 * stamped with the current configuration's id and type.
 */
package cn.dornetec.cdc.debezium.listener;

import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.cdc.model.ETLCDCDebeziumRecordEntry;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.bson.Document;

public abstract class AbstractDebeziumListener {

    /**
     * Read by subclass tasks when they run, so setCdcDebezium changes what later work sees.
     */
    protected ETLCDCDebeziumEntry cdcDebezium;

    public AbstractDebeziumListener(ETLCDCDebeziumEntry cdcDebezium) {
        this.cdcDebezium = cdcDebezium;
    }

    public void setCdcDebezium(ETLCDCDebeziumEntry cdcDebezium) {
        this.cdcDebezium = cdcDebezium;
    }

    protected ETLCDCDebeziumRecordEntry sumCount(Document doc, ETLCDCDebeziumRecordEntry cdcDebeziumRecordEntry) {
        if (Objects.isNull(cdcDebeziumRecordEntry)) {
            cdcDebeziumRecordEntry = new ETLCDCDebeziumRecordEntry();
        }
        String tag = doc.getString("P_TAG_IUD");
        if ("U".equals(tag)) {
            cdcDebeziumRecordEntry.setUpdateCount(cdcDebeziumRecordEntry.getUpdateCount() + 1);
        } else if ("I".equals(tag)) {
            cdcDebeziumRecordEntry.setInsertCount(cdcDebeziumRecordEntry.getInsertCount() + 1);
        } else if ("D".equals(tag)) {
            cdcDebeziumRecordEntry.setDeleteCount(cdcDebeziumRecordEntry.getDeleteCount() + 1);
        } else {
            cdcDebeziumRecordEntry.setOtherCount(cdcDebeziumRecordEntry.getOtherCount() + 1);
        }
        cdcDebeziumRecordEntry.setDebeziumId(cdcDebezium.getId());
        cdcDebeziumRecordEntry.setDebeziumType(cdcDebezium.getDebeziumType());
        return cdcDebeziumRecordEntry;
    }

    protected <T> Map<String, List<Document>> groupByRecords(List<T> records) throws Exception {
        Map<String, List<Document>> mapDocs = new HashMap<>();
        for (T record : records) {
            String value = getValue(record);

            JSONObject result = JSONObject.parseObject(value);

            String tableName = result.getString("tableName");
            String dbConnId = result.getString("dbConnId");
            if (StringUtils.isNotBlank(tableName) && StringUtils.isNotBlank(dbConnId)) {
                List<Document> docList = mapDocs.containsKey(tableName + "@@@" + dbConnId) ? mapDocs.get(tableName + "@@@" + dbConnId) : new ArrayList<>();
                List<Document> docs = DocumentUtil.beans2Docs(result.getJSONArray(ETLConstantUtil.DATAKEY));
                docList.addAll(docs);
                mapDocs.put(tableName + "@@@" + dbConnId, docList);
            }
        }
        return mapDocs;


    }

    /**
     * Only ConsumerRecord values are read, via toString.
     */
    private <T> String getValue(T record) {
        if (record instanceof ConsumerRecord) {
            return ((ConsumerRecord) record).value().toString();
        }
        return "";
    }
}
