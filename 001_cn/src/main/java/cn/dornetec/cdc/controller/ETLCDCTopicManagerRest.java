/*
 * Serves two GET endpoints that fill selection lists from a Kafka cluster chosen by a stored
 * connection id. One lists topic names and the other lists the partition numbers of one topic.
 * Each request looks up the connection through dbConfigDao, opens a short-lived AdminClient aimed
 * at that connection's URL, and blocks on the admin future. The client is closed in a finally
 * block whether or not the call fails. Results come back as JSON arrays of documents whose value
 * and text fields hold the same item.
 */
package cn.dornetec.cdc.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartitionInfo;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLCDCTopicManagerRest",
        beanName = "主题管理", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/cdc/topic")
public class ETLCDCTopicManagerRest {

    /**
     * Filled in by the framework because the bean is declared autowired; nothing in this class
     * assigns it. It maps a connection id to its stored config, whose JDBC URL field is passed on
     * as the Kafka bootstrap server list.
     */
    private IDataSourceConfigDao dbConfigDao;

    @RestConfig(configName = "查询所有主题", method = "GET", url = "/listAll")
    public DocAndView listAll() throws Exception {
        String dbConnId = RequestUtil.getString("dbConnId");
        // A blank or missing id returns an error view before any Kafka client exists, so the
        // finally block has nothing to close.
        if(StringUtils.isBlank(dbConnId))
            return ViewUtil.getErrorView("请选择kafka链接");
        AdminClient adminClinet = null;
        List<Document> docs = new ArrayList<>();
        try {
            P_DataSourceConfig dbSourceConfig = dbConfigDao.getByConfigId(dbConnId);
            Properties pro = new Properties();
            pro.put("bootstrap.servers", dbSourceConfig.getJdbcUrl());
            // The client is made per request. If the config lookup above throws, adminClinet stays
            // null and the null check in finally skips close.
            adminClinet = KafkaAdminClient.create(pro);
            ListTopicsResult result = adminClinet.listTopics();
            KafkaFuture<Set<String>> set = result.names();
            // Blocks until the broker answers. A failure is rethrown from get() and leaves through
            // the throws clause after the client is closed.
            Set<String> topics = set.get();
            // Names follow the set's iteration order. For example, topics orders and users give
            // [{value: orders, text: orders}, {value: users, text: users}].
            for (String topic : topics) {
                Document doc = new Document();
                doc.put("value", topic);
                doc.put("text", topic);
                docs.add(doc);
            }
        }finally {
            if (Objects.nonNull(adminClinet)){
                adminClinet.close();
            }
        }
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "查询主题所有分区", method = "GET", url = "/partitions")
    public DocAndView listAllPartitions() throws Exception {
        List<Document> docs = new ArrayList<>();
        AdminClient adminClinet = null;
        try{
            String dbConnId = RequestUtil.getString("dbConnId");
            // Both parameters are checked before the client is created. Returning from inside try
            // still runs finally, where the null check means nothing is closed.
            if(StringUtils.isBlank(dbConnId))
                return ViewUtil.getErrorView("请选择kafka链接");
            String topic = RequestUtil.getString("topic");
            if(StringUtils.isBlank(topic))
                return ViewUtil.getErrorView("请选择主题");
            P_DataSourceConfig dbSourceConfig = dbConfigDao.getByConfigId(dbConnId);
            Properties pro = new Properties();
            pro.put("bootstrap.servers", dbSourceConfig.getJdbcUrl());
            adminClinet = KafkaAdminClient.create(pro);
            // Only one topic is described, so the map below holds at most that entry. If the topic
            // can't be described, get() throws and no list is returned.
            DescribeTopicsResult describeTopicsResult = adminClinet.describeTopics(Collections.singleton(topic));
            KafkaFuture<Map<String, TopicDescription>> kafkaInfo = describeTopicsResult.all();
            Map<String, TopicDescription> topicMap = kafkaInfo.get();
            for (String key : topicMap.keySet()) {
                TopicDescription topicDescription = topicMap.get(key);
                List<TopicPartitionInfo> topicPartitionInfos = topicDescription.partitions();
                for (TopicPartitionInfo topicPartitionInfo : topicPartitionInfos) {
                    Document doc = new Document();
                    // Partition numbers are ints, so a topic with three partitions yields
                    // value/text pairs 0, 1 and 2.
                    doc.put("value", topicPartitionInfo.partition());
                    doc.put("text", topicPartitionInfo.partition());
                    docs.add(doc);
                }
            }
        }finally {
            if (Objects.nonNull(adminClinet)){
                adminClinet.close();
            }
        }
        return ViewUtil.getJsonView(docs);
    }

}
