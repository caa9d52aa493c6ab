/*
 * Converts RocketMQ MessageExt records into the program's own Message type.
 * convertMqMessageToUmpMessage copies the properties, strips a fixed set of system keys with
 * cleanSysTag, lifts the ids, tags and timestamps, then reads ump_message_flag as an integer
 * system flag that convertBody uses to decide whether to uncompress the body. convertMessageList
 * applies this to each element in order.
 */
package com.huawei.it.eip.ump.common.util;

import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.common.message.MessageExt;

public class ConvertUtils {
  public static Message convertMqMessageToUmpMessage(MessageExt message) throws UmpException {
    Message umpMessage = new Message();
    // 拷贝属性
    Map<String, String> properties = cleanSysTag(CommonUtils.mapCoppy(message.getProperties()));
    umpMessage.setProperties(properties);
    // message_id and business_id are not in the cleaned set, so they survive cleanSysTag.
    umpMessage.setMessageId(properties.get("message_id"));
    umpMessage.setBusinessId(properties.get("business_id"));
    umpMessage.setTags(message.getTags());
    umpMessage.setBornTimestamp(message.getBornTimestamp());
    umpMessage.setStoreTimestamp(message.getStoreTimestamp());

    String umpMessageFlag = properties.get("ump_message_flag");
    // A missing flag means 0, so the body is left as is; a non-numeric value throws
    // NumberFormatException, which is not wrapped in UmpException.
    int umpSysFlag = umpMessageFlag == null ? 0 : Integer.parseInt(umpMessageFlag);
    convertBody(message, umpMessage, umpSysFlag);
    return umpMessage;
  }

  public static void convertBody(MessageExt message, Message umpMessage, int umpSysFlag) throws UmpException {
    try {
      byte[] body = message.getBody();
      // bit 2 of the system flag marks a compressed body
      if (body != null && (umpSysFlag & 2) == 2) {
        body = CommonUtils.uncompress(body);
      }
      umpMessage.setBody(body);
    } catch (Exception e) {
      // Any failure, uncompression included, reaches the caller as UmpException.
      throw new UmpException(e);
    }
  }

  /**
   * 清理系统标识
   */
  public static Map<String, String> cleanSysTag(Map<String, String> properties) {
    // Keys are removed from the map passed in, which is also returned, so callers should pass a
    // copy, as convertMqMessageToUmpMessage does.
    String[] cleanTag = {"KEYS", "TAGS",
        "WAIT", "DELAY",
        "RETRY_TOPIC", "REAL_TOPIC", "REAL_QID",
        "TRAN_MSG", "PGROUP",
        "MIN_OFFSET", "MAX_OFFSET", "BUYER_ID",
        "ORIGIN_MESSAGE_ID", "TRANSFER_FLAG",
        "CORRECTION_FLAG", "MQ2_FLAG",
        "RECONSUME_TIME"};

    for (String tag : cleanTag) {
      properties.remove(tag);
    }
    return properties;
  }

  public static List<Message> convertMessageList(List<MessageExt> mqMessageList)
          throws UmpException {

    List<Message> msgList = new ArrayList<>();
    // A failure on any element aborts the whole list, and no partial result is returned.
    for (MessageExt messageExt : mqMessageList) {
      msgList.add(convertMqMessageToUmpMessage(messageExt));
    }

    return msgList;
  }
}
