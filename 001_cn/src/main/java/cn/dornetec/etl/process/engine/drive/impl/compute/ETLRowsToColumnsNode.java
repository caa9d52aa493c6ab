/*
 * Pivots rows: rows that share the same group-by values collapse into one row, and each row's
 * source field moves into a new column picked by the value of its key field. startNode builds the
 * groups in a map keyed by a hash of the group-by values, swaps the merged rows into indoc under
 * the data key and calls endNode, which saves the node instance and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 合并转列节点
 *
 **/
@BeanConfig(appId = "etl", beanId = "etl.drive.rowsToColumnsNode", beanName = "多行合并后转为一行的多列", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLRowsToColumnsNode extends AbsETLBaseNodeDrive {

	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnNextNode) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnNextNode);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String groupbyFieldIds = modelNodeDoc.getString("groupbyFieldIds");
		String keyField = DocumentUtil.getString(modelNodeDoc, "keyField");
		String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
		List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
		
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if(insNode==null){
			insNode = new ETLProcessNodeInstanceEntry();
		}
		Map<String,Document> uniqueRowValues = new HashMap<>();
		List<Document> newDataDocs = new ArrayList<>();
		List<Document> dataDocs = engine.getData(indoc);
		for(Iterator<Document> it = dataDocs.iterator();it.hasNext();){
			Document dataDoc = it.next();
			// The configured group-by id string is passed with a comma appended, and the text
			// returned becomes the group key once hashed.
			String fdvalue = DocumentUtil.getStringByKeysIgnoreCase(dataDoc, 
					StringUtils.join(new String[] {groupbyFieldIds,","}));
			// 分组字段拼接的MD5值
			String md5value = CommonUtil.md5(fdvalue);
			Document firstDoc = null;
			if(uniqueRowValues.containsKey(md5value)) {
				firstDoc = uniqueRowValues.get(md5value);
			}else {
				// The first row of a group supplies every field of the merged row except the key
				// field; later rows of the group add only pivoted columns, so their other field
				// values are dropped.
				firstDoc = new Document();
				firstDoc.putAll(dataDoc);
				firstDoc.remove(keyField);
				uniqueRowValues.put(md5value, firstDoc);
			}
			
			for(Document colDoc:tableColumnDocs) {
				String colId = colDoc.getString("colId");
				String sourceFieldId = colDoc.getString("sourceFieldId");
				String keyValue = colDoc.getString("keyValue");
				
				String sourceFieldIdValue = DocumentUtil.getString(dataDoc, sourceFieldId);
				String sourceKeyValue = DocumentUtil.getString(dataDoc, keyField);

				// Example: group by id, key field k, columns {colId q1, sourceFieldId v, keyValue
				// Q1} and {colId q2, sourceFieldId v, keyValue Q2}; rows {id 1, k Q1, v 10} and
				// {id 1, k Q2, v 20} merge into one row with id 1, q1 from the first row's v, q2
				// from the second's, and no v. Every column entry needs keyValue set.
				if(keyValue.equals(sourceKeyValue)) {
					firstDoc.put(colId, sourceFieldIdValue);
					// 由于要合并多列,因此原列值丢弃
					firstDoc.remove(sourceFieldId);
				}
			}
			// 移除已处理的行以释放内存
			it.remove();
		}
		// Output order follows HashMap iteration, not the order in which groups first appeared in
		// the input.
		for(String key:uniqueRowValues.keySet()) {
			newDataDocs.add(uniqueRowValues.get(key));
		}
		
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
