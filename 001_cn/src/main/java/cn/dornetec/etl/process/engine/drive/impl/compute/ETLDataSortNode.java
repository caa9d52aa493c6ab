/*
 * Reorders the records carried by indoc by the columns marked for sorting in the node
 * configuration, then saves the instance node and routes indoc to the next node. Sort keys keep
 * the order in which they appear in tableColumns, and each key has its own direction.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 数据排序节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataSortNode", beanName = "数据排序节点", beanType="Service", 
autowired=true, singleton=true, hotMode=true)
public class ETLDataSortNode extends AbsETLBaseNodeDrive{


	public ETLDataSortNode() {
		super();
	}
	
	@Override
	public String startNode(IETLBaseProcessEngine engine,
			Document modelNodeDoc,
			Document indoc, Document params, int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String tableColumns = modelNodeDoc.getString("tableColumns");

		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
		if(insNode==null) insNode = new ETLProcessNodeInstanceEntry();

		List<Document> dataDocs = engine.getData(indoc);
		// With no column configuration or an empty record list, the data passes through unsorted.
		if(StringUtils.isNotBlank(tableColumns)&&dataDocs.size()>0) {
			//根据参数中的字段列表进行排序
			List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
			List<String> sortnameArr = new ArrayList<>();
			List<String> typeArr = new ArrayList<>();
			// Builds two parallel arrays of field names and direction strings; e.g. columns name
			// (ascending) and age (not ascending) give {"name","age"} and {"true","false"}.
			for(Document colDoc:tableColumnDocs) {
				String coldId = colDoc.getString("colId");
				boolean sortFlag = colDoc.getBoolean("sortFlag", false);
				// A missing sortFlag skips the column, and a missing isAscFlag gives the direction
				// string "false".
				boolean isAscFlag = colDoc.getBoolean("isAscFlag", false);
				if(sortFlag) {
					sortnameArr.add(coldId);
					typeArr.add(isAscFlag?"true":"false");
				}
			}
			String[] sortNameArrray = sortnameArr.toArray(new String[sortnameArr.size()]);
			String[] typeArray = typeArr.toArray(new String[typeArr.size()]);
			// The return value is not used, so the new order reaches downstream only through the
			// list that engine.getData returned.
			DocumentsSortUtil.sort(dataDocs, sortNameArrray, typeArray);
		}
		
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		//立即进入节点尾部，去往下一个节点
		return this.endNode(engine, modelNodeDoc, insNode, indoc, params,assertFlag, true);
	}

	/**
	 * Saves the instance node, then routes indoc onward when gotoNextNodeFlag is true, otherwise
	 * returns "1"; startNode always passes true.
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
			ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);
		saveInsNodes(engine,insNode);
				
		if(gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
		}else {
			return "1";
		}
	}

}
