/*
 * Compares two record totals, one from each of two upstream streams named A and B, once both
 * streams have reached this node in the same transaction. The first stream to arrive has its
 * records cached by process, transaction and node id through ETLTransactionNodeDataCacheService,
 * and the method returns "1" without routing anything. The second arrival reads that cache as the
 * other side, computes both totals and stores the boolean outcome and the A minus B difference. It
 * then clears the cache and hands indoc to endNode, which saves the instance node and routes
 * onward. Arrival is judged from the node ids that engine.getEndNodeIds() reports.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 数据总数量对比节点，此节点需要等待另一个数据流到达同一个节点，即需要先等到所有的数据流到达后，才进行数据总数比较
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataRecordTotalNode", beanName = "数据总数量对比节点", beanType="Service", 
autowired=true, singleton=true, hotMode=true)
public class ETLDataRecordTotalNode extends AbsETLBaseNodeDrive {

	/**
	 * Output key in indoc for the signed difference total_a minus total_b.
	 */
	private String differenceCountFieldId = "DifferenceCount";

	
	public ETLDataRecordTotalNode() {
		super();
	}
	
	@Override
	public String startNode(IETLBaseProcessEngine engine,
			Document modelNodeDoc,
			Document indoc, Document params, int assertFlag,boolean returnResultFlag) throws Exception {
		super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
		String nodeId = modelNodeDoc.getString("pNodeId");
		String equalType = modelNodeDoc.getString("equalType");
		String resultFieldId = modelNodeDoc.getString("resultFieldId");
		String fieldId_a = modelNodeDoc.getString("fieldId_a");
		String fieldId_b = modelNodeDoc.getString("fieldId_b");
		String sourceNodeId_a = modelNodeDoc.getString("sourceNodeId_a");
		String sourceNodeId_b = modelNodeDoc.getString("sourceNodeId_b");
		// Comma-joined pair that is later split into a set; both ids must appear among the arrived
		// end nodes before the comparison runs.
		String mergeNodeList = sourceNodeId_a+","+sourceNodeId_b;

		//获取当前来到本节点的流程是a流还是b流
		String currentNodeId = indoc.getString(ETLConstantUtil.SOURCE_NODEID);
		String currentTableName = "";
		// Any source other than sourceNodeId_a, compared ignoring case, is treated as stream B.
		if(sourceNodeId_a.equalsIgnoreCase(currentNodeId)) {
			currentTableName = "A";
		}else {
			currentTableName = "B";
		}
	
		// Reads the stored instance record for this node in the current transaction, so a second
		// arrival continues the record saved by the first; a new entry is used when none is
		// stored.
		ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
		if(insNode==null) insNode = new ETLProcessNodeInstanceEntry();

		setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

		List<Document> newIndocs = engine.getData(indoc);

		//判断是否有合并流程
		if(StringUtils.isNotBlank(mergeNodeList)) {
			//获取所有合并节点列表
			Set<String> mergeNodeIdsSet = CommonUtil.splitAsSet(mergeNodeList); 
			//获取本次之前所有已到达的节点
			Set<String> allArrivedNodeIds = engine.getEndNodeIds();
			//将之前已到达的节点列表从中剔除掉，如果还有剩余，则说明还有节点没有到达，就需要先等待着，
			//等到剩余为0时，说明已全部到达，可以进行后续的比较了
			mergeNodeIdsSet.removeAll(allArrivedNodeIds);
			// Any id left over means a stream is still outstanding, so the current records are
			// parked in the cache and "1" is returned without calling endNode, which means nothing
			// goes downstream yet.
			if(mergeNodeIdsSet.size()>0) {
				//要合并的节点尚未到齐，则先缓存起来，等待下一次同流程实例事务下进入时再进行
				ETLTransactionNodeDataCacheService.addNodeCacheData(engine.getProcessId(),
						engine.getTransactionId(), nodeId, newIndocs);
				ETLProcessDebugLogUtil.log(engine,"调试", "节点需要继续等待未到达本节点的数据流:"+mergeNodeIdsSet);
				//保存本节点的临时运行状态与说明等
				saveInsNodes(engine,insNode);
				//等待后续合并流程到达后，再进行计算，此时直接返回
				return "1";
			}else {
				ETLProcessDebugLogUtil.log(engine,"调试", "所有数据流节点["+mergeNodeList+"]已到达");
				//如果两个流程全部到达后将两个流程的数据进行比较
				boolean resultFlag = false;
				int start_a = 0;
				int start_b = 0;
				long total_a = 0;
				long total_b = 0;
				List<Document> docs_a;
				List<Document> docs_b;
				// The stream arriving now supplies its live records, and the other side comes from
				// the cache written by the earlier arrival.
				if(currentTableName.equalsIgnoreCase("A")) {
					docs_a = newIndocs;//此处是本次A流程最后达到本节点的所有数据实体
					docs_b = (List<Document>)ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(),
							engine.getTransactionId(), nodeId);//此处是B流程已到达本节点的所有数据实体
				}else {
					docs_b = newIndocs;//此处是本次B流程最后达到本节点的所有数据实体
					docs_a = (List<Document>)ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(),
							engine.getTransactionId(), nodeId);//此处是A流程已到达本节点的所有数据实体
				}
				
				// For A, "*" counts the records, "amount#2" reads field amount from the record at
				// index 2, and a plain "amount" reads it from the last record, e.g. index 4 when
				// there are five.
				if(fieldId_a.equals("*")) {
					total_a = docs_a.size();
				}else {
					//此时是取出某条数据中的某个字段的值，"#"后为数据下标，否则取最后一条
					if(fieldId_a.contains("#")) {
						start_a = Integer.parseInt(StringUtils.substringAfter(fieldId_a, "#"));
						fieldId_a = StringUtils.substringBefore(fieldId_a, "#");
					}else {
						start_a = docs_a.size()-1;
					}
					total_a = DocumentUtil.getLong(docs_a.get(start_a),fieldId_a);
				}
				
				// B follows the same rules, e.g. "*" with seven cached records gives total_b 7.
				if(fieldId_b.equals("*")) {
					total_b = docs_b.size();
				}else {
					//此时是取出某条数据中的某个字段的值，"#"后为数据下标，否则取最后一条
					if(fieldId_b.contains("#")) {
						start_b = Integer.parseInt(StringUtils.substringAfter(fieldId_b, "#"));
						fieldId_b = StringUtils.substringBefore(fieldId_b, "#");
					}else {
						start_b = docs_b.size()-1;
					}
					total_b = DocumentUtil.getLong(docs_b.get(start_b),fieldId_b);
				}
				
				// An equalType that matches none of these values leaves resultFlag false.
				if(equalType.equals("A=B")) {
					resultFlag = total_a==total_b;
				}else if(equalType.equals("A>B")) {
					resultFlag = total_a>total_b;
				}else if(equalType.equals("A>=B")) {
					resultFlag = total_a>=total_b;
				}else if(equalType.equals("A<B")) {
					resultFlag = total_a<total_b;
				}else if(equalType.equals("A<=B")) {
					resultFlag = total_a<=total_b;
				}
				//将比较结果设置到变体对象中
				engine.put(resultFieldId, resultFlag);
				// The outcome is written both to the engine variables and to indoc, which is what
				// endNode forwards; e.g. total_a 10 and total_b 7 under "A>B" give true and
				// DifferenceCount 3.
				indoc.put(resultFieldId,resultFlag);

				//indoc此处要将其数量差加进去
				indoc.put(differenceCountFieldId,total_a - total_b);
				
				// After this log line the cache entry is removed, so this node does not read it
				// again in the transaction.
				ETLProcessDebugLogUtil.log(engine,"调试", "节点"+nodeId+",A流总数("+total_a+"),运算符为:"+equalType+", B流总数("+total_b+"),对比结果:"+resultFlag);
				
				//将本节点缓存的数据清空
				ETLTransactionNodeDataCacheService.removeNodeCacheData(engine.getProcessId(),engine.getTransactionId(), nodeId);
			} 
			
		}
		//进入节点尾部以进行去往下一个节点
		return this.endNode(engine, modelNodeDoc, insNode, indoc, params,assertFlag, true);
	}

	/**
	 * Saves the instance node after the base handling. It returns the routing result when
	 * gotoNextNodeFlag is set and "1" otherwise; startNode always passes true.
	 */
	@Override
	public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
			ETLProcessNodeInstanceEntry insNode, Document indoc,
			Document params, int assertFlag,boolean gotoNextNodeFlag) throws Exception {
		super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);
		saveInsNodes(engine,insNode);

		if (gotoNextNodeFlag) {
			//直接去往下一个节点，无须再传递条件参数
			return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
		}else {
			return "1";
		}
	}
}
