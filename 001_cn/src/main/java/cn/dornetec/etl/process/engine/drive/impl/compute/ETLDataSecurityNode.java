/*
 * Masks field values in the records carried by indoc by running configured rules on selected
 * columns of each record. Records are first optionally capped to maxFiltersCount. Each record is
 * then tested against the filter list with AND or OR logic through ComputeUtil.computeSymbol. For
 * records that pass, each column that has a ruleId goes to ETLProcessNodeCommonUtil.runRule
 * together with the record document; nothing is written back here. Afterwards the start status is
 * recorded, and endNode saves the instance node and routes indoc onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ComputeUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 数据脱敏规则节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataSecurityNode", beanName = "数据脱敏规则", beanType="Service", 
autowired=true, singleton=true, hotMode=true)
public class ETLDataSecurityNode extends AbsETLBaseNodeDrive{

	public ETLDataSecurityNode() {
		super();
	}
	
	@Override
	public String startNode(IETLBaseProcessEngine engine,
			Document modelNodeDoc,
			Document indoc, Document params, int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		// A value of zero or less means no cap; otherwise only the first maxFiltersCount records
		// are processed, e.g. 3 of 10, through a subList view of the data list.
		int maxFiltersCount = DocumentUtil.getInteger(modelNodeDoc, "maxFiltersCount");
		String tableColumns = modelNodeDoc.getString("tableColumns");
		String filtersTableColumns = DocumentUtil.getString(modelNodeDoc,"filtersTableColumns","[]");
		// Any value other than "and" selects OR logic.
		boolean andFlag = modelNodeDoc.getString("andFlag").equals("and")?true:false;
	
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
		if(insNode==null) insNode = new ETLProcessNodeInstanceEntry();

		List<Document> dataDocs = engine.getData(indoc);
		if(maxFiltersCount>0 && maxFiltersCount<dataDocs.size()) dataDocs = dataDocs.subList(0, maxFiltersCount);
		// With no column configuration or no records, nothing is touched and the data passes
		// through.
		if(StringUtils.isNotBlank(tableColumns)&&dataDocs.size()>0) {
			List<Document> filtersColumnDocs = JsonUtil.jsonArray2docs(filtersTableColumns);
			List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
			for(Document dataDoc:dataDocs) {
				//此处先循环进行过滤条件判断
				boolean filtersSuccessFlag = true;
				// An empty filter list lets every record through.
				if(filtersColumnDocs.size()>0) {
					filtersSuccessFlag = false;
					// Collects the distinct results seen; e.g. results "1" then "0" give
					// {"1","0"}, which fails under AND but passes under OR.
					HashSet<String> resultFlag = new HashSet<>();
					for(Document colDoc:filtersColumnDocs) {
						String colId = colDoc.getString("colId");
						String symbol = colDoc.getString("symbol");
						String colValue = colDoc.getString("colValue");
						String colParams = colDoc.getString("colParams");
						//执行运算符规则的判断，只考虑返回的1或者0
						String computeResult = ComputeUtil.computeSymbol(engine,modelNodeDoc,dataDoc, symbol, colId, colValue,
								colParams);
						resultFlag.add(computeResult);
						//此处如果不是and，只要有一个执行成功即可
						if(computeResult.equals("1")&&(!andFlag)) {
							break;
						}
					}
					//and表示需要全部成功
					if(andFlag&&(!resultFlag.contains("0"))) {
						filtersSuccessFlag = true;
					}
					//非and表示只要有一个成功即可
					if((!andFlag)&&resultFlag.contains("1")) {
						filtersSuccessFlag = true;
					}
					//当过滤器条件不成立时，直接跳过不执行这条记录
					if(!filtersSuccessFlag) continue;
				}
				//当过滤条件通过时，按照字段信息进行逐行处理
				for(Document colDoc:tableColumnDocs) {
					String colId = colDoc.getString("colId");
					String ruleId = colDoc.getString("ruleId");
					String ruleParams = DocumentUtil.getString(colDoc, "ruleParams");
					// Columns without a ruleId are left unchanged.
					if(StringUtils.isNotBlank(ruleId)) {
						ETLProcessNodeCommonUtil.runRule(engine,modelNodeDoc, ruleId, dataDoc, colId,ruleParams);
					}
				}
			}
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
