/*
 * Sends a text message through the Weixin message-send API when an ETL process reaches this node,
 * then records the node instance and routes onward. startNode builds a variable document from
 * process metadata, from the incoming request fields and from read/write counts summed over this
 * run's source and target node instances. It substitutes those variables into the corp id,
 * secrect, recipients, URL and body, fetches an access token and posts a JSON body. A failure
 * anywhere in that block is only logged, and the node still ends normally. endNode saves the
 * instance and hands control to the engine's next router only when asked.
 */
package cn.dornetec.etl.process.engine.drive.impl.message;

import cn.dornetec.Integration.weixin.WeixinConnectorUtil;
import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.bson.Document;

/**
 * 消息节点,目前只实现企业微信的消息节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.weixinNode", beanName = "企业微信消息节点驱动",
        beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class ETLWeiXinNode extends AbsETLBaseNodeDrive {
    /**
     * Message send endpoint, under the setting weixin.api.url; the access token is added to it as a query parameter for each call.
     */
    private String sendMsgUrl=WeixinConnectorUtil.getApiUrl()+"/cgi-bin/message/send";
    public ETLWeiXinNode()
    {

    }
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,int assertFlag,boolean returnResultFlag)throws  Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String corpid= modelNodeDoc.getString("corpId");
        String secrect= modelNodeDoc.getString("secrect");
        String sendTo=modelNodeDoc.getString("sendTo");
        // Commas become pipes, the recipient separator used in touser; for example "u1,u2" is sent
        // as "u1|u2".
        sendTo=sendTo.replace(",","|");
        String body=modelNodeDoc.getString("body");
        String agentid=modelNodeDoc.getString("agentId");
        Document vardoc= getParamsVariantDoc(engine,indoc,false);
        // Reuses the instance already stored for this transaction and node when there is one;
        // otherwise a fresh entry is used, so setStartNodeStatus and saveInsNodes always receive a
        // non-null instance.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if(insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        this.setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        try {
            //获取流程的相关数据用于变量替换
            vardoc.put("processName", engine.getProcessNodeConfig().getConfigName());
            vardoc.put("processId", engine.getProcessNodeConfig().getProcessId());
            vardoc.put("resultMsg",engine.getResultMsg());
            ETLProcessNodeInstanceEntry processInsNode = engine.getProcessInstanceDao().getProcessInsNode(engine.getTransactionId());
            if (processInsNode != null) {
                vardoc.put("startTime", processInsNode.getStartTime());
            }
            // endTime is the moment this node runs, not a value read from the process instance.
            vardoc.put("endTime", DateTimeUtil.getNow());

            //把请求存入，排除data请求参数
            for (String key : indoc.keySet()) {
                if (!key.equalsIgnoreCase(ETLConstantUtil.DATAKEY)) {
                    vardoc.put(key, indoc.get(key));
                }
            }

            // Sums insert, update and delete results over every target-role node of this
            // transaction; for example, targets with 5 and 3 successful inserts and 1 failed
            // update give totalSuccessCount 8 and totalFailedCount 1.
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
            long readTotalCount=0;
            // The read total comes only from source-role nodes.
            allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "source");
            for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                readTotalCount+=insNodeItem.getTotalReadCount();
            }
            vardoc.put("totalSuccessCount", insertSuccessCount + updateSuccessCount + deleteSuccessCount);
            vardoc.put("totalFailedCount", insertFailedCount + updateFailedCount + deleteFailedCount);
            vardoc.put("totalReadCount",readTotalCount);

            // Substitution runs only after vardoc is complete, so the templates can use the
            // totals, times and request values gathered above.
            corpid=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,corpid,vardoc,true);
            secrect=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,secrect,vardoc,true);
            sendTo=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,sendTo,vardoc,true);
            //需要先获取Token
           String accessToken= WeixinConnectorUtil.getAccessToken(corpid,secrect);
            String url=this.sendMsgUrl+"?access_token="+accessToken;
            //替换URL中的系统变量
            url=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,url,vardoc,true);
            body=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,body,vardoc,true);
            // toJSONString quotes and escapes sendTo and body, so quotes or newlines in the
            // message keep the JSON valid. agentid is inserted unquoted and without variable
            // replacement, so its configured text appears as a bare JSON value.
            String requestBody="{" +
                    "   \"touser\" : "+JSON.toJSONString(sendTo)+"," +
                    "   \"toparty\" : \"\"," +
                    "   \"totag\" : \"\"," +
                    "   \"msgtype\" : \"text\"," +
                    "   \"agentid\" : "+agentid+"," +
                    "   \"text\" : {\"content\" : "+JSON.toJSONString(body)+"}," +
                    "   \"safe\":0" +
                    "}";
            // The API response replaces indoc, so endNode and the returned JSON see the response.
            // If an earlier step throws, indoc keeps the incoming document.
            indoc =RestClient.getInstance().setUrl(url).setRequestBody(true).setRequestBodyStr(requestBody).addToken(false).post().getDocument();
            ETLProcessDebugLogUtil.log(engine,"消息","微信消息发送结果:"+indoc);
        } catch (Exception e) {
            // The exception is only logged; execution falls through to endNode as if the send had
            // succeeded.
            ExceptionUtil.log(e);
        }

       
        // With returnResultFlag, the response JSON is returned instead of the router result.
        // endNode still runs, so the instance is saved, but it does not route on.
        if(returnResultFlag)
        {
            this.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,false);
            return indoc.toJson();
        }
        else {
            return this.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
        }
    }

    /**
     * Saves the instance after the base end handling. It returns the router's result when routing,
     * otherwise "1".
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag)throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
        }
        return "1";
    }

}
