/*
 * Handles a flow's end node by recording its start, saving its instance and, depending on
 * processEndType, either returning without routing or ending the whole engine run. startNode
 * records the start and always calls endNode. When ending the engine, endNode can also publish the
 * final indoc as the engine result if the service configuration asks for it.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;

import org.bson.Document;

/**
 * 结束节点<br/>
 * 1、processEndType为2时，直接返回，不再往后进行路由<br/>
 * 2、否则结束流程执行引擎<br/>
 * 3、extAttribute属性为1时，将执行结果放入引擎返回<br/>
 */
@BeanConfig(
		appId = "etl", 
		beanId = "etl.drive.end", 
		beanName = "结束节点驱动", 
		beanType = "Service", 
		autowired = true, 
		singleton = true, 
		hotMode = true
		)
public class ETLEndNode  extends AbsETLBaseNodeDrive {

	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag)
			throws Exception {
		//1、执行前置函数
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId =  modelNodeDoc.getString("pNodeId");
		//2、更新节点实例参数日志值
		ETLProcessNodeInstanceEntry insNode =  engine.getProcessInstanceDao().getInsNode( engine.getTransactionId(), nodeId );
		// When no stored instance exists, a new empty one is recorded and saved.
		if( insNode == null ){
			insNode = new ETLProcessNodeInstanceEntry();
		}
		//3、记录开始节点
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		//4、执行结束节点操作
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		//1、执行结束函数,必须执行
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		
		//2、保存节点
		saveInsNodes(engine, insNode);
		
		// Defaults to "3" when unset. Only "2" skips ending the engine.
		String processEndType = DocumentUtil.getString(modelNodeDoc,"processEndType","3");
		//3、直接返回不再往后进行路由
		if( processEndType.equals("2")){
			// Returns "1" after saving the instance, without ending the engine or routing.
			return "1";
		}
		
		//4、流程执行结束，退出流程执行引擎
		engine.setResultMsg(  modelNodeDoc.getString("pNodeName") );
		engine.end( "流程执行到结束节点" );
		
		//5、extAttribute属性为1时，将结果放入引擎返回
		if(AppContext.getServiceConfig()!=null){
			if(AppContext.getServiceConfig().getExtAttribute()!=null){
				if(AppContext.getServiceConfig().getExtAttribute().equals("1")) {//为1时，将执行结果返回
					// A shallow copy is published, so keys added to indoc afterwards do not appear
					// in the result.
					engine.put(ETLConstantUtil.RESULT_INDOC, new Document(indoc));
				}
			}
		}
		
		// Returns "end" so the caller can tell that the engine was ended.
		return "end";
	}
}
