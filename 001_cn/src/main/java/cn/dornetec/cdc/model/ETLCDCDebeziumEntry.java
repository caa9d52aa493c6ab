/*
 * Persisted settings for one CDC pipeline, stored in table P_ETLCDCDebezium of SYSDB. It combines
 * Kafka, Debezium and consumer sub-configurations with string flags for status, auto start and the
 * send and Debezium types. The listener reads dataSendType from it on every batch to choose how
 * grouped table data is sent.
 */
package cn.dornetec.cdc.model;

import cn.dornetec.cdc.vo.ETLCustomerConfigVO;
import cn.dornetec.cdc.vo.ETLDebeziumConfigVO;
import cn.dornetec.cdc.vo.ETLKafkaConfigVO;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * EntryName：ETLCDCDebeziumEntry
 * Code：P_ETLCDCDebezium
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLCDCDebezium")
public class ETLCDCDebeziumEntry extends BaseEntry {

    /**
     * Nested value objects are held by reference; setters store the given instance as is.
     */
    private ETLKafkaConfigVO kafkaConfig;

    private ETLDebeziumConfigVO debeziumConfig;

    private ETLCustomerConfigVO customerConfig;

    /**
     * New entries start with status "0" until setStatus is called.
     */
    private String status = "0";

    private String autoStart;

    /**
     * Passed unchanged to CDCConsumerFactory.instantiateConsumer by the listener, so it must name
     * a consumer that factory can build.
     */
    private String dataSendType;

    private String debeziumType;

    public ETLKafkaConfigVO getKafkaConfig() {
        return kafkaConfig;
    }

    public void setKafkaConfig(ETLKafkaConfigVO kafkaConfig) {
        this.kafkaConfig = kafkaConfig;
    }

    public ETLCustomerConfigVO getCustomerConfig() {
        return customerConfig;
    }

    public void setCustomerConfig(ETLCustomerConfigVO customerConfig) {
        this.customerConfig = customerConfig;
    }

    public ETLDebeziumConfigVO getDebeziumConfig() {
        return debeziumConfig;
    }

    public void setDebeziumConfig(ETLDebeziumConfigVO debeziumConfig) {
        this.debeziumConfig = debeziumConfig;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(String autoStart) {
        this.autoStart = autoStart;
    }

    public String getDataSendType() {
        return dataSendType;
    }

    public void setDataSendType(String dataSendType) {
        this.dataSendType = dataSendType;
    }

    public String getDebeziumType() {
        return debeziumType;
    }

    public void setDebeziumType(String debeziumType) {
        this.debeziumType = debeziumType;
    }
}
