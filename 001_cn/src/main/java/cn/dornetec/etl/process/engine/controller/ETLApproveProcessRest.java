/*
 * Handles a person's approve or reject decision for an approval node in a running process and
 * passes it to the process engine. The node instance is looked up by transactionId plus nodeid, or
 * by transactionId alone when nodeid is blank. The request is refused if no node is found, if the
 * node's status is not "current", if action is neither "1" nor "0", or if the caller is missing
 * from the node's approver list. Otherwise action and remark go to the engine's approve call, and
 * its result is returned as JSON.
 */
package cn.dornetec.etl.process.engine.controller;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 *  人工审批流程节点服务
 */
@BeanConfig(appId = "etl",beanId = "ETLApproveProcessRest",hotMode = true,beanName = "人工审批编排流程",beanType = "Controller",autowired = true,singleton = true)
@RestConfig(url="/rest/etl/process")
public class ETLApproveProcessRest {
    /**
     * Lookup for node instances; approveProcess uses it on every call without checking it for
     * null.
     */
    private IETLProcessInstanceDao processInstanceDao ;
    @RestConfig(configName = "手工审批节点运行",method = "GET",url="/approve")
    @Params({
            @Param(id="transactionId",name = "流程事务Id",required = true),
            @Param(id="nodeid",name = "指定要审批的节点(空表示系统自动查找)",required = false),
            @Param(id="action",name = "1表示通过,0表示拒绝",required = true),
            @Param(id="remark",name = "审批意见",required = false)
    })
    /**
     * 人工审批结果，确认是否通过
     * @transactionId
     * @nodeid 待审批节点id,为空则表示系统自己查找当前正在运行的审批节点
     * @action  0表示拒绝,1表示通过
     * @remark 审批备注描述
     */
    public DocAndView approveProcess(String transactionId, String nodeid, String action, String remark) throws Exception {
        ETLProcessNodeInstanceEntry insNodeEntry = null;
        if(StringUtils.isNotBlank(nodeid)) {
            insNodeEntry = this.processInstanceDao.getInsNode(transactionId, nodeid);
        }else{
            insNodeEntry = processInstanceDao.getProcessInsNode(transactionId);
        }
        if(insNodeEntry==null){
            return ViewUtil.getErrorView("流程实例不存在:"+transactionId);
        }
        // 检查是否已经审批过
        if(!insNodeEntry.getCurrentStatus().equals("current")){
            return ViewUtil.getErrorView("流程("+nodeid+")已结束,不能重复确认!");
        }
        // 检查action的有效性
        if(!action.equals("1")
            && !action.equals("0")){
            return ViewUtil.getErrorView("Action参数错误,1表示确认通过,0表示拒绝!");
        }
        //检查是否审批人
        String userIds = insNodeEntry.getApproverUserIds();
        List<String> approveUserIds = CommonUtil.splitAsList(userIds,",") ;
        // A blank approver list lets any user approve; with "u1,u2" a caller whose id is u3 is
        // refused.
        if( StringUtils.isNotBlank(userIds) && !approveUserIds.contains(AppContext.getUserId())){
            return ViewUtil.getErrorView("您无权审批本节点!");
        }
        //创建一个输入参数，开始运行流程节点
        Document indoc = new Document();
        indoc.put("action",action);
        indoc.put("remark",remark);
        IETLBaseProcessEngine processEngine = ETLProcessEngineUtil.getProcessEngine();
        // The action goes to the engine twice, inside indoc and as the last argument; nodeid is
        // passed exactly as received, so it may be blank.
        Document returnDoc = processEngine.approve(transactionId,nodeid,indoc,null,action) ;
        return ViewUtil.getJsonView(returnDoc);
    }


}
