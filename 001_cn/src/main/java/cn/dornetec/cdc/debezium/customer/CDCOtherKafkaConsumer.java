/*
 * send ignores the record, and runBefore is a no-op. When execute is used, rows are therefore
 * written or processed without column metadata, primary keys or tableName.
 */
package cn.dornetec.cdc.debezium.customer;

import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;

import com.alibaba.fastjson.JSONObject;

import org.bson.Document;
import org.springframework.stereotype.Service;

@Service
public class CDCOtherKafkaConsumer extends AbstractCDCConsumer{
    @Override
    public void send(JSONObject record, ETLCDCDebeziumEntry cdcDebezium) throws Exception {

    }
    
    
    @Override
    protected void runBefore(JSONObject record, Document data, ETLCDCDebeziumEntry cdcDebezium) throws Exception {
    }
}
