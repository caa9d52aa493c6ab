/*
 * Tags the rows passing through this ETL node as insert, update or delete, fills configured
 * columns with values after variable substitution, and can attach data-source tags taken from
 * another node's configuration. startNode does the work in that order and then calls endNode,
 * which saves the node instance and routes to the next node. Substitution uses a merged view of
 * the input document and the engine's global variables.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Code Describe:数据打标运算
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataTagNode", beanName = "数据标注节点", beanType = "Service", autowired=true, singleton = true, hotMode = true)
public class ETLDataTagNode extends AbsETLBaseNodeDrive {
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String tableColumns = modelNodeDoc.getString("tableColumns");
		String tagType = modelNodeDoc.getString("tagType");

		// An existing instance for this transaction and node is reused; otherwise a new one is
		// created.
		ETLProcessNodeInstanceEntry	insNode =  engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if (insNode == null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}

		List<Document> dataDocs = engine.getData(indoc);

		// Tag types "1", "2" and "3" pick the insert, update or delete tagging helper; any other
		// value leaves the rows untagged.
		if (tagType.equals("1")) {
			ETLDataTagsUtil.setInsertDocTags(dataDocs);
		} else if (tagType.equals("2")) {
			ETLDataTagsUtil.setUpdateDocTags(dataDocs);
		} else if (tagType.equals("3")) {
			ETLDataTagsUtil.setDeleteDocTags(dataDocs);
		}

		// A copy of the input document is made, and the global variables are merged over it, so a
		// global variable replaces an input field with the same key when values are substituted.
		Document varDoc = new Document(indoc);
		varDoc.putAll(engine.getGlobalVariable());

		// 替换相应变量
		if (StringUtils.isNotBlank(tableColumns) && dataDocs.size() > 0) {
			// Column rules are parsed once and applied to every row. With no rows, or no
			// configured columns, nothing is written, not even variant columns.
			List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);

			for (Document dataDoc : dataDocs) {
				for (Document colDoc : tableColumnDocs) {
					String colId = colDoc.getString("colId");
					String colType = colDoc.getString("colType");
					String colValue = colDoc.getString("colValue");

					// The substitution runs for each rule even when the column id is blank, but a
					// blank id then discards the result.
					colValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, colValue, varDoc, true);

					if (StringUtils.isNotBlank(colId)) {
						// A "variant" column writes to the input document, not to a row, so with
						// several rows the same key is rewritten once per row. Every other column
						// type is written into the current row.
						if (colType.equals("variant")) {
							indoc.put(colId, colValue);
						} else {
							dataDoc.put(colId, colValue);
						}
					}
				}
			}
		}

		String dataSourceTagNodeId = modelNodeDoc.getString("sourceNodeIds");
		// When a source node is configured, its connection id and table name are read from the
		// process model and added as source tags on the input document.
		if (StringUtils.isNotBlank(dataSourceTagNodeId)) {
			Document sourceNodeDoc = ETLProcessNodeService.getNodeDoc(engine.getProcessId(), dataSourceTagNodeId);
			String dbConnId = sourceNodeDoc.getString("dbConnId");
			String tableName = sourceNodeDoc.getString("tableName");
			ETLDataTagsUtil.addDataSourceTags(dataSourceTagNodeId, dbConnId, tableName, indoc);
		}

		// The start status is set only after all tagging and substitution, just before ending the
		// node.
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
			ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		saveInsNodes(engine, insNode);
		if (gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}
		return "1";
	}

}
