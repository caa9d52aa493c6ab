/*
 * Publishes messages to RabbitMQ through one connection per data source ID, cached in a static map
 * by getInstance. The constructor reads host, port, user and encrypted password from the data
 * source configuration and opens a connection with automatic recovery. sendMessage probes with
 * passive declares whether the queue and exchange exist and declares missing ones. It then
 * publishes either each element of a JSON array or the whole string, writing success and failure
 * counts onto the node instance entry. removeCache closes the connection and drops the cache
 * entry, so the next getInstance for that ID reconnects.
 */
package cn.dornetec.etl.process.engine.utils;

import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RabbitMqUtils {

    private  Connection connection;

    /**
     * Throws when no configuration exists for the ID; the stored password is decrypted with
     * DesUtil, the virtual host is always "/", and recovery retries every 15000 ms.
     */
    private RabbitMqUtils(String dataSourceId) throws Exception {
        IDataSourceConfigDao dataSourceConfigDao=BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig=dataSourceConfigDao.getByConfigId(dataSourceId);
        if(dataSourceConfig==null) throw new Exception("数据源("+dataSourceId+")不存在!");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(dataSourceConfig.getHost());
        factory.setPort(dataSourceConfig.getPort());
        factory.setUsername(dataSourceConfig.getUserId());
        factory.setPassword(DesUtil.decrypt(dataSourceConfig.getPassword()));
        factory.setVirtualHost("/");
        factory.setAutomaticRecoveryEnabled(true);
        factory.setNetworkRecoveryInterval(15000);
        connection = factory.newConnection();
    }

    private static ConcurrentHashMap<String, RabbitMqUtils> rabbitMqProducerCache=new ConcurrentHashMap<>();
    /**
     * Synchronized so two threads asking for the same ID at once cannot both open a connection;
     * the first call opens one and later calls reuse it.
     */
    public static synchronized RabbitMqUtils  getInstance(String dataSourceId) throws Exception {
        RabbitMqUtils rabbitMqInstance=rabbitMqProducerCache.get(dataSourceId);
        if(rabbitMqInstance==null) {
            rabbitMqInstance=new RabbitMqUtils(dataSourceId);
            rabbitMqProducerCache.put(dataSourceId, rabbitMqInstance);
        }
        return rabbitMqInstance;
    }

    /**
     * The existence probes run first, each on its own channel, before the publishing channel is
     * opened; any exception inside the try reaches the caller only as the fixed message "消息发送失败！".
     */
    public void sendMessage(String exchange,String queue,String routerkey,String message,String exchangeType,ETLProcessNodeInstanceEntry insNode) throws Exception{
        boolean exchangeIsExist=exchangeIsExist(exchange);
        boolean queueIsExist=queueIsExist(queue);
        Channel channel=null;
        try {
            channel = connection.createChannel();
            if(queueIsExist==false){
                // Declared non-durable, non-exclusive and not auto-deleted, with no arguments.
                channel.queueDeclare(queue, false, false, false, null);
            }
            // For exchange types other than fanout, direct and topic, a missing exchange is not
            // declared here.
            if(!exchangeType.equals("work")){
                if(exchangeIsExist==false){
                    if(exchangeType.equals("fanout")) {
                        channel.exchangeDeclare(exchange, BuiltinExchangeType.FANOUT);
                    }else if(exchangeType.equals("direct")) {
                        channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT);
                    }else if(exchangeType.equals("topic")) {
                        channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC);
                    }
                }
                // The bind runs on every call, even when queue and exchange already existed;
                // repeating an identical binding does not create a second one in RabbitMQ.
                channel.queueBind(queue, exchange, routerkey);
                // A message that parses as a JSON array goes to sendListMessage, which publishes
                // each element separately.
                if(this.isJSON(message) && JSONObject.parse(message) instanceof JSONArray) {
                    this.sendListMessage(channel, exchange, routerkey, message,insNode);
                } else {
                    this.sendOneMessage(channel, exchange, routerkey, message,insNode);
                }
            }else{
                // In work mode the default exchange "" is used and the queue name serves as the
                // routing key, so no binding is made.
                if(this.isJSON(message) && JSONObject.parse(message) instanceof JSONArray) {
                    this.sendListMessage(channel, "", queue, message,insNode);
                } else {
                    this.sendOneMessage(channel, "", queue, message,insNode);
                }
            }
        } catch (Exception e) {
            throw new Exception("消息发送失败！");
        } finally{
            // Closes only the publishing channel; the connection stays open for reuse by the
            // cached instance.
            if(channel!=null && channel.isOpen()) channel.close();
        }
    }

    /**
     * Each array element is parsed as a string and published with its own basicPublish; a failing
     * element only raises failedCount and the loop goes on. For example, three elements with one
     * failure give success 2, failed 1 and lastInsertSuccessCount 3, which is the number of
     * attempted messages.
     */
    public void sendListMessage(Channel channel,String exchange,String routerkey,String message,ETLProcessNodeInstanceEntry insNode){
        int successCount=0;
        int failedCount=0;
        List<String> list = JSONArray.parseArray(message, String.class);
        for (String str : list  ) {
            try {
                channel.basicPublish(exchange,routerkey,null,str.getBytes());
                successCount++;
            } catch (Exception e) {
                failedCount++;
            }
        }
        insNode.setInsertSuccessCount(successCount);
        insNode.setInsertFailedCount(failedCount);
        insNode.setLastInsertSuccessCount(list.size());
    }

    /**
     * lastInsertSuccessCount is set to 1 before publishing; afterwards exactly one of the success
     * or failed counts is set to 1, since the catch takes any exception.
     */
    public void sendOneMessage(Channel channel,String exchange,String routerkey,String message,ETLProcessNodeInstanceEntry insNode) throws IOException {
        insNode.setLastInsertSuccessCount(1L);
        try {
            channel.basicPublish(exchange,routerkey,null,message.getBytes());
            insNode.setInsertSuccessCount(1L);
        } catch (Exception e) {
            insNode.setInsertFailedCount(1L);
        }
    }

    /**
     * True whenever fastjson parses without throwing, so scalars such as "123" also pass;
     * sendMessage therefore also checks for JSONArray before treating a message as a list.
     */
    public boolean isJSON(String str){
        boolean result = false;
        try {
            // java 的 JSON 解析包对于json格式校验非常严格
            JSONObject.parse(str);
            result = true;


        } catch (Exception e) {
            // 报错表示不是json
            result = false;
        }

        return result;
    }

    public void closeConnection() throws  Exception {
        connection.close();
    }

    /**
     * Closes this instance's connection and removes whatever cache entry is stored under the given
     * ID, so it should be called with the ID this instance was cached under.
     */
    public void removeCache(String dataSourceId) throws Exception {
        connection.close();
        rabbitMqProducerCache.remove(dataSourceId);
    }

    /**
     * A passive declare throws when the exchange is absent; any exception, including a connection
     * failure, is reported as "does not exist", which makes sendMessage try to declare it.
     */
    public boolean exchangeIsExist(String exchangeName) throws Exception{
        boolean isExist=true;
        try {
            Channel channel = connection.createChannel();
            channel.exchangeDeclarePassive(exchangeName);
            channel.close();
        } catch (Exception ioe) {
            isExist=false;
        }
        return isExist;
    }

    /**
     * Same probe for queues: any exception from queueDeclarePassive yields false.
     */
    public boolean queueIsExist(String queueName) throws Exception{
        boolean isExist=true;
        try {
            Channel channel =connection.createChannel();
            channel.queueDeclarePassive(queueName);
            channel.close();
        } catch (Exception ioe) {
            isExist=false;
        }
        return isExist;
    }
}
