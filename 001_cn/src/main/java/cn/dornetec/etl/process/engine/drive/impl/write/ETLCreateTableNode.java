/*
 * Node driver that makes sure a database table exists before routing onward. It probes the table
 * with a query that returns no rows plus a column lookup. Depending on deleteTable it then skips
 * creation, drops and recreates the table, or runs the configured sqlCode script. A failure
 * outside the probe replaces the data document with a failure document and sets the node result
 * code to 0. The finally block evaluates the assertion: a failed assertion with assertAction 1
 * saves the node as ended and returns "0", otherwise endNode saves the node and hands routing to
 * the engine.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * @name: create table node
 * @descriptions: 创建一张表节点
 *      1、判断表是否已经存在,存在动作见配置
 *      2、如不存在则调用建表脚本创建表
 * */
@BeanConfig(appId = "etl", beanId = "etl.drive.createTableNode",beanName = "创建数据库表",beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class ETLCreateTableNode extends AbsETLBaseNodeDrive{
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String tableName = modelNodeDoc.getString("tableName");
        String assertAction = modelNodeDoc.getString("assertAction");//=0 断言失败则继续运行 ,=1 断言失败则终止流程运行

        //如果表已经存在如何处理0=不处理,1=跳过建表逻辑,2=删除已经存在的表
        String deleteTable = DocumentUtil.getString(modelNodeDoc,"deleteTable","1");

        Connection conn = ETLProcessNodeCommonUtil.getNodeConnection(engine,indoc,modelNodeDoc,dbConnId);
        // Reuses the instance already stored for this transaction and node; a fresh entry is made
        // only when none is found.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //设置成启动状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        boolean exceptionFlag = false;
        try{
            //判断数据库表是否已经存在,不存在则创建表,已经存在则执行删除表处理
            boolean existsFlag=false;
            // If either probe statement fails, the inner catch treats the table as missing and
            // leaves existsFlag false.
            try{
                //通过select count(*) from table_name where 1=0判断表是否存在
                String countsql = "select count(*) from "+tableName+" where 1=0";
                RdbUtil.executeQuerySql(conn,countsql);
                ETLRdbMetaDataUtil.getAllColumnsNameByTable(conn,tableName);
                // With deleteTable 0 or any other value, neither branch runs, existsFlag stays
                // false, and the create script still runs against the existing table.
                if(deleteTable.equals("1")){
                    //跳过处理逻辑
                    ETLProcessDebugLogUtil.log(engine,"调试","数据库表已经存在,跳过表创建逻辑:"+tableName);
                    existsFlag=true;
                }else if(deleteTable.equals("2")){
                    //删除已经存在的表
                    ETLProcessDebugLogUtil.log(engine,"调试","数据库表已经存在,删除已经存在的表:"+tableName);
                    // A failing drop is also caught by the inner catch, so creation is still
                    // attempted.
                    RdbUtil.executeUpdateSql(conn,"drop table "+tableName);
                    existsFlag=false;
                }
            }catch (Exception e){
                //检测失败视为表不存在,继续执行建表
                ETLProcessDebugLogUtil.log(engine,"调试","数据库表是否已存在检测结果:"+e.getMessage());
            }

            if(!existsFlag){
                //获取建表语句
                String creatTableSql=modelNodeDoc.getString("sqlCode");
                // A blank script is only logged and raises no exception, so the assertion still
                // passes.
                if(StringUtils.isNotBlank(creatTableSql)){
                    ETLProcessDebugLogUtil.log(engine,"调试",nodeId+"=>准备创建一张数据库表:"+tableName);
                    ETLProcessDebugLogUtil.log(engine,"调试",creatTableSql);
                    RdbUtil.executeUpdateSql(conn,creatTableSql);
                }else{
                    ETLProcessDebugLogUtil.log(engine,"调试","错误:建表语句不能为空!");
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag=true;
            // The incoming document is replaced, so successors receive state false, this node id,
            // the message and an empty data list instead of the original rows.
            indoc = new Document();
            indoc.put("state",false);
            indoc.put("nodeId",nodeId);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
            insNode.setResultCode(0);
            engine.setResultMsg(e.getMessage());
        } finally {
            //执行配置的断言
            assertFlag = executeAssertion(engine, modelNodeDoc, insNode, indoc, exceptionFlag);
            // executeAssertion runs after both success and failure; exceptionFlag is true only
            // when the outer catch ran.
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",节点执行断言结果为:"+(assertFlag==1?"成立":"失败"));
            //判断断言结果
            if(assertFlag==0&&"1".equals(assertAction)){
                //断言失败,且配置的是终止流程,故这里结束掉流程的执行
                insNode.setCurrentStatus("end");
                //保存节点的运行结果到库中
                saveInsNodes(engine,insNode);
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                // Returning from finally ends the node here without calling endNode, so no
                // successor is routed.
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        //设置成上次状态
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        //保存节点的运行结果到库中
        saveInsNodes(engine,insNode);
        // Routes whatever gotoNextNodeFlag is; the flag is only passed on to the base class.
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }
    /**
     * @descriptions: 检测具体的断言逻辑 0==>失败,1=>成功
     *      1)exceptionAssert 0=程序运行异常=>断言失败,否则忽略异常
     * */
    private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, Document indoc,boolean exceptionFlag) throws  Exception{
        String exceptionAssert=DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
        // A result of 0 needs both exceptionAssert 0 and a caught exception; e.g. exceptionAssert
        // 1 with an exception still returns 1.
        if(exceptionAssert.equals("0")&&exceptionFlag){
            return 0;
        }
        return 1;
    }
}
