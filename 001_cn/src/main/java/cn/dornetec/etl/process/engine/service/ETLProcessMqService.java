/*
 * Starts the ETL process named in a queue listener's default parameter for each received message
 * and returns the process result as JSON. The trimmed message body becomes the process input
 * according to its outer brackets. Any exception during the run is logged, and its message is
 * returned instead.
 */
package cn.dornetec.etl.process.engine.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IMessageReceived;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 消息队列触发ETL流程
 *
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessMqService", beanName = "启动ETL流程(缺省参数中填写流程id)", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLProcessMqService implements IMessageReceived {

    @Override
    public String receive(String messageBody, String processId) {
        // A blank processId returns a hint message and runs nothing.
        if (StringUtils.isBlank(processId)) {
            return "请在数据监听器的缺省参数中指定要启动流程的processId!";
        }
        messageBody = messageBody.trim();
        Document indoc = new Document();
        // Object JSON is merged key by key; for example {"a":1} gives the input {a:1}.
        if (messageBody.startsWith("{") && messageBody.endsWith("}")) { //json
            indoc.putAll(DocumentUtil.json2doc(messageBody));
        } else if (messageBody.startsWith("[") && messageBody.endsWith("]")) { //array
            indoc.put(ETLConstantUtil.DATAKEY, JsonUtil.jsonArray2docs(messageBody));
        } else {//text
            // Plain text is wrapped as one record; for example hello gives DATAKEY:
            // [{responseBody: hello}].
            List<Document> docs = new ArrayList<>();
            Document dataDoc = new Document();
            dataDoc.put("responseBody", messageBody);
            docs.add(dataDoc);
            indoc.put(ETLConstantUtil.DATAKEY, docs);
        }
        String responseBody = "";
        try {
            IETLBaseProcessEngine engine = ETLProcessEngineUtil.getProcessEngine();
            // No request document is passed for runs triggered by a message.
            Document rdoc = engine.start(processId, indoc, null);
            responseBody = JsonUtil.doc2Json(rdoc);
        } catch (Exception e) {
            responseBody = e.getMessage();
            ExceptionUtil.log(e);
        }
        return responseBody;
    }
}
