/*
 * Cleans and transforms the rows passing through this ETL node by running configured rules on
 * their columns. Rows can first be filtered by a list of conditions combined with AND or OR.
 * startNode limits how many rows are processed, evaluates the filters row by row, runs each
 * column's rule in order on the rows that pass, then calls endNode. endNode saves the node
 * instance and routes onward.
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
 * Code Describe:数据转换运算
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataTransformNode", beanName = "数据清洗转换补全节点", beanType = "Service", autowired=true, singleton = true, hotMode = true)
public class ETLDataTransformNode extends AbsETLBaseNodeDrive {
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		int maxCount = DocumentUtil.getInteger(modelNodeDoc, "maxCount");
		String tableColumns = modelNodeDoc.getString("tableColumns");
		// Missing filters default to an empty JSON array, which means every row passes.
		String filtersTableColumns = DocumentUtil.getString(modelNodeDoc, "filtersTableColumns", "[]");
		// Any andFlag value other than "and" selects OR mode, and so does an explicit "or".
		boolean andFlag = DocumentUtil.getString(modelNodeDoc, "andFlag", "and").equals("and");

		ETLProcessNodeInstanceEntry	insNode =  engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if (insNode == null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}

		List<Document> dataDocs = engine.getData(indoc);
		if (maxCount > 0) {
			// A positive maxCount keeps only the first rows, as a view of the list: with 10 rows
			// and maxCount 3, only rows 0 to 2 are filtered and transformed. Zero or a negative
			// value processes all rows.
			dataDocs = dataDocs.subList(0, Math.min(maxCount, dataDocs.size()));
		}

		if (StringUtils.isNotBlank(tableColumns) && dataDocs.size() > 0) {
			List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
			List<Document> filtersColumnDocs = JsonUtil.jsonArray2docs(filtersTableColumns);

			for (Document dataDoc : dataDocs) {

				boolean filtersSuccessFlag = true;
				if (filtersColumnDocs.size() > 0) {

					filtersSuccessFlag = false;
					// Collects the distinct results of each condition so that the AND and OR tests
					// below only need membership checks.
					HashSet<String> resultFlag = new HashSet<String>();
					for (Document colDoc : filtersColumnDocs) {
						String colId = colDoc.getString("colId");
						String symbol = colDoc.getString("symbol");
						String colValue = colDoc.getString("colValue");
						String colParams = colDoc.getString("colParams");

						String computeResult = ComputeUtil.computeSymbol(engine, modelNodeDoc, dataDoc, symbol, colId, colValue, colParams);

						resultFlag.add(computeResult);

						// In OR mode the first passing condition is enough, so the remaining
						// conditions are not evaluated for this row.
						if (computeResult.equals("1") && !andFlag) {
							break;
						}
					}

					// AND passes when no condition returned "0": results {"1","1"} pass, while
					// {"1","0"} fail.
					if (andFlag && !resultFlag.contains("0")) {
						filtersSuccessFlag = true;
					}

					if (!andFlag && resultFlag.contains("1")) {
						filtersSuccessFlag = true;
					}

					// A row that fails the filters is skipped, but it stays in the data unchanged.
					if (!filtersSuccessFlag) {
						continue;
					}
				}


				// Rules run in the order the columns are configured, so a later rule sees the
				// changes an earlier rule made to the same row. Entries with a blank ruleId are
				// ignored.
				for (Document colDoc : tableColumnDocs) {
					String colId = DocumentUtil.getString(colDoc, "colId");
					String ruleId = DocumentUtil.getString(colDoc, "ruleId");
					String ruleParams = DocumentUtil.getString(colDoc, "ruleParams");

					if (StringUtils.isNotBlank(ruleId)) {
						ETLProcessNodeCommonUtil.runRule(engine, modelNodeDoc, ruleId, dataDoc, colId, ruleParams);
					}
				}
			}
		}

		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
			ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		// The instance is saved before the next router runs.
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		saveInsNodes(engine, insNode);
		if (gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}
		return "1";
	}

}
