/*
 * Builds Kafka consumer settings for a CDC entry. Fixed defaults go in first, and then key=value
 * lines written in the entry's Debezium config text override them. The broker list comes from the
 * stored data source found by the entry's Kafka connection id, which is looked up through the
 * framework bean factory.
 */
package cn.dornetec.cdc.debezium;

import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;

public class ConfigUtil {

    /**
     * Defaults are added before putAll, so a same-named key in the user text replaces them. Values
     * from the text stay strings, so enable.auto.commit=false replaces the Boolean true with the
     * string false.
     */
    public static Map<String,Object> setConsumerConfigMap(ETLCDCDebeziumEntry cdcDebeziumEntry) throws Exception {
        Map<String, Object> configMap = new LinkedHashMap<>();
        P_DataSourceConfig dataSourceConfig = getKafkaInfo(cdcDebeziumEntry.getKafkaConfig().getDbConnId());
        configMap.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, dataSourceConfig.getJdbcUrl());
        configMap.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, true);
        configMap.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000");
        configMap.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, 30000);
        configMap.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        configMap.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        configMap.putAll(converConfigToMap(cdcDebeziumEntry.getDebeziumConfig().getCode()));
        return configMap;
    }

    public static Map<String,Object> converConfigToMap(String code){
        Map<String, Object> configMap = new HashMap<>();
        if(StringUtils.isNotBlank(code)){
            // Carriage returns are removed so that CRLF text splits the same as LF text. Blank
            // text gives an empty map, and a later duplicate key overwrites an earlier one.
            String[] arr = code.replace("\r", "").split("\n");
            for (String line : arr) {
                if (line != null) {
                    line = line.trim();
                }

                if (!"".equals(line) && !line.startsWith("#")) {
                    // A line without = is skipped, so in the lines group.id=g1, # note and foo,
                    // only group.id is kept.
                    if (!line.contains("=")) {
                        continue;
                    }

                    // The split is at the first =, so a=b=c gives key a and value b=c. Only the
                    // whole line is trimmed, so a = b keeps the key with a trailing space and the
                    // value with a leading space.
                    String key = line.substring(0, line.indexOf("="));
                    String val = line.substring(line.indexOf("=") + 1);
                    configMap.put(key, val);
                }
            }
        }
        return configMap;
    }

    public static P_DataSourceConfig getKafkaInfo(String dbConnId) throws Exception {
        // The DAO is fetched from BeanFactory on every call instead of being held in a field.
        IDataSourceConfigDao dbConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        return dbConfigDao.getByConfigId(dbConnId);
    }
}
