/*
 * Builds MessageLogBo audit records and wraps them as RocketMQ Message objects whose body is the
 * record serialized to JSON with fastjson. The records come from message properties, from a
 * request header with caller-supplied dc, zone and security zone, or from a received MessageExt.
 * Each public toLogMessage overload goes through a toLogBo builder and then
 * toLogMessage(MessageLogBo), which sets only the body, so the caller must set topic and
 * properties on the result. Every record is stamped with the current time formatted to
 * milliseconds. printObjectProperties is a separate reflection helper that logs an object's
 * instance fields.
 */
package com.huawei.it.eip.ump.common.util;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.log.MessageLogBo;
import com.huawei.it.eip.ump.common.message.UmpRequestHeader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;

public class LogUtils {
  /**
   * Maps fixed property keys onto record fields, and any missing key leaves its field null.
   * userProperties must not be null. A non-empty batch_message_id overrides the mqMessageId
   * argument by clearing it.
   */
  private static MessageLogBo toLogBo(Map<String, String> userProperties, String mqMessageId, String topic,
      LogOperateType logOperateType, String connectorIp, int messageSize, boolean msgFlag) {
    MessageLogBo messageLogBo = new MessageLogBo();
    messageLogBo.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
    messageLogBo.setTopicName(topic);
    messageLogBo.setAppId(userProperties.get("app_id"));
    messageLogBo.setBusinessId(userProperties.get("business_id"));
    messageLogBo.setDc(userProperties.get("sys_dc"));
    messageLogBo.setZone(userProperties.get("sys_zone"));
    messageLogBo.setClientIp(userProperties.get("client_ip_address"));
    messageLogBo.setMessageId(userProperties.get("message_id"));
    messageLogBo.setTags(userProperties.get("TAGS"));
    messageLogBo.setLogOperateType(logOperateType);
    messageLogBo.setConnectorIp(connectorIp);
    messageLogBo.setMessageSize(messageSize);
    messageLogBo.setMessageFlag(msgFlag);
    messageLogBo.setMqMessageId(mqMessageId);
    messageLogBo.setMessageGroupId(userProperties.get("ump_message_group_id"));
    messageLogBo.setConsumerGroup(userProperties.get("consumer_group"));
    messageLogBo.setConsumerInstance(userProperties.get("consumer_instance"));
    messageLogBo.setMessageModel(userProperties.get("message_model"));
    messageLogBo.setSecurityZone(userProperties.get("security_zone"));
    messageLogBo.setMsgBornTime(userProperties.get("msg_born_time"));
    messageLogBo.setBatchMsgNums(userProperties.get("batch_msg_nums"));
    messageLogBo.setTransaction(userProperties.get("ump_transaction"));
    messageLogBo.setBatchMessageId(userProperties.get("batch_message_id"));

    // 批量消息没有msgId
    if (CommonUtils.isNotEmpty(messageLogBo.getBatchMessageId())) {
      messageLogBo.setMqMessageId(null);
    }
    return messageLogBo;
  }

  /**
   * Public variant that always records msgFlag as false.
   */
  public static MessageLogBo toLogBo(Map<String, String> userProperties, String mqMessageId, String topic,
      LogOperateType logOperateType, String connectorIp, int messageSize) {
    return toLogBo(userProperties, mqMessageId, topic, logOperateType, connectorIp, messageSize, false);
  }

  public static Message toLogMessage(MessageLogBo messageLogBo) {
    Message logMessage = new Message();
    // getBytes() uses the platform default charset, so how non-ASCII text is encoded depends on
    // the JVM settings.
    logMessage.setBody(JSON.toJSONString(messageLogBo).getBytes());
    return logMessage;
  }

  public static Message toLogMessage(Message mqMessage, String mqMessageId, LogOperateType logOperateType,
      String connectorIp) {

    // Properties are read directly, not copied. Size is the body length in bytes, 0 for a null
    // body, and msgFlag ends up false through the six-argument overload.
    Map<String, String> userProperties = mqMessage.getProperties();
    int messageSize = mqMessage.getBody() == null ? 0 : mqMessage.getBody().length;
    return toLogMessage(userProperties, mqMessageId, mqMessage.getTopic(), logOperateType, connectorIp, messageSize);

  }

  /**
   * Same as the overload below, but the caller chooses msgFlag.
   */
  public static Message toLogMessage(Map<String, String> userProperties, String mqMessageId, String topic,
      LogOperateType logOperateType, String connectorIp, int messageSize, boolean msgFlag) {
    MessageLogBo messageLogBo =
        toLogBo(userProperties, mqMessageId, topic, logOperateType, connectorIp, messageSize, msgFlag);
    return toLogMessage(messageLogBo);
  }

  public static Message toLogMessage(Map<String, String> userProperties, String mqMessageId, String topic,
      LogOperateType logOperateType, String connectorIp, int messageSize) {
    MessageLogBo messageLogBo = toLogBo(userProperties, mqMessageId, topic, logOperateType, connectorIp, messageSize);
    return toLogMessage(messageLogBo);
  }

  /**
   * Header-based builder: dc, zone and securityZone come from arguments rather than properties. It
   * also sets authFlag, and it leaves mqMessageId, the consumer fields and the batch fields unset.
   */
  private static MessageLogBo toLogBo(UmpRequestHeader header, LogOperateType logOperateType, String connectorIp,
      boolean authFlag, boolean messageFlag, String dc, String zone, int messageSize, String securityZone) {
    MessageLogBo messageLogBo = new MessageLogBo();
    messageLogBo.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
    messageLogBo.setTopicName(header.getTopic());
    messageLogBo.setAppId(header.getAppId());
    messageLogBo.setBusinessId(header.getBusinessId());
    messageLogBo.setDc(dc);
    messageLogBo.setZone(zone);
    messageLogBo.setClientIp(header.getClientIp());
    messageLogBo.setMessageId(header.getMessageId());
    messageLogBo.setLogOperateType(logOperateType);
    messageLogBo.setConnectorIp(connectorIp);
    messageLogBo.setMessageSize(messageSize);
    messageLogBo.setAuthFlag(authFlag);
    messageLogBo.setMessageFlag(messageFlag);
    messageLogBo.setTags(header.getTags());
    messageLogBo.setMessageGroupId(header.getMessageGroupId());
    messageLogBo.setSecurityZone(securityZone);
    messageLogBo.setMsgBornTime(header.getMsgBornTime());
    return messageLogBo;
  }

  public static Message toLogMessage(UmpRequestHeader header, LogOperateType logOperateType, String connectorIp,
      boolean authFlag, boolean messageFlag, String dc, String zone, int messageSize, String securityZone) {
    MessageLogBo messageLogBo =
        toLogBo(header, logOperateType, connectorIp, authFlag, messageFlag, dc, zone, messageSize, securityZone);
    return toLogMessage(messageLogBo);
  }

  /**
   * Same record as the header-based toLogMessage, with the channel marked RestAPI.
   */
  public static Message toRestApiChannelLogMessage(UmpRequestHeader header, LogOperateType logOperateType,
      String connectorIp, boolean authFlag, boolean messageFlag, String dc, String zone, int messageSize,
      String securityZone) {
    MessageLogBo messageLogBo =
        toLogBo(header, logOperateType, connectorIp, authFlag, messageFlag, dc, zone, messageSize, securityZone);
    messageLogBo.setChannel("RestAPI");
    return toLogMessage(messageLogBo);
  }

  /**
   * Builder for consumed messages: operation is always RECEIVE_SUCCESS, messageFlag is true and
   * connectorIp is empty. The broker msgId is kept as mqMessageId, and batch fields are not read.
   * Properties are copied with mapCoppy before use.
   */
  public static MessageLogBo toLogBo(MessageExt messageExt) {
    Map<String, String> userProperties = CommonUtils.mapCoppy(messageExt.getProperties());
    MessageLogBo messageLogBo = new MessageLogBo();
    messageLogBo.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
    messageLogBo.setTopicName(messageExt.getTopic());
    messageLogBo.setAppId(userProperties.get("app_id"));
    messageLogBo.setBusinessId(userProperties.get("business_id"));
    messageLogBo.setDc(userProperties.get("sys_dc"));
    messageLogBo.setZone(userProperties.get("sys_zone"));
    messageLogBo.setClientIp(userProperties.get("client_ip_address"));
    messageLogBo.setMessageId(userProperties.get("message_id"));
    // A null TAGS becomes an empty string here, whereas the property-based builder keeps null.
    messageLogBo.setTags(userProperties.get("TAGS") == null ? "" : userProperties
        .get("TAGS"));
    messageLogBo.setLogOperateType(LogOperateType.RECEIVE_SUCCESS);
    messageLogBo.setConnectorIp("");
    messageLogBo.setMessageSize(messageExt.getBody() == null ? 0 : messageExt.getBody().length);
    messageLogBo.setMessageFlag(true);
    messageLogBo.setMqMessageId(messageExt.getMsgId());
    messageLogBo.setMessageGroupId(userProperties.get("ump_message_group_id"));
    messageLogBo.setConsumerGroup(userProperties.get("consumer_group"));
    messageLogBo.setConsumerInstance(userProperties.get("consumer_instance"));
    messageLogBo.setMessageModel(userProperties.get("message_model"));
    messageLogBo.setSecurityZone(userProperties.get("security_zone"));
    messageLogBo.setMsgBornTime(userProperties.get("msg_born_time"));
    return messageLogBo;
  }

  public static void printObjectProperties(Logger logger, Object object) {
    // getDeclaredFields returns only fields of the object's own class, not inherited ones.
    Field[] fields = object.getClass().getDeclaredFields();
    for (Field field : fields) {
      if (!Modifier.isStatic(field.getModifiers())) {
        String name = field.getName();
        // Skips names beginning with "this", such as the synthetic this$0 reference an inner class
        // keeps to its outer instance.
        if (name.startsWith("this"))
          continue;
        Object value = null;
        try {
          field.setAccessible(true);
          value = field.get(object);
          if (null == value) {
            // Null values print as an empty string.
            value = "";
          }
        } catch (IllegalAccessException e) {
          if (logger != null) {
            logger.error("Failed to obtain object properties", e);
          }
          // The first inaccessible field ends the loop, so the fields after it are not printed.
          break;
        }
        // With a null logger nothing is printed, though setAccessible still runs on each field.
        if (logger != null) {
          logger.info(name + "=" + value);
        }
      }
    }
  }

}
