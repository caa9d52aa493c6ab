/*
 * Stores and reads per-node history records of ETL process runs in MongoDB, resolving the database
 * name on each getDbName call. saveProcessInsNodeHistory copies a live node instance into a new
 * history entry and hands it to saveInsNodes, which always inserts and never updates.
 * listInsNodes, getCount and deleteInsNodes then select those records by transactionId, alone or
 * with pNodeId.
 */
package cn.dornetec.etl.process.engine.dao.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeHistoryDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeHistoryEntry;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Registered with autowired true, unlike the two execution DAOs above; singleton and hotMode match
 * them.
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessHistoryDao", beanName = "流程节点实例历史记录Dao类", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class ETLProcessHistoryDaoImpl extends MongoBaseDao<ETLProcessNodeHistoryEntry> implements IETLProcessNodeHistoryDao {
    @Override
    public String getDbName() throws Exception {
        String dbName = "";
        // With no current request the parameter is not read and dbName stays empty.
        if (AppContext.getRequest() != null) {
            dbName = RequestUtil.getString("logDbName");
        }
        // An empty or blank parameter falls through to the annotation, so only a real value
        // redirects the database.
        if (StringUtils.isNotBlank(dbName)) {
            return dbName;
        }
        DBName insDBName = getClazz().getAnnotation(DBName.class);
        if (insDBName != null) {
            dbName = MongoUtil.getDbName(insDBName.name());
            return dbName;
        }
        // With neither source available the call fails rather than picking a default database.
        throw new Exception(getClazz().getName() + "类中没有使用@DBName注解来进行数据库名指定!");
    }

    /**
     * Returns every history record of one transaction, across all its nodes.
     */
    @Override
    public List<ETLProcessNodeHistoryEntry> listInsNodes(String transactionId) throws Exception {
        Bson filters = Filters.eq("transactionId", transactionId);
        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeHistoryEntry.class);
    }

    /**
     * Removes the same set listInsNodes returns, matching on transactionId only.
     */
    @Override
    public int deleteInsNodes(String transactionId) throws Exception {
        Bson filters = Filters.eq("transactionId", transactionId);
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    @Override
    public Document saveInsNodes(ETLProcessNodeHistoryEntry processNodeHistory) throws Exception {
        // A caller-supplied id is kept; a blank one is replaced, and the new id is written back
        // onto the passed entry, so the caller sees it afterwards.
        String id = processNodeHistory.getId();
        if (StringUtils.isBlank(id)) {
            processNodeHistory.setId(DocumentUtil.getNewDocumentId());
        }
        Document doc = DocumentUtil.bean2Doc(processNodeHistory);
        //添加索引字段
        doc.put("expireAfterIndexTime", DateTimeUtil.getNowDate());
        // Inserts rather than replaces; the Document returned is the one inserted, timestamp
        // included.
        MongoUtil.insert(getCollection(), doc);
        return doc;
    }

    @Override
    public ETLProcessNodeHistoryEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, ETLProcessNodeHistoryEntry.class);
    }

    /**
     * Counts records for one node within one transaction; since each saveProcessInsNodeHistory
     * call inserts a new record, a node recorded three times in a transaction yields 3.
     */
    @Override
    public int getCount(String transactionId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeId", nodeId));
        return MongoUtil.getCount(getCollection(), filters);
    }

    /**
     * Writes a history record only when the engine's process node config has processTransaction
     * equal to 1; any other value returns without writing.
     */
    @Override
    public void saveProcessInsNodeHistory(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode) throws Exception {
        if (engine.getProcessNodeConfig().getProcessTransaction() == 1) {
            //这里向流程历史记录表中也插入一条记录
            ETLProcessNodeHistoryEntry processNodeHistoryEntry = new ETLProcessNodeHistoryEntry();
            processNodeHistoryEntry.setProcessId(insNode.getProcessId());
            processNodeHistoryEntry.setStartTime(insNode.getStartTime());
            // Run time is stored as text: a totalRunTime of 1500 becomes "1500".
            processNodeHistoryEntry.setTotalRunTime(String.valueOf(insNode.getTotalRunTime()));
            processNodeHistoryEntry.setTransactionId(insNode.getTransactionId());
            processNodeHistoryEntry.setpNodeId(insNode.getpNodeId());
            processNodeHistoryEntry.setpNodeName(insNode.getpNodeName());
            processNodeHistoryEntry.setpNodeType(insNode.getpNodeType());
            processNodeHistoryEntry.setTargetId(insNode.getTargetId());
            processNodeHistoryEntry.setSourceId(insNode.getSourceId());
            // Only the fields set above are carried over; anything else on insNode is not
            // recorded.
            saveInsNodes(processNodeHistoryEntry);
        }
    }
}
