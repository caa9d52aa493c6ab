/*
 * Receives batches of Kafka records and processes each batch on a background thread pool, so the
 * listener call returns at once. A task either treats records as grouped Debezium change messages,
 * counting inserts, updates and deletes and passing each table-and-connection group to the
 * Debezium Kafka consumer, or parses them as free-form JSON for the other-source consumer.
 * Whatever happens, the task reports its counts to the monitor bean when it ends.
 */
package cn.dornetec.cdc.debezium.listener;

import cn.dornetec.cdc.debezium.DebeziumMonitor;
import cn.dornetec.cdc.debezium.customer.CDCDebeziumKafkaConsumer;
import cn.dornetec.cdc.debezium.customer.CDCOtherKafkaConsumer;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.cdc.model.ETLCDCDebeziumRecordEntry;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.bson.Document;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Payload;

public class CDCDebeziumKafkaListener extends AbstractDebeziumListener {


    public CDCDebeziumKafkaListener(ETLCDCDebeziumEntry cdcDebezium) {
        super(cdcDebezium);
    }

    /**
     * With an unbounded queue, ThreadPoolExecutor never grows past its 10 core threads, so the
     * maximum of 15 and the keep-alive do not come into play; excess batches wait in the queue.
     */
    ThreadPoolExecutor pool = new ThreadPoolExecutor(10, 15, 6000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());


    /**
     * 一个接受批量值的消息监听器
     *
     * @param records
     */
    @KafkaListener(topics = {"${topicList}"}, id = "${listenerId}", groupId = "${groupId}", containerFactory = "batchFactory")
    public void listener(@Payload List<ConsumerRecord> records) {
        // Only queues the batch; failures surface in the task, not here.
        pool.execute(new CDCDebeziumKafkaListener.MyTask(records));
    }


    /**
     * Inner, non-static task that reads the outer cdcDebezium when it runs, not when queued.
     */
    public class MyTask implements Runnable {
        List<ConsumerRecord> records = null;

        public MyTask(List<ConsumerRecord> records) {
            this.records = records;
        }

        @Override
        public void run() {
            // Created up front and never null, so sumCount updates this same object and the
            // finally block reports it even when processing fails.
            ETLCDCDebeziumRecordEntry cdcDebeziumRecordEntry = new ETLCDCDebeziumRecordEntry();
            cdcDebeziumRecordEntry.setDebeziumId(cdcDebezium.getId());
            cdcDebeziumRecordEntry.setDebeziumType(cdcDebezium.getDebeziumType());
            try {
                // "0" selects Debezium-format messages; any other dataSourceType takes the generic
                // JSON path.
                if ("0".equals(cdcDebezium.getCustomerConfig().getDataSourceType())) {
                    dbziumSource(cdcDebeziumRecordEntry, records);
                } else {
                    otherSource(cdcDebeziumRecordEntry, records);
                }
            } catch (Exception e) {
                // Exceptions are only printed; the batch is not retried here.
                e.printStackTrace();
            } finally {
                if (Objects.nonNull(cdcDebeziumRecordEntry)) {
                    DebeziumMonitor debeziumMonitor = SpringbootUtil.getBean(DebeziumMonitor.class);
                    debeziumMonitor.statisticsRecord(cdcDebeziumRecordEntry);
                }
            }

        }

        private void otherSource(ETLCDCDebeziumRecordEntry cdcDebeziumRecordEntry, List<ConsumerRecord> records) throws Exception {
            // Null or empty batches send nothing, leaving counts at zero.
            if (Objects.nonNull(records) && records.size() > 0) {
                List<Document> datas = new ArrayList<>();
                for (ConsumerRecord record : records) {
                    String body = record.value().toString();
                    String parseRest = "";
                    // A configured JSON path picks part of each message. A result printed as
                    // "[...]" becomes one document per element; anything else becomes one
                    // document.
                    if (StringUtils.isNotBlank(cdcDebezium.getCustomerConfig().getDataSourceParsePath())) {
                        parseRest = JsonPathUtil.readJsonPath(body, cdcDebezium.getCustomerConfig().getDataSourceParsePath()).toString();
                        // 如果是数据集，则转换为数据集
                        if (parseRest.startsWith("[") && parseRest.endsWith("]")) {
                            datas.addAll(DocumentUtil.jsonArray2docs(parseRest));
                        } else {
                            datas.add(DocumentUtil.json2doc(parseRest));
                        }
                    } else {
                        datas.add(DocumentUtil.json2doc(record.value().toString()));
                    }
                }
                // The other count is the total number of documents built, e.g. two messages
                // yielding 3 and 1 documents give 4; all of them go out in one send.
                cdcDebeziumRecordEntry.setOtherCount(datas.size());
                CDCOtherKafkaConsumer otherKafkaConsumer = SpringbootUtil.getBean(CDCOtherKafkaConsumer.class);
                JSONObject sendData = new JSONObject();
                sendData.put(ETLConstantUtil.DATAKEY, datas);
                otherKafkaConsumer.execute(sendData, cdcDebezium);
            }
        }

        private void dbziumSource(ETLCDCDebeziumRecordEntry cdcDebeziumRecordEntry, List<ConsumerRecord> records) throws Exception {
            Map<String, List<Document>> mapDocs = groupByRecords(records);
            if (!mapDocs.isEmpty()) {
                CDCDebeziumKafkaConsumer cdcKafkaConsumer = SpringbootUtil.getBean(CDCDebeziumKafkaConsumer.class);
                for (String key : mapDocs.keySet()) {
                    try {
                        // Each group gets its own catch, so a failing group is printed and the
                        // rest are still sent.
                        try {
                            String[] connInfo = key.split("@@@");
                            String tableName = connInfo[0];
                            String dbConnId = connInfo[1];
                            List<Document> datas = mapDocs.get(key);
                            for (Document doc : datas) {
                                // Counts accumulate across all groups in the one entry passed in.
                                cdcDebeziumRecordEntry = sumCount(doc, cdcDebeziumRecordEntry);
                            }
                            JSONObject sendData = new JSONObject();
                            sendData.put(ETLConstantUtil.DATAKEY, datas);
                            sendData.put("tableName", tableName);
                            sendData.put("dbConnId", dbConnId);
                            cdcKafkaConsumer.execute(sendData, cdcDebezium);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        throw e;
                    }
                }

            }
        }
    }
}
