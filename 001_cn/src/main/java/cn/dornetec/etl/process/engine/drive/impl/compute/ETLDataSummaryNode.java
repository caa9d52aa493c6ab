/*
 * Computes column aggregates (sum, average, max, min, count) over the rows handed to this ETL node
 * and stores the resulting single summary document in one of five places chosen by saveType.
 * startNode reads the node configuration, builds the summary column by column with the private
 * aggregate helpers, writes it out, then hands off to endNode. endNode persists the node instance
 * and routes onward. Sum and average are stored as formatted strings, while max, min and count are
 * stored as numbers.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Code Describe:数据汇总运算
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataSummaryNode", beanName = "数据汇总运算节点", beanType = "Service", autowired=true, singleton = true, hotMode = true)
public class ETLDataSummaryNode extends AbsETLBaseNodeDrive {
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
		// The base class runs first, before any configuration is read or any row is touched.
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String tableColumns = modelNodeDoc.getString("tableColumns");
		String saveType = modelNodeDoc.getString("saveType");
		int decimalNum = DocumentUtil.getInteger(modelNodeDoc, "decimalNum");

		// The instance record for this transaction and node is reused when one exists; otherwise a
		// fresh one is created so that the status and save calls below always have an object.
		ETLProcessNodeInstanceEntry insNode =  engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if (insNode == null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}

		List<Document> dataDocs = engine.getData(indoc);

		// Uses the default-locale formatter, so the decimal separator follows that locale. With
		// grouping off and decimalNum 1, a sum of 1.5 + 2.25 + 3 = 6.75 becomes "6.8" and an
		// average of 2.25 becomes "2.2", because the default rounding is half-even.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(decimalNum);

		Document totalDoc = new Document();
		List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
		for (Document tableDoc : tableColumnDocs) {
			String sumType = tableDoc.getString("sumType");
			String oldColId = tableDoc.getString("oldColId");
			String newColId = tableDoc.getString("colId");
			// A blank target column means the aggregate overwrites nothing new; it is stored under
			// the source column's own name.
			if (StringUtils.isBlank(newColId)) {
				newColId = oldColId;
			}

			if (sumType.equals("sum")) {
				double sum = getSumValue(dataDocs, oldColId);
				totalDoc.put(newColId, df.format(sum));
			} else if (sumType.equals("avg")) {
				double avg = getAvgValue(dataDocs, oldColId);
				totalDoc.put(newColId, df.format(avg));
			} else if (sumType.equals("max")) {
				double max = getMaxValue(dataDocs, oldColId);
				totalDoc.put(newColId, max);
			} else if (sumType.equals("min")) {
				double min = getMinValue(dataDocs, oldColId);
				totalDoc.put(newColId, min);
			} else if (sumType.equals("count")) {
				// Count is the number of rows, whether or not they carry the column.
				totalDoc.put(newColId, dataDocs.size());
			}
		}

		// Modes: 1 appends the summary as an extra row, 2 merges it into the node's input
		// document, 3 merges it into the engine's global variables, 4 replaces all rows with the
		// summary, and 5 copies the summary fields into every row. Any other value computes the
		// summary but stores it nowhere.
		if (saveType.equals("1")) {
			dataDocs.add(totalDoc);
		} else if (saveType.equals("2")) {
			indoc.putAll(totalDoc);
		} else if (saveType.equals("3")) {
			engine.getGlobalVariable().putAll(totalDoc);
		} else if (saveType.equals("4")) {
			dataDocs.clear();
			dataDocs.add(totalDoc);
		} else if (saveType.equals("5")) {
			for (Document dataDoc : dataDocs) {
				dataDoc.putAll(totalDoc);
			}
		}

		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	/**
	 * Returns 0 when there are no rows; otherwise the first row seeds the minimum and later rows
	 * can only lower it.
	 */
	private double getMinValue(List<Document> dataDocs, String fieldId) {
		double x = 0;
		boolean first = true;
		for (Document doc : dataDocs) {
			double v = DocumentUtil.getDouble(doc, fieldId);
			if (first) {
				x = v;
				first = false;
			} else if (v < x) {
				x = v;
			}
		}
		return x;
	}

	/**
	 * The first flag lets the first row win even when every value is negative, so values of -5 and
	 * -2 give -2 rather than the starting 0. With no rows, the result is 0.
	 */
	private double getMaxValue(List<Document> dataDocs, String fieldId) {
		double x = 0;
		boolean first = true;
		for (Document doc : dataDocs) {
			double v = DocumentUtil.getDouble(doc, fieldId);
			if (first || v > x) {
				x = v;
				first = false;
			}
		}
		return x;
	}

	/**
	 * With no rows this divides 0.0 by 0 and yields NaN, which the formatter then turns into the
	 * locale's NaN symbol.
	 */
	private double getAvgValue(List<Document> dataDocs, String fieldId) {
		double x = 0;
		int i = 0;
		for (Document doc : dataDocs) {
			x += DocumentUtil.getDouble(doc, fieldId);
			i++;
		}
		return x / i;
	}

	private double getSumValue(List<Document> dataDocs, String fieldId) {
		double x = 0;
		for (Document doc : dataDocs) {
			x += DocumentUtil.getDouble(doc, fieldId);
		}
		return x;
	}

	/**
	 * startNode always passes true, so in this class the path that returns "1" is only reached by
	 * other callers.
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
			ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		// The instance is saved after the base end logic and before routing, so its state is
		// stored before the next node runs.
		saveInsNodes(engine, insNode);
		if (gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}
		return "1";
	}

}
