/*
 * Picks the consumer Spring bean for a configured type code: "0" gives the local consumer, "1" the
 * Debezium Kafka consumer, and any other code, null included, raises an exception.
 */
package cn.dornetec.cdc.debezium.customer.factory;

import cn.dornetec.cdc.debezium.customer.AbstractCDCConsumer;
import cn.dornetec.cdc.debezium.customer.CDCDebeziumKafkaConsumer;
import cn.dornetec.cdc.debezium.customer.CDCLocalConsumer;
import cn.dornetec.springboot.init.SpringbootUtil;

public class CDCConsumerFactory {

    public static AbstractCDCConsumer instantiateConsumer(String type) throws Exception {
        if ("0".equals(type)) {
            return SpringbootUtil.getBean(CDCLocalConsumer.class);
        } else if ("1".equals(type)) {
            return SpringbootUtil.getBean(CDCDebeziumKafkaConsumer.class);
        } else {
            throw new Exception("未正确实例化处理器");
        }
    }
}
