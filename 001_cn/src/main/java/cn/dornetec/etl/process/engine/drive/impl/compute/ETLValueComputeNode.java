/*
 * Computes derived column values for each data row passed through an ETL process node, then marks
 * the node finished and hands control to the engine's router. startNode reads the node's column
 * rules (a JSON array in "tableColumns") and applies them in order to every row from
 * engine.getData. Each rule names a target column, two operand columns A and B, an operator
 * expression, and optionally a result type and a decimal precision. Rows are changed in place, so
 * a later rule can read a column an earlier rule wrote for the same row. endNode saves the node
 * instance and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Registered as a singleton service bean under the id "etl.drive.valueComputeNode", so one
 * instance serves every run and holds no per-run state.
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.valueComputeNode", beanName = "数据计算节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLValueComputeNode extends AbsETLBaseNodeDrive {


	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,
			int assertFlag, boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

		String nodeId = modelNodeDoc.getString("pNodeId");
		String tableColumns = modelNodeDoc.getString("tableColumns");

		// Looks up this node's runtime record for the current transaction; a fresh entry stands in
		// when none exists yet.
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);

		// 设置本节点运行实例信息
		if(insNode==null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}


		List<Document> dataDocs = engine.getData(indoc);

		// 如果存在表字段映射信息，那么按顺序来处理字段映射
		if (StringUtils.isNotBlank(tableColumns) && dataDocs.size() > 0) {
			List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
			// Rows are the outer loop and rules the inner loop, so all rules finish on one row
			// before the next row starts.
			for (Document dataDoc : dataDocs) {
				for (Document colDoc : tableColumnDocs) {
					String colId = colDoc.getString("colId");
					String expression = colDoc.getString("expression");
					String colId_a = colDoc.getString("colId_a");
					String colId_b = colDoc.getString("colId_b");
					String valueType = colDoc.getString("valueType");
					// A missing type means "string". For A+B, "string" gives a decimal result
					// stored as text; for the other arithmetic operators, it behaves like "int".
					if (StringUtils.isBlank(valueType)) {
						valueType = "string";
					}
					String precision = colDoc.getString("precision");
					// The expression must be non-null, since equals is called on it. Exact
					// operator strings are tested before the "A+...+B" pattern, because "A+B" also
					// starts with "A+" and ends with "+B".
					if (expression.equals("A+B")) {
						if (valueType.equalsIgnoreCase("string")) {
							double a = DocumentUtil.getDouble(dataDoc, colId_a);
							double b = DocumentUtil.getDouble(dataDoc, colId_b);
							double newvalue = a + b;
							if (StringUtils.isNotBlank(precision)) {
								// BigDecimal.valueOf goes through the double's decimal string, and
								// rounding mode 4 is half-up. For example, 1.2 + 1.145 gives
								// 2.345, which rounds to 2.35 at precision "2" and is stored as
								// "2.35".
								BigDecimal bg = BigDecimal.valueOf(newvalue);
								double f1 = bg.setScale(Integer.parseInt(precision), 4).doubleValue();
								dataDoc.put(colId, String.valueOf(f1));
							} else {
								dataDoc.put(colId, String.valueOf(newvalue));
							}

						} else if (valueType.equalsIgnoreCase("int")) {
							int newvalue = DocumentUtil.getInteger(dataDoc, colId_a)
									+ DocumentUtil.getInteger(dataDoc, colId_b);
							dataDoc.put(colId, newvalue);
						} else if (valueType.equalsIgnoreCase("long")) {
							long newvalue = DocumentUtil.getLong(dataDoc, colId_a)
									+ DocumentUtil.getLong(dataDoc, colId_b);
							dataDoc.put(colId, newvalue);
						} else if (valueType.equalsIgnoreCase("double")) {
							double a = DocumentUtil.getDouble(dataDoc, colId_a);
							double b = DocumentUtil.getDouble(dataDoc, colId_b);
							double newvalue = a + b;
							if (StringUtils.isNotBlank(precision)) {
								BigDecimal bg = BigDecimal.valueOf(newvalue);
								double f1 = bg.setScale(Integer.parseInt(precision), 4).doubleValue();
								dataDoc.put(colId, f1);
							} else {
								dataDoc.put(colId, newvalue);
							}

						}
					} else if (expression.equals("A LINK B")) {
						String newvalue = DocumentUtil.getString(dataDoc, colId_a)
								+ DocumentUtil.getString(dataDoc, colId_b);
						dataDoc.put(colId, newvalue);
					}

					else if (expression.equals("A*B")) {
						// Integer arithmetic can overflow silently. For example, 50000 * 50000
						// wraps past Integer.MAX_VALUE; the "long" type avoids this.
						if (valueType.equalsIgnoreCase("int") || valueType.equalsIgnoreCase("string")) {
							int newvalue = DocumentUtil.getInteger(dataDoc, colId_a)
									* DocumentUtil.getInteger(dataDoc, colId_b);
							dataDoc.put(colId, newvalue);
						} else if (valueType.equalsIgnoreCase("long")) {
							long newvalue = DocumentUtil.getLong(dataDoc, colId_a)
									* DocumentUtil.getLong(dataDoc, colId_b);
							dataDoc.put(colId, newvalue);
						} else if (valueType.equalsIgnoreCase("double")) {
							double a = DocumentUtil.getDouble(dataDoc, colId_a);
							double b = DocumentUtil.getDouble(dataDoc, colId_b);
							double newvalue = a * b;
							if (StringUtils.isNotBlank(precision)) {
								BigDecimal bg = new BigDecimal(newvalue);
								double f1 = bg.setScale(Integer.parseInt(precision), 4).doubleValue();
								dataDoc.put(colId, f1);
							} else {
								dataDoc.put(colId, newvalue);
							}
						}

					} else if (expression.equals("A/B")) {
						// A zero divisor yields the numerator in every type branch below, instead
						// of raising an error.
						if (DocumentUtil.getInteger(dataDoc, colId_b) == 0) {
							dataDoc.put(colId, dataDoc.get(colId_a)); // 如果分母为0的话，那么就返回分子
						}
						if (valueType.equalsIgnoreCase("int") || valueType.equalsIgnoreCase("string")) {
							// Even for "int" and "string", the quotient is a double. For example,
							// 7 / 2 is stored as 3.5, or rounded half-up when a precision is
							// given.
							double newvalue = 0;
							if (DocumentUtil.getInteger(dataDoc, colId_b) == 0) {
								newvalue = DocumentUtil.getInteger(dataDoc, colId_a);
							} else {
								newvalue = (double) DocumentUtil.getInteger(dataDoc, colId_a)
										/ DocumentUtil.getInteger(dataDoc, colId_b);
							}
							if (StringUtils.isNotBlank(precision)) {
								BigDecimal bg = new BigDecimal(newvalue);
								double f1 = bg.setScale(Integer.parseInt(precision), 4).doubleValue();
								dataDoc.put(colId, f1);
							} else {
								dataDoc.put(colId, newvalue);
							}

						} else if (valueType.equalsIgnoreCase("long")) {
							// Long division truncates. For example, 7 / 2 gives 3, which becomes
							// 3.0 as a double when a precision is set.
							long newvalue = DocumentUtil.getLong(dataDoc, colId_b) == 0 ? DocumentUtil.getLong(dataDoc, colId_a)
									: DocumentUtil.getLong(dataDoc, colId_a) / DocumentUtil.getLong(dataDoc, colId_b);
							if (StringUtils.isNotBlank(precision)) {
								BigDecimal bg = new BigDecimal(newvalue);
								double f1 = bg.setScale(Integer.parseInt(precision), 4).doubleValue();
								dataDoc.put(colId, f1);
							} else {
								dataDoc.put(colId, newvalue);
							}
						} else if (valueType.equalsIgnoreCase("double")) {
							double a = DocumentUtil.getDouble(dataDoc, colId_a);
							double b = DocumentUtil.getDouble(dataDoc, colId_b);

							double newvalue = b == 0 ? a : a / b;
							if (StringUtils.isNotBlank(precision)) {
								BigDecimal bg = new BigDecimal(newvalue);
								double f1 = bg.setScale(Integer.parseInt(precision), 4).doubleValue();
								dataDoc.put(colId, f1);
							} else {
								dataDoc.put(colId, newvalue);
							}
						}
					} else if (expression.equals("A-B")) {
						if (valueType.equalsIgnoreCase("int") || valueType.equalsIgnoreCase("string")) {
							int newvalue = DocumentUtil.getInteger(dataDoc, colId_a)
									- DocumentUtil.getInteger(dataDoc, colId_b);
							dataDoc.put(colId, newvalue);
						} else if (valueType.equalsIgnoreCase("long")) {
							long newvalue = DocumentUtil.getLong(dataDoc, colId_a)
									- DocumentUtil.getLong(dataDoc, colId_b);
							dataDoc.put(colId, newvalue);
						} else if (valueType.equalsIgnoreCase("double")) {
							double a = DocumentUtil.getDouble(dataDoc, colId_a);
							double b = DocumentUtil.getDouble(dataDoc, colId_b);
							double newvalue = a - b;
							if (StringUtils.isNotBlank(precision)) {
								BigDecimal bg = new BigDecimal(newvalue);
								double f1 = bg.setScale(Integer.parseInt(precision), 4).doubleValue();
								dataDoc.put(colId, f1);
							} else {
								dataDoc.put(colId, newvalue);
							}
						} 
					}

					else if (expression.startsWith("A+") && expression.endsWith("+B")) {
						String symol = StringUtils.substringBetween(expression, "+", "+");
						String newvalue = DocumentUtil.getString(dataDoc, colId_a) + symol
								+ DocumentUtil.getString(dataDoc, colId_b);
						dataDoc.put(colId, newvalue);
					} else if(expression.equals("=A")) {
						dataDoc.put(colId, dataDoc.get(colId_a));
					} else if(expression.equals("=B")) {
						dataDoc.put(colId, dataDoc.get(colId_b));
					} else {
						// 动态执行表达式
						expression = StringUtils.replaceEach(expression, new String[] { "A", "B" },
								new String[] { "doc.get(\"" + colId_a + "\")", "doc.get(\"" + colId_b + "\")" });
						String code = "function run(doc) { return " + expression + ";}";
						// The id is derived from the generated source text, so identical rule text
						// over identical columns produces the same id.
						String engineId = String.valueOf(code.hashCode());
						Object resultValue = DynamicCodeUtil.invoke(engineId, code, "run", new Object[] { dataDoc });
						// Only Double results are converted to the configured type; any other
						// result type is stored exactly as returned.
						if(resultValue instanceof Double) {
							if (valueType.equalsIgnoreCase("int") || valueType.equalsIgnoreCase("string")) {
								// intValue truncates toward zero. For example, 3.7 is stored as 3.
								int newvalue = ((Double) resultValue).intValue();
								dataDoc.put(colId, newvalue);
							} else if (valueType.equalsIgnoreCase("long")) {
								long newvalue = ((Double) resultValue).longValue();
								dataDoc.put(colId, newvalue);
							} else if (valueType.equalsIgnoreCase("double")) {
								BigDecimal bg = new BigDecimal(((Double)resultValue).doubleValue());
								// A blank precision means zero decimals. For example, 3.5 rounds
								// half-up to 4.0.
								double f1 = bg.setScale(Integer.parseInt(StringUtils.isBlank(precision)?"0":precision), 4).doubleValue();
								dataDoc.put(colId, f1);
							}
						} else {
							dataDoc.put(colId, resultValue);
						}
					}
				}
			}
		}

		// 完成本节点，
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

		// startNode always asks endNode to route to the next node.
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
			Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);

		// The instance is persisted before routing, so the next node runs after this node's record
		// is saved.
		saveInsNodes(engine, insNode);
		// 断判是否需要流转到下一个节点
		if (gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}
		// "1" is returned only when routing is not requested; otherwise the router's result is
		// passed back.
		return "1";
	}

}
