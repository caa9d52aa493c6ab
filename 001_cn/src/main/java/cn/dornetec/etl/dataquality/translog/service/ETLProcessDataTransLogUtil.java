/*
 * Writes per-record execution log entries for ETL process nodes into a MongoDB log database, with
 * one collection per application id. The public success and failed overloads check the node's log
 * strategy, wrap a single record in a list where needed, and pass it to save. save stamps every
 * record with P_TAG_ fields and batch-inserts them. The delete methods reach the same collection
 * by looking up the process's application id, then remove entries by transaction id or by log id.
 */
package cn.dornetec.etl.dataquality.translog.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 流程日志记录信息，发送到Mongo等数据库中，记录流程中每条记录的执行结果，是流程执行成功或者失败
 */

public class ETLProcessDataTransLogUtil {

	/**
	 * Logs one successful record only when the node's strategy is "2"; under "1" or any other
	 * value nothing is written, and a null strategy throws NullPointerException.
	 */
	public static void success(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode,
			Document indoc,Document dataDoc,String action) throws Exception {
		String LogStrategy = insNode.getLogStrategy();//日志记录策略，是记录错误还是全部都记录
		if (LogStrategy.equals("2")){
            List<Document> docs = new ArrayList<Document>();
            docs.add(dataDoc);
		    save(false,action,engine, insNode,indoc,docs,"");
        }
	}

    /**
     * Uses the same "2"-only rule as the single-record overload; the caller's documents are the
     * ones save modifies and inserts, so they come back carrying the P_TAG_ fields and a new id.
     */
    public static void success(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode,
                               Document indoc,List<Document> dataDocs,String action) throws Exception {
        String LogStrategy = insNode.getLogStrategy();//日志记录策略，是记录错误还是全部都记录
        if (LogStrategy.equals("2")){
            save(false,action,engine, insNode,indoc,dataDocs,"");
        }
    }

    /**
     * Failures are logged under strategy "1" or "2", so "1" records only failures while "2"
     * records everything.
     */
    public static void failed(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode,
			Document indoc,List<Document> dataDocs,String action,String errorMsg) throws Exception {
		String LogStrategy = insNode.getLogStrategy();//日志记录策略，是记录错误还是全部都记录
		if (LogStrategy.equals("2")||LogStrategy.equals("1"))
		    save(true,action,engine, insNode,indoc, dataDocs,errorMsg);
	}

	public static void failed(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode,
							  Document indoc,Document dataDoc,String action,String errorMsg) throws Exception {
		String LogStrategy = insNode.getLogStrategy();//日志记录策略，是记录错误还是全部都记录
		if (LogStrategy.equals("2")||LogStrategy.equals("1")){
			// Wraps the single record so save has only one list-based path to handle.
			List<Document> docs = new ArrayList<Document>();
			docs.add(dataDoc);
			save(true,action,engine, insNode,indoc,docs,errorMsg);
		}
	}

	/**
	 * Edits each passed document in place and inserts the whole list in one batch into the
	 * collection named by the engine's application id. isFailedData becomes P_TAG_STATUS (1 for
	 * failed, 0 for success), and failedMsg is the empty string for successes.
	 */
	private static void save(boolean isFailedData,String action,IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry insNodeEntry, Document indoc, List<Document> docs,String failedMsg)
			throws Exception {
		String applicationId = engine.getProcessNodeConfig().getApplicationId();
		for(Document doc:docs) {
            String id = DocumentUtil.getDocumentId(doc);
            // Copies the record's own id to P_TAG_SID only when it is non-empty and not 24
            // characters long. For example, "A1001" (5 characters) is kept, while a missing, empty
            // or 24-character id leaves P_TAG_SID unset.
            if (id!=null && (id.length()>0 && id.length()!=24)){
                doc.put("P_TAG_SID",id);
            }
            // This overwrites the record's original id, which is why the original is copied to
            // P_TAG_SID first.
            doc.put("id", DocumentUtil.getNewDocumentId());//每条记录就是一个日志
            doc.put("P_TAG_APPLICATIONID", applicationId);//ApplicationId标签ID，用于查询时确定数据流程是属于哪个应用，之后关联到其他系统中
            doc.put("P_TAG_PROCESSID", engine.getProcessId());//流程ProcessId标签，每个流程都有一个唯一ProcessId
            doc.put("P_TAG_TIME", DateTimeUtil.getNow());//本次日志产生的时间
            doc.put("P_TAG_TRANSACTIONID", engine.getTransactionId());//本次流程执行的事务ID
            doc.put("P_TAG_NODEID", insNodeEntry.getpNodeId());//流程节点ID
            doc.put("P_TAG_NODENAME", insNodeEntry.getpNodeName());//流程节点name
            doc.put("P_TAG_ACTIONID", action);//操作类型save、delete、update
            doc.put("P_TAG_FAILEDMSG", failedMsg);//失败的日志，会在日志中记载失败原因
            doc.put("P_TAG_STATUS", isFailedData ? 1 : 0);//日志状态，标记是成功还是失败
            // The data source and table tags come from indoc, so every record in one call gets the
            // same values; a key missing from indoc stores null.
            doc.put("P_TAG_DATASOURCEID", indoc.get(ETLConstantUtil.SOURCE_DATASOURCEID));//如果是后端数据源，标记数据源Id标签
            doc.put("P_TAG_TABLENAME", indoc.get(ETLConstantUtil.SOURCE_TABLENAME));//如果是后端数据源，标记数据表标签
        }
		// Runs once, after all records are stamped, so a partial stamping failure inserts nothing.
		MongoUtil.batchInsert(ETLProcessDataTransLogUtil.getCollectionByApplicationId(applicationId), docs);
	}

	public static String getLogDbName() throws Exception {
		return MongoDataSource.MOGODB_CORE_ETLTRANSDBNAME;
	}

	/**
	 * 用applicationId取出保存的集合
	 * @param applicationId
	 * @return
	 * @throws Exception
	 */
	public static MongoCollection<Document> getCollectionByApplicationId(String applicationId) throws Exception {
		// The collection name is the application id itself, inside the fixed log database.
		return MongoUtil.getCollection(getLogDbName(), applicationId);
	}

	/**
	 * 用processId取出保存的集合
	 * @param processId
	 * @return
	 * @throws Exception
	 */
	public static MongoCollection<Document> getCollectionByProcessId(String processId) throws Exception {
		// Resolves the process's application id so lookups hit the collection that save writes for
		// that application. That collection holds entries of every process in the application,
		// which is why the deletes below filter further.
		P_ETLProcessModelConfig processModelConfig = ETLProcessNodeService.getProcessNodeDoc(processId);
		String tableName = processModelConfig.getApplicationId();
		return MongoUtil.getCollection(getLogDbName(), tableName);
	}

	/**
	 * 删除某次流程执行的日志
	 * @param processId 流程id
	 * @param transactionId 流程这次跑的唯一id
	 * @return 删除数量
	 * @throws Exception
	 */
	public static int deleteByTransactionId(String processId, String transactionId) throws Exception {
		// Filters only on the transaction id; processId serves only to pick the collection.
		Bson filters = Filters.eq("P_TAG_TRANSACTIONID", transactionId);
		return MongoUtil.deleteByFilters(getCollectionByProcessId(processId), filters);
	}

	/**
	 * 根据日志id删除流程执行日志
	 * @param processId 流程id
	 * @param ids 日志id（多个id的话用逗号分隔）
	 * @return 删除数量
	 * @throws Exception
	 */
	public static int deleteById(String processId, String ids) throws Exception {
		// The comma-separated id string is passed unchanged to MongoUtil, which does the splitting
		// and matching.
		return MongoUtil.deleteById(getCollectionByProcessId(processId), ids);
	}
}
