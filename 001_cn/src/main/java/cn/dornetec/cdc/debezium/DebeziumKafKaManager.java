/*
 * Starts, stops and reports on one Spring Kafka listener container per CDC entry, identified by
 * the entry id joined to its topic with an underscore. On the first start, it points the shared
 * batchFactory at a consumer factory built by ConfigUtil and sets process-wide system properties.
 * It then creates a new listener bean through the prototype listener method and caches it by entry
 * id. Later starts reuse the registered container and the cached listener, refreshing their
 * settings before starting again. Stopping leaves the container registered, which sends the next
 * start down the reuse path.
 */
package cn.dornetec.cdc.debezium;

import cn.dornetec.cdc.debezium.cache.DebeziumKafKaCache;
import cn.dornetec.cdc.debezium.listener.CDCDebeziumKafkaListener;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class DebeziumKafKaManager {

    @Autowired
    ApplicationContext ctx;
    ConcurrentKafkaListenerContainerFactory<String, Object> batchFactory;

    @Autowired
    KafkaListenerEndpointRegistry registry;

    @PostConstruct
    public void init() {
        // Fetched by bean name once after injection. If the batchFactory bean is not a
        // ConcurrentKafkaListenerContainerFactory, this cast fails at startup.
        this.batchFactory = (ConcurrentKafkaListenerContainerFactory) ctx.getBean("batchFactory");
    }

    @Bean
    @Scope("prototype")
    public <T> CDCDebeziumKafkaListener listener(ETLCDCDebeziumEntry cdcDebeziumEntry, Class<T> clz) {
        if (clz.equals(CDCDebeziumKafkaListener.class)) {
            return new CDCDebeziumKafkaListener(cdcDebeziumEntry);
        }
        return null;
    }

    /**
     * Synchronized because both branches change shared state: the factory's consumer factory, the
     * JVM system properties and the listener cache.
     */
    public synchronized void start(ETLCDCDebeziumEntry cdcDebeziumEntry) throws Exception {
        Set<String> listenerIds = this.registry.getListenerContainerIds();
        // For entry id 42 and topic db.orders this gives 42_db.orders, the same key close()
        // builds.
        String listenerId = cdcDebeziumEntry.getId() + "_" + cdcDebeziumEntry.getKafkaConfig().getTopic();
        if (listenerIds.contains(listenerId)) {
            MessageListenerContainer listener = this.registry.getListenerContainer(listenerId);
            // The cache is keyed by entry id, not by listenerId. The listener found here is the
            // one the else branch stored for the same entry.
            CDCDebeziumKafkaListener batchKafkaListener = DebeziumKafKaCache.instantiate().get(cdcDebeziumEntry.getId());
            batchKafkaListener.setCdcDebezium(cdcDebeziumEntry);
            ContainerProperties containerProperties = listener.getContainerProperties();
            Map<String, Object> consumerProps = ConfigUtil.setConsumerConfigMap(cdcDebeziumEntry);
            Properties consumerProperties = new Properties();
            consumerProperties.putAll(consumerProps);
            containerProperties.setGroupId(cdcDebeziumEntry.getKafkaConfig().getGroupId());
            // The new group id and consumer properties replace the old ones on the existing
            // container before start() runs again.
            containerProperties.setKafkaConsumerProperties(consumerProperties);
            listener.start();
        } else {
            // System properties are JVM-wide, and each call overwrites the previous entry's
            // values. They are set before the listener bean is created below.
            System.setProperty("topicList", cdcDebeziumEntry.getKafkaConfig().getTopic());
            System.setProperty("listenerId", listenerId);
            System.setProperty("groupId", cdcDebeziumEntry.getKafkaConfig().getGroupId());
            Map<String, Object> consumerProps = ConfigUtil.setConsumerConfigMap(cdcDebeziumEntry);
            // This replaces the consumer factory on the shared batchFactory, which changes the
            // containers it creates afterwards. So it has to happen before the bean below is
            // built.
            batchFactory.setConsumerFactory(new DefaultKafkaConsumerFactory(consumerProps));
            CDCDebeziumKafkaListener batchKafkaListener = ctx.getBean(CDCDebeziumKafkaListener.class, cdcDebeziumEntry, CDCDebeziumKafkaListener.class);
            DebeziumKafKaCache.instantiate().put(cdcDebeziumEntry.getId(), batchKafkaListener);
        }
    }

    /**
     * Rebuilds the same entryId_topic key that start() registered under.
     */
    public void close(ETLCDCDebeziumEntry cdcDebeziumEntry) {
        LogUtil.info("关闭消费监听->" + cdcDebeziumEntry.getId());
        closeById(cdcDebeziumEntry.getId() + "_" + cdcDebeziumEntry.getKafkaConfig().getTopic());
    }

    public void closeById(String id) {
        MessageListenerContainer listener = this.registry.getListenerContainer(id);
        if (listener != null) {
            // Stop with a callback is asynchronous, and the success message is logged only once
            // the container has finished stopping. An unknown id does nothing.
            listener.stop(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info("关闭消费监听->" + id + "成功!");
                }
            });
        }
    }

    /**
     * Returns "1" only for a registered, running container. Stopped and unknown ids both give "0".
     */
    public String getListenerContainerStatus(String id) {
        MessageListenerContainer listener = this.registry.getListenerContainer(id);
        if (listener != null && listener.isRunning()) {
            return "1";
        } else {
            return "0";
        }
    }
}
