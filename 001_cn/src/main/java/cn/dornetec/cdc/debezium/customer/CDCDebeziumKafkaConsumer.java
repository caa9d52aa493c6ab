/*
 * Forwards a CDC record as a JSON string to a Kafka topic, reusing one KafkaTemplate per CDC
 * definition id, held in DebeziumKafKaTemplateCache.
 */
package cn.dornetec.cdc.debezium.customer;

import cn.dornetec.cdc.debezium.ConfigUtil;
import cn.dornetec.cdc.debezium.cache.DebeziumKafKaTemplateCache;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class CDCDebeziumKafkaConsumer extends AbstractCDCConsumer {
    public CDCDebeziumKafkaConsumer() {
    }

    @Override
    public void send(JSONObject record, ETLCDCDebeziumEntry cdcDebezium) throws Exception {
        // The broker list comes from the Kafka data source's jdbcUrl field and is used as
        // bootstrap.servers; keys and values go out as plain strings.
        P_DataSourceConfig dataSourceConfig = ConfigUtil.getKafkaInfo(cdcDebezium.getKafkaConfig().getDbConnId());
        Map<String, Object> producerProps = new HashMap<>();
        producerProps.put("bootstrap.servers", dataSourceConfig.getJdbcUrl());
        producerProps.put("key.serializer", StringSerializer.class.getName());
        producerProps.put("value.serializer", StringSerializer.class.getName());
        DefaultKafkaProducerFactory pf = new DefaultKafkaProducerFactory(producerProps);
        KafkaTemplate kafkaTemplate = null;
        // Only the first send for a given id builds a template, with auto-flush on so that each
        // send is flushed at once. Later sends reuse the cached template, and the factory built
        // above is then left unused.
        if (DebeziumKafKaTemplateCache.instantiate().containsKey(cdcDebezium.getId())) {
            kafkaTemplate = DebeziumKafKaTemplateCache.instantiate().get(cdcDebezium.getId());
        } else {
            kafkaTemplate = new KafkaTemplate(pf, true);
            DebeziumKafKaTemplateCache.instantiate().put(cdcDebezium.getId(), kafkaTemplate);
        }

        // Stamps the Debezium config's dbConnId into the record, where runBefore looks for it. The
        // message key is an empty string, and WriteMapNullValue keeps null-valued fields in the
        // JSON.
        record.put("dbConnId", cdcDebezium.getDebeziumConfig().getDbConnId());
        kafkaTemplate.send(cdcDebezium.getKafkaConfig().getTopic(), "", JSONObject.toJSONString(record, new SerializerFeature[]{SerializerFeature.WriteMapNullValue}));
    }
}
