package cn.dornetec.etl.process.engine.base;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;

import org.bson.Document;

/**
 * ETL流程节点开始结束节点标准化驱动定义
 */
public interface IETLBaseNodeDrive {

    /**
     * 开始节点
     * @param engine ETL流程运行引擎
     * @param modelNodeDoc 流程控制台节点属性
     * @param indoc JSON文档,节点内部流转数据
     * @param params JSON文档,URL请求参数+流程引擎内全局参数
     * @param assertFlag 断言标识
     * @param returnResultFlag 是否返回结果
     * @return 执行结果
     * @throws Exception
     */
    String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc,Document indoc,Document params,int assertFlag,boolean returnResultFlag) throws Exception;

    /**
     * 结束节点
     * @param engine ETL流程运行引擎
     * @param modelNodeDoc 流程控制台节点属性
     * @param insNode 引擎流程实例对像
     * @param indoc JSON文档,节点内部流转数据
     * @param params JSON文档,URL请求参数+流程引擎内全局参数
     * @param assertFlag 断言标识
     * @param gotoNextNodeFlag 是否流向下个节点
     * @return 执行结果
     * @throws Exception
     */
    String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception;

    /**
     * 补偿节点
     * @param engine ETL流程运行引擎
     * @param modelNodeDoc 流程控制台节点属性
     * @param insNode 引擎流程实例对像
     * @param indoc JSON文档,节点内部流转数据
     * @param params JSON文档,URL请求参数+流程引擎内全局参数
     * @param assertFlag 断言标识
     * @return 执行结果
     * @throws Exception
     */
    String compensateNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag) throws Exception;

    /**
     * 保存ETL流程实例信息
     * @param engine ETL流程运行引擎
     * @param insNode 引擎流程实例对像
     * @return 保存结果,未保存时为null
     * @throws Exception
     */
    Document saveInsNodes(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode) throws Exception;

}
