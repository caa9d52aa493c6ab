/*
 * Fans each incoming row out into one output row per entry of the node's tableColumns setting, and
 * each output row carries the fields that entry lists. startNode builds the new rows, swaps them
 * into indoc under the data key and calls endNode, which saves the node instance and routes
 * onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;

/**
 * 一行数据拆分为多行
 * 
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.oneRowToMulRowsNode", beanName = "一行拆分为多行", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLOneRowToMulRowsNode extends AbsETLBaseNodeDrive {

	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnNextNode) throws Exception {		
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnNextNode);
		String nodeId = modelNodeDoc.getString("pNodeId");
		// Any value other than the exact string "true" keeps the source fields, so each output row
		// starts as a copy of the whole input row.
		boolean deleteOldFieldFlag = DocumentUtil.getString(modelNodeDoc,"deleteOldFieldFlag","true").equals("true");
		
		String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
		List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if(insNode==null){
			insNode = new ETLProcessNodeInstanceEntry();
		}
		List<Document> newDataDocs = new ArrayList<>();
		List<Document> dataDocs = engine.getData(indoc);
		for(Iterator<Document> it = dataDocs.iterator();it.hasNext();){
			Document dataDoc = it.next();
			// With N input rows and M column entries the result has N*M rows, grouped by input
			// row: two rows and entries [{colId:[a,b]},{colId:[c]}] give four rows, the first
			// holding a and b of row one, the second c of row one.
			for(Document colDoc:tableColumnDocs) {
				// colId must be a list of strings; a field named there that the row lacks is still
				// written, with a null value.
				List<String> colIdArray = colDoc.getList("colId", String.class);
				Document newdoc = deleteOldFieldFlag ? new Document() : new Document(dataDoc);
				newDataDocs.add(newdoc);
				int i=0;
				for(String colIdItem:colIdArray) {
					// A "*" copies every field of the row and ends the list, so names after it are
					// ignored.
					if(colIdItem.equals("*")) {
						newdoc.putAll(dataDoc);
						break;
					}else {
						Object value = dataDoc.get(colIdItem);
						newdoc.put(colIdItem, value);
						i++;
					}
				}
			}
		}
		dataDocs = null;
				
		indoc.put(ETLConstantUtil.DATAKEY, newDataDocs);
		this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		return this.endNode(engine, modelNodeDoc, insNode, indoc,params, assertFlag, true);
	}
	
	@Override
	public String endNode(IETLBaseProcessEngine engine,Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode,Document indoc,Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode,indoc, params,assertFlag,gotoNextNodeFlag);
		this.saveInsNodes(engine, insNode);
		if(gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc,insNode, indoc,null,assertFlag);
		}else {
			return "1";
		}
	}
}
