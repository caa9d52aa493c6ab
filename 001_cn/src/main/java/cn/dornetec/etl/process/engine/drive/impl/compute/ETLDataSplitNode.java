/*
 * Fans out the records carried by indoc one at a time, sending each downstream in its own
 * single-record indoc so the following nodes run once per record. Every record except the last is
 * routed directly inside the loop with the end flag "0". The last record gets the data end flag
 * and is routed through endNode. When there are no records, an empty placeholder goes through
 * endNode the same way. Every split record carries the other variables of indoc, and the record's
 * own fields can also be merged into them.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 数据拆分节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataSplitNode", beanName = "数据拆分节点", beanType="Service", 
autowired=true, singleton=true, hotMode=true)
public class ETLDataSplitNode extends AbsETLBaseNodeDrive{

	public ETLDataSplitNode() {
		super();
	}
	
	@Override
	public String startNode(IETLBaseProcessEngine engine,
			Document modelNodeDoc,
			Document indoc, Document params, int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		// When this is "1", a routing result other than "1" for any record stops the split and
		// returns "0".
		String endProcessFlag = modelNodeDoc.getString("endProcessFlag");	
		// Pause before each record; it is passed straight to Thread.sleep and so is read as
		// milliseconds.
		int second = DocumentUtil.getInteger(modelNodeDoc, "second");
		// Defaults to "true" when absent; any other value keeps record fields out of the
		// variables.
		boolean addDataToVariant = DocumentUtil.getString(modelNodeDoc, "addDataToVariant","true").equals("true");
		
		//取消数据运行结束状态
		engine.cancelDataEndFlag(indoc);
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
		if(insNode==null) insNode = new ETLProcessNodeInstanceEntry();
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		//保存本节点的开始记录
		saveInsNodes(engine,insNode);

		List<Document> dataDocs = engine.getData(indoc);
		int totalNum = dataDocs.size();
		int i = 0;
		ETLProcessDebugLogUtil.log(engine,"调试", "共读取到"+dataDocs.size()+"条数据需要拆分");
		// nextInDoc and newDataDocs are reused for every record, and their contents are replaced
		// each iteration, so each routing call sees only the current record.
		Document nextInDoc = new Document();
		List<Document> newDataDocs = new ArrayList<>();
		if(totalNum>0) {
			for(i=0;i<totalNum;i++) {
				//当间隔时间参数大于0时，执行间隔等待
				if(second>0) {
					Thread.sleep(second);
				}
				//每次取一条数据放入变体参数中传递下去执行拆分下游后续节点逻辑
				Document splitDocItem = dataDocs.get(i);
				newDataDocs.clear();
				newDataDocs.add(splitDocItem);		
				nextInDoc.clear();
				nextInDoc.put(ETLConstantUtil.DATAKEY, newDataDocs);
				// index is the zero-based position of the record, e.g. 0 to 4 for five records.
				nextInDoc.put("index",i);	
				//将所有indoc变体数据放入新变体中
				for(String key:indoc.keySet()) {
					// Copies every other key from indoc, skipping DATAKEY so the single-record
					// list stays in place.
					if(!key.equals(ETLConstantUtil.DATAKEY)) {
						nextInDoc.put(key, indoc.get(key));
					}
				}
				
				//是否将本子记录合并到变体
				if(addDataToVariant) {
					// Record fields are copied last, so a field with the same name as a variable
					// replaces it.
					nextInDoc.putAll(splitDocItem);
				}
				//最后一条数据时添加结束标记，交由节点尾部传递
				if(i==totalNum-1) {
					// The last record is not routed here; the loop ends and endNode routes it with
					// the end flag. E.g. with three records, indexes 0 and 1 are routed in the
					// loop and index 2 from endNode.
					engine.setDataEndFlag(nextInDoc);
					break;
				}else {
					nextInDoc.put(ETLConstantUtil.P_ENDFLAG,"0");
					//将拆分出的单条数据传递给下游节点
					String r = engine.goToNextRouter(modelNodeDoc,insNode, nextInDoc, null,assertFlag);
					// The record is emptied once its downstream run has returned.
					splitDocItem.clear();
					// Unless endProcessFlag is "1", a failing result does not stop the remaining
					// records from being sent.
					if((!r.equals("1"))&&endProcessFlag.equals("1")) {
						return "0";
					}
				}
			}
		}else {
			//如果没有数据，则直接传递数据结束状态，依次向下面所有节点传递结束标记
			nextInDoc.clear();
			// With no records, an empty data list carrying the end flag goes through endNode, so
			// downstream nodes still receive the end signal.
			nextInDoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
			
			//需要将空数据通知到下游所有节点实例对象
			engine.setDataEndFlag(nextInDoc);	
		}
		
		return this.endNode(engine, modelNodeDoc, insNode, nextInDoc, params,assertFlag, true);
	}

	/**
	 * Routes whatever gotoNextNodeFlag is, after saving the instance node; its result is what
	 * startNode returns.
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
			ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);
		saveInsNodes(engine,insNode);

		//拆分节点这里的路由判断逻辑
		return engine.goToNextRouter(modelNodeDoc,insNode, indoc, null,assertFlag);
	}
}
