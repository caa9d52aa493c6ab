/*
 * Sends a message to a DingTalk robot webhook as one node of an ETL process run. It gathers
 * run-wide variables (process name and id, result message, start and end times, the incoming
 * document's fields apart from the data key, and counts summed over the run's target and source
 * node instances). It fills them into the configured url, secret, body, title and message url,
 * builds a JSON payload for the message type, signs the url when a secret is set, and posts it.
 * The node instance is marked started before sending and saved by endNode, which then either
 * routes onward or lets startNode hand back the response.
 */
package cn.dornetec.etl.process.engine.drive.impl.message;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.net.URLEncoder;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Registered as a singleton service, so one instance serves every node of this kind; the class has
 * no fields, so calls share no state.
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dingNode", beanName = "钉钉消息节点驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDingNode extends AbsETLBaseNodeDrive {
    /**
     * Any exception while building or posting the message is logged and swallowed, so the node
     * still ends. In that case indoc is still the incoming document, or the webhook response if
     * the post had already returned.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String timeType = DocumentUtil.getString(modelNodeDoc, "timeType");
        if (StringUtils.isBlank(timeType)) {
            timeType = "sleep";
        }
        // Reuses the instance record already stored for this node in the current transaction, or
        // starts a fresh one when none exists.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        try {
            String url = modelNodeDoc.getString("webhook");
            String msgType = modelNodeDoc.getString("msgType");
            String title = modelNodeDoc.getString("title");
            String messageUrl = modelNodeDoc.getString("messageUrl");
            String body = modelNodeDoc.getString("body");
            String secret = DocumentUtil.getString(modelNodeDoc, "secret");
            Document vardoc = getParamsVariantDoc(engine, indoc, false);
            vardoc.put("processName", engine.getProcessNodeConfig().getConfigName());
            vardoc.put("processId", engine.getProcessNodeConfig().getProcessId());
            vardoc.put("resultMsg", engine.getResultMsg());
            // startTime is only set when the process-level instance record exists; endTime is
            // always the moment of sending.
            ETLProcessNodeInstanceEntry processInsNode = engine.getProcessInstanceDao().getProcessInsNode(engine.getTransactionId());
            if (processInsNode != null)
                vardoc.put("startTime", processInsNode.getStartTime());
            vardoc.put("endTime", DateTimeUtil.getNow());
            // The data key is compared ignoring case. Incoming fields overwrite same-named
            // variables set above, e.g. an incoming processName replaces the configured name.
            for (String key : indoc.keySet()) {
                if (!key.equalsIgnoreCase(ETLConstantUtil.DATAKEY)) {
                    vardoc.put(key, indoc.get(key));
                }
            }
            // Success and failure counts are summed over all target nodes of the transaction.
            // Example: two targets with 3 and 5 inserts, 2 updates and 1 failed delete give
            // totalSuccessCount 10 and totalFailedCount 1.
            List<ETLProcessNodeInstanceEntry> allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "target");
            long insertSuccessCount = 0;
            long updateSuccessCount = 0;
            long deleteSuccessCount = 0;
            long insertFailedCount = 0;
            long updateFailedCount = 0;
            long deleteFailedCount = 0;
            for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                insertSuccessCount += insNodeItem.getInsertSuccessCount();
                updateSuccessCount += insNodeItem.getUpdateSuccessCount();
                deleteSuccessCount += insNodeItem.getDeleteSuccessCount();
                insertFailedCount += insNodeItem.getInsertFailedCount();
                updateFailedCount += insNodeItem.getUpdateFailedCount();
                deleteFailedCount += insNodeItem.getDeleteFailedCount();
            }
            long readTotalCount = 0;
            // Read counts come only from source nodes, so rows that were read but not written
            // still show in totalReadCount.
            allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "source");
            for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                readTotalCount += insNodeItem.getTotalReadCount();
            }
            vardoc.put("totalSuccessCount", insertSuccessCount + updateSuccessCount + deleteSuccessCount);
            vardoc.put("totalFailedCount", insertFailedCount + updateFailedCount + deleteFailedCount);
            vardoc.put("totalReadCount", readTotalCount);
            // The same variable document feeds every substitution, so url, secret, body, title and
            // message url all see identical values.
            url = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, url, vardoc, true);
            secret = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, secret, vardoc, true);
            body = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, body, vardoc, true);
            title = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, title, vardoc, true);
            messageUrl = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, messageUrl, vardoc, true);
            String requestBody = "";
            Document msgDoc = new Document();
            msgDoc.put("msgtype", msgType);
            Document bodyDoc = new Document();
            // Each type nests its body document under a key equal to the type name, alongside
            // msgtype. A type not matched here and not json yields a payload holding only msgtype.
            if (msgType.equalsIgnoreCase("text")) {
                bodyDoc.put("content", body);
                msgDoc.put("text", bodyDoc);
            } else if (msgType.equalsIgnoreCase("markdown")) {
                bodyDoc.put("title", title);
                bodyDoc.put("text", body);
                msgDoc.put("markdown", bodyDoc);
            } else if (msgType.equalsIgnoreCase("link")) {
                bodyDoc.put("title", title);
                bodyDoc.put("text", body);
                bodyDoc.put("messageUrl", messageUrl);
                msgDoc.put("link", bodyDoc);
            } else if (msgType.equalsIgnoreCase("action_card")) {
                bodyDoc.put("title", title);
                bodyDoc.put("markdown", body);
                bodyDoc.put("single_url", messageUrl);
                // The action card always gets this fixed button caption; only its link comes from
                // configuration.
                bodyDoc.put("single_title", "查看详情");
                msgDoc.put("action_card", bodyDoc);
            }
            // With json, the substituted body is posted verbatim and the payload document built
            // above is ignored.
            if (msgType.equalsIgnoreCase("json")) {
                requestBody = body;
            } else {
                requestBody = msgDoc.toJson();
            }
            // signed webhook: append timestamp and signature to the url
            if (StringUtils.isNotBlank(secret)) {
                // One timestamp is used both in the signature and in the url, so the two agree.
                // The parameters are joined with '&', so they follow the query string the webhook
                // url already carries.
                Long timestamp = System.currentTimeMillis();
                String signStr = getSign(secret, timestamp);
                url = url + "&timestamp=" + timestamp + "&sign=" + signStr;
            }
            // The webhook response replaces indoc, so endNode and later nodes receive the response
            // rather than the incoming document.
            indoc = RestClient.getInstance().setUrl(url).addHeaders("Content-Type", "application/json;charset=utf-8").setRequestBody(true).setRequestBodyStr(requestBody).addToken(false).post().getDocument();
            ETLProcessDebugLogUtil.log(engine, "消息", "钉钉消息发送结果:" + indoc);
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
        // With returnResultFlag set, the node ends without routing and returns the response as
        // JSON. Otherwise endNode routes to the next node and its result is returned.
        if (returnResultFlag) {
            endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, false);
            return indoc.toJson();
        } else {
            return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
        }
    }

    // HmacSHA256 over "timestamp\nsecret", Base64 encoded and URL encoded
    private String getSign(String secret, long timestamp) throws Exception {
        // The secret serves both as the HMAC key and as part of the signed text. Example:
        // timestamp 1000 and secret s sign the text "1000\ns".
        String stringToSign = timestamp + "\n" + secret;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        byte[] signData = mac.doFinal(stringToSign.getBytes("UTF-8"));
        // Base64 output can contain '+', '/' and '=', so it is URL encoded to survive as a query
        // value.
        return URLEncoder.encode(new String(Base64.encodeBase64(signData)), "UTF-8");
    }

    /**
     * Lets the base class close the node, persists the instance record, then routes to the next
     * node or returns "1" when routing is off.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }
}
