/*
 * Takes batches of Debezium change events, turns each data event into a Document through a handler
 * picked by the source connector, and groups the documents by source table or collection. It then
 * sends one payload per table through a consumer chosen by the entry's data send type, and marks
 * events processed only after every send has succeeded. Heartbeat and null-valued records are
 * skipped and never marked. The record returned by sumCount is carried across the batch and saved
 * once the batch is finished.
 */
package cn.dornetec.cdc.debezium.listener;

import cn.dornetec.cdc.dao.IETLCDCDebeziumRecordDao;
import cn.dornetec.cdc.debezium.customer.factory.CDCConsumerFactory;
import cn.dornetec.cdc.debezium.handle.AbstractChangeEventHandler;
import cn.dornetec.cdc.debezium.handle.factory.ChangeEventHandlerFactory;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.cdc.model.ETLCDCDebeziumRecordEntry;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.springboot.init.SpringbootUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.RecordChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.bson.Document;

/**
 * Used as the engine's change consumer; the configured entry it gets in the constructor supplies
 * the send type for every batch.
 */
public class CDCDebeziumListener extends AbstractDebeziumListener implements DebeziumEngine.ChangeConsumer<RecordChangeEvent<SourceRecord>> {

    /**
     * The entry is handed to the parent, which holds the cdcDebezium field read when sending.
     */
    public CDCDebeziumListener(ETLCDCDebeziumEntry cdcDebezium) {
        super(cdcDebezium);
    }

    /**
     * Works in three stages over one batch: collect, send per table, then mark; a failure in any
     * stage stops the later ones for the whole batch.
     */
    @Override
    public void handleBatch(List<RecordChangeEvent<SourceRecord>> records, DebeziumEngine.RecordCommitter<RecordChangeEvent<SourceRecord>> committer) throws InterruptedException {
        // Keyed by table or collection name; each array keeps documents in the order their events
        // arrived.
        Map<String, JSONArray> datas = new HashMap<>();
        // Only events that produced a document go here, so skipped heartbeat and null-valued
        // events are never passed to markProcessed.
        List<RecordChangeEvent<SourceRecord>> processedEvents = new ArrayList<>();
        // Stays null when a batch holds only heartbeat or null-valued records, and then nothing is
        // saved in the finally block.
        ETLCDCDebeziumRecordEntry cdcDebeziumRecordEntry = null;
        try {
            for (RecordChangeEvent<SourceRecord> recordChangeEvent : records) {
                try {
                    SourceRecord sourceRecord = recordChangeEvent.record();
                    // A record with a null value still casts, and is then skipped by the null
                    // check below.
                    Struct sourceRecordValue = (Struct) sourceRecord.value();
                    if (Objects.nonNull(sourceRecordValue)) {
                        String sourceSchemaName = sourceRecordValue.schema().name();
                        // Any schema name containing "Heartbeat" is dropped before its source
                        // block is read.
                        if (!sourceSchemaName.contains("Heartbeat")) {
                            Struct source = sourceRecordValue.getStruct("source");
                            String connector = source.getString("connector");
                            // The handler factory is fetched from the Spring context for each
                            // record and selects the handler by the connector name.
                            ChangeEventHandlerFactory changeEventHandlerFactory = SpringbootUtil.getBean(ChangeEventHandlerFactory.class);
                            AbstractChangeEventHandler changeEventHandler = changeEventHandlerFactory.switchEventHandler(connector);
                            // MongoDB events name a collection rather than a table; e.g. connector
                            // "mongodb" with collection "orders" groups under "orders", while any
                            // other connector groups under its "table" field.
                            String table = connector.equals("mongodb") ? source.getString("collection") : source.getString("table");
                            JSONArray dataArray = datas.containsKey(table) ? datas.get(table) : new JSONArray();
                            Document doc = changeEventHandler.execute(sourceRecordValue);
                            dataArray.add(doc);
                            // The put only matters for a newly created array; an existing one is
                            // already in the map.
                            datas.put(table, dataArray);

                            // Reassigned each time so the value returned for the last document is
                            // the one kept.
                            cdcDebeziumRecordEntry = sumCount(doc, cdcDebeziumRecordEntry);

                            processedEvents.add(recordChangeEvent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrowing aborts the batch, so documents already collected are neither sent
                    // nor marked.
                    throw new RuntimeException(e);
                }
            }
            // One send per distinct table: e.g. three events on A and two on B give two payloads
            // holding three and two documents.
            for (String key : datas.keySet()) {
                try {
                    JSONObject sendData = new JSONObject();
                    sendData.put(ETLConstantUtil.DATAKEY, datas.get(key));
                    sendData.put("tableName", key);
                    // The consumer is instantiated again for each table from the entry's
                    // dataSendType.
                    CDCConsumerFactory.instantiateConsumer(cdcDebezium.getDataSendType()).send(sendData,cdcDebezium);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
            // Reached only when every table's send succeeded, so a failed send leaves the whole
            // batch unmarked.
            for (RecordChangeEvent<SourceRecord> processedEvent : processedEvents) {
                committer.markProcessed(processedEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Runs in finally, so the batch is reported finished after failures as well.
            committer.markBatchFinished();
            if(Objects.nonNull(cdcDebeziumRecordEntry)){
                try {
                    IETLCDCDebeziumRecordDao cdcDebeziumRecordDao = BeanFactory.getBean(IETLCDCDebeziumRecordDao.class);
                    // Save errors are printed and swallowed so they do not replace an exception
                    // already thrown by the batch.
                    cdcDebeziumRecordDao.save(cdcDebeziumRecordEntry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
