/*
 * Handles a CDC record in the same process: it stamps the Debezium config's dbConnId into the
 * record and hands it to the shared execute pipeline, sending nothing elsewhere.
 */
package cn.dornetec.cdc.debezium.customer;

import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Service;

@Service
public class CDCLocalConsumer extends AbstractCDCConsumer{
    public CDCLocalConsumer() {
    }
    
    @Override
    public void send(JSONObject record, ETLCDCDebeziumEntry cdcDebezium) throws Exception {
        record.put("dbConnId", cdcDebezium.getDebeziumConfig().getDbConnId());
        execute(record,cdcDebezium);
    }
}
