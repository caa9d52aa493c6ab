/*
 * Rewrites column values in each data row by conditional mapping rules, then optionally runs
 * node-level script code, and finally routes to the next node. Each rule tests one column with an
 * operator and a comparison value through computeSymbol. When the test passes, the rule's target
 * value, after parameter substitution from the row and process variables, is written to the rule's
 * new column or back to the tested column. Rules run in order on each row and change it in place,
 * so later rules see earlier writes. When several matching rules write the same column, the last
 * one wins.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.valueMappingNode", beanName = "数值映射节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLValueMappingNode extends AbsETLBaseNodeDrive {


	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,
			int assertFlag, boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

		String nodeId = modelNodeDoc.getString("pNodeId");
		String tableColumns = modelNodeDoc.getString("tableColumns");
		String mapCode = DocumentUtil.getString(modelNodeDoc, "mapCode");
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);

		// 设置本节点运行实例信息
		if(insNode==null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}
		
		// Process variables are gathered once and shared by every row, as fallbacks for
		// substitution.
		Document varDoc = getParamsVariantDoc(engine,indoc,false); //得到所有参数变量

		List<Document> dataDocs = engine.getData(indoc);
		// 如果存在表字段映射信息，那么按顺序来处理字段映射
		if (StringUtils.isNotBlank(tableColumns) && dataDocs.size() > 0) {
			List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
			for (Document dataDoc : dataDocs) {
				for (Document colDoc : tableColumnDocs) {
					String colId = colDoc.getString("colId");
					String newColId = DocumentUtil.getString(colDoc, "newColId");
					String symbol = colDoc.getString("symbol"); // =,!=,>=,<=,isnull
					String colValue = colDoc.getString("colValue");
					
					// Rules without a column or an operator are skipped silently.
					if(StringUtils.isNotBlank(colId) && StringUtils.isNotBlank(symbol)) {
						// Works on a copy because "matches part" rewrites targetValue. Changing
						// the shared rule would leak one row's result into the next row.
						Document ruleDoc = new Document(colDoc);
						int computeResult = computeSymbol(dataDoc,symbol,colId,colValue,ruleDoc); //符号计算，1表示成功
						String targetValue = ruleDoc.getString("targetValue");
						if(computeResult==1) {
							Document valueDoc = new Document(dataDoc);
							// Row fields take precedence; a variable is added only when the row
							// lacks that key.
							for(String key:varDoc.keySet()) {
								if(!dataDoc.containsKey(key)) {
									valueDoc.put(key, varDoc.get(key));
								}
							}
							 targetValue = ETLSystemVarintUtil.replaceStringParams(targetValue, valueDoc, false);
							 // The quoted text 'null' becomes the literal string "null", while a
							 // bare null becomes a real null value in the row.
							 if(targetValue.equals("'null'")) {
								 targetValue = "null";
							 } else if(targetValue.equals("null")) {
								 targetValue = null;
							 }
							 
							if(StringUtils.isNotBlank(newColId)) {
								dataDoc.put(newColId, targetValue);
							} else {
								dataDoc.put(colId, targetValue);
							}
						}
					}
				}
			}
		}
		
		// 如果存在可执行表达式的话
		if(StringUtils.isNotBlank(mapCode.trim())) {
			String engineId =engine.getProcessId()+"_"+nodeId;
			DynamicCodeUtil.invoke(engineId, mapCode, "converter", new Object[] {engine,modelNodeDoc,nodeId,indoc});
		}

		// 完成本节点，
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	/**
	 * 进行符号计算，目前支持的有 = ,!= , > ,<, >=, <=, isnull,
	 * @param dataDoc
	 * @param symbol
	 * @param colId
	 * @param colValue
	 * @param colDoc
	 * @return 1表示成功
	 */
	private int computeSymbol(Document dataDoc, String symbol, String colId, String colValue,Document colDoc) {
		// The column lookup ignores case here, but the "is null" and "not is null" tests read the
		// exact key.
		String dataValue = DocumentUtil.getStringByKeysIgnoreCase(dataDoc, colId);
		int resultFlag = 0; //计算结果标记
		// "*" matches every row, which makes the rule an unconditional assignment.
		if(symbol.equals("*")) { //表示所有
			resultFlag = 1;
		} else if(symbol.equals("=")) {
			if(dataValue.equalsIgnoreCase(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals("!=")) {
			if(!dataValue.equalsIgnoreCase(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals(">")) {
			// The ordering operators parse both sides as doubles, so a non-numeric value throws
			// NumberFormatException out of startNode.
			if(Double.parseDouble(dataValue)>Double.parseDouble(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals("<")) {
			if(Double.parseDouble(dataValue)<Double.parseDouble(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals(">=")) {
			if(Double.parseDouble(dataValue)>=Double.parseDouble(colValue)) {
				resultFlag = 1;
			}
			
		} else if(symbol.equals("<=")) {
			if(Double.parseDouble(dataValue)<=Double.parseDouble(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals("is null")) {
			if(dataDoc.get(colId)==null) {
				resultFlag = 1;
			}
		} else if(symbol.equals("not is null")) {
			if(dataDoc.get(colId)!=null) {
				resultFlag = 1;
			}
		} else if(symbol.equals("startsWith")) {
			if(dataValue.startsWith(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals("endWith")) {
			if(dataValue.endsWith(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals("in")) {
			// Both sides are split on commas, and the test depends on whether
			// CommonUtil.hasCommonMembers reports shared entries between the two lists.
			List<String> colValueArray = CommonUtil.splitAsList(colValue, ",");
			List<String> dataValueVrray = CommonUtil.splitAsList(dataValue, ",");
			if(CommonUtil.hasCommonMembers(colValueArray, dataValueVrray)) {
				resultFlag = 1;
			}
		} else if(symbol.equals("not in")) {
			List<String> colValueArray = CommonUtil.splitAsList(colValue, ",");
			List<String> dataValueVrray = CommonUtil.splitAsList(dataValue, ",");
			if(!CommonUtil.hasCommonMembers(colValueArray, dataValueVrray)) {
				resultFlag = 1;
			}	
		} else if(symbol.equals("contains")) {
			if(dataValue.indexOf(colValue)!=-1) {
				resultFlag = 1;
			}	
		} else if(symbol.equals("not contains")) {
			if(dataValue.indexOf(colValue)==-1) {
				resultFlag = 1;
			}	
		} else if(symbol.equals("lenght gt")) {
			// The "lenght" operators compare the character count of the value with colValue parsed
			// as an int.
			if(dataValue.length()>Integer.parseInt(colValue)) {
				resultFlag = 1;
			}	
		} else if(symbol.equals("lenght lt")) {
			if(dataValue.length()<Integer.parseInt(colValue)) {
				resultFlag = 1;
			}	
		} else if(symbol.equals("lenght eq")) {
			if(dataValue.length()==Integer.parseInt(colValue)) {
				resultFlag = 1;
			}	
		} else if(symbol.equals("matches all")) {
			// String.matches requires the whole value to match the regular expression.
			if(dataValue.matches(colValue)) {
				resultFlag = 1;
			}
		} else if(symbol.equals("matches part")) {
			if(dataValue.matches(colValue)) {
				String targetValue = colDoc.getString("targetValue");
				// Because the whole value already matched, replaceAll rewrites all of it, and
				// group references work. For example, "ab12" with ([a-z]+)(\d+) and target "$2"
				// gives "12".
				String newValue = dataValue.replaceAll(colValue, targetValue);
				colDoc.put("targetValue",newValue);
				resultFlag = 1;
			}
		} 
		// An unrecognised operator leaves the flag at 0, so the rule does nothing.
		return resultFlag;
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
			Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);

		// Saves the node instance before routing. Without routing, "1" is returned instead of the
		// router's result.
		saveInsNodes(engine, insNode);
		// 断判是否需要流转到下一个节点
		if (gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}
		return "1";
	}

}
