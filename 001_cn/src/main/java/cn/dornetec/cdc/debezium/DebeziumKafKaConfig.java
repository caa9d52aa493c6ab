package cn.dornetec.cdc.debezium;

import cn.dornetec.cdc.debezium.constant.CDCConstant;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;

/**
 * The listener container factory "batchFactory" that DebeziumKafKaManager and the batch
 * CDCDebeziumKafkaListener name. It has no consumer factory of its own: DebeziumKafKaManager sets
 * the task's before each listener is made.
 */
@Configuration
public class DebeziumKafKaConfig {

    @Bean(CDCConstant.KL_FACTORY_BATCH)
    public ConcurrentKafkaListenerContainerFactory<String, Object> batchFactory() {
        ConcurrentKafkaListenerContainerFactory<String, Object> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setBatchListener(true);
        return factory;
    }
}
