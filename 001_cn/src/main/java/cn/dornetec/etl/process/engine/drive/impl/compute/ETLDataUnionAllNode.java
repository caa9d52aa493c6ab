/*
 * Appends rows that arrive from several upstream branches into one list, the way UNION ALL does,
 * holding them in a per-process and per-transaction cache until every listed upstream node has
 * finished. Each call to startNode adds its incoming rows to the cache. If listed nodes are still
 * pending, it saves the instance and returns "1" without routing. Once none are pending, it
 * replaces the input data with the merged list, clears the cache, keeps only the configured
 * columns and continues through endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Code Describe:纵向追加运算
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataUnionAllNode", beanName = "Union ALL运算节点", beanType = "Service", autowired=true, singleton = true, hotMode = true)
public class ETLDataUnionAllNode extends AbsETLBaseNodeDrive {
	@Override
	public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String mergeNodeList = modelNodeDoc.getString("mergeNodeList");

		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
		if (insNode == null) {
			insNode = new ETLProcessNodeInstanceEntry();
		}

		// Unlike the other compute nodes, the start status is set before any data is merged,
		// because the waiting path returns early.
		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

		//到达的文档
		List<Document> newIndocs = engine.getData(indoc);

		//已经存在的文档缓存
		List<Document> existJoinDocs = (List<Document>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(), engine.getTransactionId(), nodeId);

		//设置合并的引用对象
		if (existJoinDocs != null) {
			// The cached list is changed in place, so rows from every arrival are gathered in the
			// object that the cache already holds.
			existJoinDocs.addAll(newIndocs);
		} else {
			// The first arrival's own list becomes the cache entry, and later arrivals append to
			// it.
			existJoinDocs = newIndocs;
			ETLTransactionNodeDataCacheService.addNodeCacheData(engine.getProcessId(), engine.getTransactionId(), nodeId, existJoinDocs);
		}

		if (StringUtils.isNotBlank(mergeNodeList)) {

			Set<String> mergeNodeIdsSet = CommonUtil.splitAsSet(mergeNodeList);

			Set<String> allArrivedNodeIds = engine.getEndNodeIds();

			// Whatever is left after removing the finished nodes is still pending. For example,
			// with a mergeNodeList of {A,B,C} and A and C finished, B remains and this call waits.
			mergeNodeIdsSet.removeAll(allArrivedNodeIds);

			if (mergeNodeIdsSet.size() > 0) {
				ETLProcessDebugLogUtil.log(engine, "调试", "节点需要继续等待未到达Union节点的节点:" + mergeNodeIdsSet);

				saveInsNodes(engine, insNode);
				// Returns without formatting or routing, so the cached rows still keep all their
				// fields at this point.
				return "1";
			}

			ETLProcessDebugLogUtil.log(engine, "调试", "所有合并节点[" + mergeNodeList + "]已到达");

			// The previous data is cleared before the merged list is set, so the next node sees
			// only the merged rows, tagged with this node as their source.
			engine.clearData(indoc);//清除以前传入的文档
			ETLDataTagsUtil.addDataSourceTags(nodeId, indoc.getString(ETLConstantUtil.SOURCE_DATASOURCEID), indoc.getString(ETLConstantUtil.SOURCE_TABLENAME), indoc);
			indoc.put(ETLConstantUtil.DATAKEY, existJoinDocs);//设置合并后的文档

			// The cache is removed only here. With a blank mergeNodeList, each arrival is
			// forwarded at once and the cache entry keeps growing for the rest of the transaction.
			ETLTransactionNodeDataCacheService.removeNodeCacheData(engine.getProcessId(), engine.getTransactionId(), nodeId);
		}

		formatDataFields(existJoinDocs, modelNodeDoc);

		return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
	}

	/**
	 * Removes from each row every field not named in the configured columns, comparing names
	 * without regard to case. With columns "id" and "Name", the row {ID:1, name:"a", age:3} keeps
	 * ID and name and loses age. When no columns are configured, the rows are left untouched.
	 */
	private void formatDataFields(List<Document> dataDocs, Document modelNodeDoc) {
		String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns");
		if (StringUtils.isNotBlank(tableColumns)) {
			List<Document> colDocs = JsonUtil.jsonArray2docs(tableColumns);

			Iterator<String> iterator;
			HashSet<String> allFields = new HashSet<String>();
			for (Document colDocItem : colDocs) {
				allFields.add(colDocItem.getString("colId").toUpperCase());
			}

			for (Document dataDoc : dataDocs) {
				iterator = dataDoc.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (!allFields.contains(key.toUpperCase())) {
						// Removing through the iterator deletes the key from the row while the
						// loop walks it, so no separate copy of the keys is needed.
						iterator.remove();
					}
				}
			}
		}
	}

	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
			ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
		// The instance is saved before routing, just as the waiting path saves it before it
		// returns.
		saveInsNodes(engine, insNode);
		if (gotoNextNodeFlag) {
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
		}
		return "1";
	}

}
