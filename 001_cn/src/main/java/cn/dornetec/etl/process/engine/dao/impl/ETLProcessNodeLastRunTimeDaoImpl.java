/*
 * Keeps one MongoDB record per process and node that tracks the node's last start and end time,
 * last successful run times, current sequence number and the server that wrote it. Every update
 * overload follows the same pattern: fetch the record by processId and nodeId, either edit the
 * fetched document or build a new one, and write it back with the same filter. The overloads
 * differ in which fields they overwrite, and in what a new record starts with. Readers get an
 * empty entry instead of null when no record exists, and the delete methods remove one node's
 * record or all of a process's records.
 */
package cn.dornetec.etl.process.engine.dao.impl;

import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeLastRunTimeEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessNodeLastRunTimeDao", beanName = "流程节点实例最后运行时间记录Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ETLProcessNodeLastRunTimeDaoImpl extends MongoBaseDao<ETLProcessNodeLastRunTimeEntry> implements IETLProcessNodeLastRunTimeDao {

    /**
     * 根据节点ID和进程ID进行记录更新操作,针对流程更新节点当前的执行节点的处理信息
     *
     * @param processId
     * @param nodeId
     * @throws Exception
     */
    @Override
    public void update(String processId, String nodeId, String seq) throws Exception {
        // processId plus nodeId identify the record in every method here.
        Bson filters = Filters.and(Filters.eq("processId", processId)
                , Filters.eq("nodeId", nodeId));

        Document doc = MongoUtil.getDoc(getCollection(), filters);
        // An existing record keeps all its other fields, including serverId; only the sequence
        // number changes.
        if (doc != null) {
            // The fetched _id is dropped so the written document carries no _id and the stored
            // record keeps its key.
            doc.remove("_id");
            doc.put("currentNodeSeqNum", seq);

        } else {
            // A new record gets the current server's id and a generated value under "id", but no
            // run times yet.
            doc = new Document();
            doc.put("processId", processId);
            doc.put("nodeId", nodeId);
            doc.put("serverId", ServerContext.getCurrentServerId());
            doc.put("currentNodeSeqNum", seq);
            doc.put("id", DocumentUtil.getNewDocumentId());
        }

        MongoUtil.updateByFilters(getCollection(), filters, doc, true);
    }

    /**
     * 根据节点ID和进程ID进行记录更新操作
     *
     * @param processId
     * @param nodeId
     * @param startTime
     * @param endTime
     * @throws Exception
     */
    @Override
    public void update(String processId, String nodeId, String startTime, String endTime, int processResultCode, long processTotalFailedCount) throws Exception {
        // Passes an empty sequence, which leaves an existing sequence number untouched and gives a
        // new record "0".
        update(processId, nodeId, startTime, endTime, "", processResultCode, processTotalFailedCount);
    }

    /**
     * 根据节点ID和进程ID进行记录更新操作
     *
     * @param processId
     * @param nodeId
     * @param startTime
     * @param endTime
     * @param seq
     * @throws Exception
     */
    @Override
    public void update(String processId, String nodeId, String startTime, String endTime, String seq, int processResultCode, long processTotalFailedCount) throws Exception {
        Bson filters = Filters.and(Filters.eq("processId", processId)
                , Filters.eq("nodeId", nodeId));
        Document doc = MongoUtil.getDoc(getCollection(), filters);
        if (doc != null) {
            // Blank times never clear stored ones; only non-blank values overwrite.
            if (StringUtils.isNotBlank(startTime)) {
                doc.put("lastStartTime", startTime);
            }
            if (StringUtils.isNotBlank(endTime)) {
                doc.put("lastEndTime", endTime);
            }
            if (StringUtils.isNotBlank(seq)) {
                doc.put("currentNodeSeqNum", seq);
            }
            doc.remove("_id");
            // The current server is recorded on every update of an existing record.
            doc.put("serverId", ServerContext.getCurrentServerId());

        } else {
            doc = new Document();
            // A new record stores both times as given, even blank, and falls back to sequence "0"
            // when seq is blank.
            doc.put("lastStartTime", startTime);
            doc.put("lastEndTime", endTime);
            doc.put("processId", processId);
            doc.put("nodeId", nodeId);
            doc.put("serverId", ServerContext.getCurrentServerId());
            doc.put("currentNodeSeqNum", StringUtils.isNotBlank(seq) ? seq : "0");
            doc.put("id", DocumentUtil.getNewDocumentId());
        }
        // 执行成功且没有失败记录时，同时记录最后一次成功的时间
        if (processResultCode == 1 && processTotalFailedCount == 0) {
            doc.put("lastSuccessStartTime", startTime);
            doc.put("lastSuccessEndTime", endTime);
        }

        MongoUtil.updateByFilters(getCollection(), filters, doc, true);
    }

    /**
     * 根据进程ID和节点ID进行记录端获取
     *
     * @param processId
     * @param nodeId
     * @return
     * @throws Exception
     */
    @Override
    public ETLProcessNodeLastRunTimeEntry get(String processId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("processId", processId)
                , Filters.eq("nodeId", nodeId));

        Document doc = MongoUtil.getDoc(getCollection(), filters);
        // Returns an empty entry rather than null, so callers can read it without a null check.
        if (doc == null) {
            return new ETLProcessNodeLastRunTimeEntry();
        }
        return DocumentUtil.doc2Bean(doc, ETLProcessNodeLastRunTimeEntry.class);
    }

    /**
     * 删除上次运行最后时间
     *
     * @param processId
     * @param nodeId
     * @throws Exception
     */
    @Override
    public void delete(String processId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("processId", processId)
                , Filters.eq("nodeId", nodeId));
        MongoUtil.deleteByFilters(getCollection(), filters);
    }

    /**
     * 根据doc对象获取上次运行最后时间
     *
     * @param modelNodeDoc
     * @return
     * @throws Exception
     */
    @Override
    public ETLProcessNodeLastRunTimeEntry get(Document modelNodeDoc) throws Exception {
        // Node instance documents keep the node id under pNodeId, which maps onto nodeId in this
        // collection.
        String nodeId = modelNodeDoc.getString("pNodeId");
        String processId = modelNodeDoc.getString("processId");
        return get(processId, nodeId);
    }

    /**
     * 根据分页条件，列出上次运行最后时间数据
     *
     * @param filters
     * @return
     * @throws Exception
     */
    @Override
    public IBasePageBean<ETLProcessNodeLastRunTimeEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this, filters);
    }

    /**
     * 删除某个流程下的所有运行记录
     *
     * @param processId
     * @throws Exception
     */
    @Override
    public void delete(String processId) throws Exception {
        // Removes the records of every node under the process, unlike the two-argument delete.
        Bson filters = Filters.eq("processId", processId);
        MongoUtil.deleteByFilters(getCollection(), filters);
    }

    /**
     * 根据节点ID和进程ID进行记录更新操作
     *
     * @param processId
     * @param nodeId
     * @param startTime
     * @param endTime
     * @param lastSuccessStartTime
     * @param lastSuccessEndTime
     * @param seq
     * @throws Exception
     */
    @Override
    public void update(String processId, String nodeId, String startTime, String endTime, String lastSuccessStartTime, String lastSuccessEndTime, String seq, int processResultCode, long processTotalFailedCount) throws Exception {
        Bson filters = Filters.and(Filters.eq("processId", processId)
                , Filters.eq("nodeId", nodeId));
        Document doc = MongoUtil.getDoc(getCollection(), filters);
        // A new record starts with only its keys, sequence "0" and a generated id; the server id
        // is added further down.
        if (doc == null) {
            doc = new Document();
            doc.put("processId", processId);
            doc.put("nodeId", nodeId);
            doc.put("currentNodeSeqNum", "0");
            doc.put("id", DocumentUtil.getNewDocumentId());
        }

        // Every field below is written only when its argument is non-blank, so success times come
        // from the caller and not from a result code check.
        if (StringUtils.isNotBlank(startTime)) {
            doc.put("lastStartTime", startTime);
        }
        if (StringUtils.isNotBlank(endTime)) {
            doc.put("lastEndTime", endTime);
        }
        if (StringUtils.isNotBlank(lastSuccessStartTime)) {
            doc.put("lastSuccessStartTime", lastSuccessStartTime);
        }
        if (StringUtils.isNotBlank(lastSuccessEndTime)) {
            doc.put("lastSuccessEndTime", lastSuccessEndTime);
        }
        if (StringUtils.isNotBlank(seq)) {
            doc.put("currentNodeSeqNum", seq);
        }
        // Removing _id and setting serverId happen after both branches, so they apply to fetched
        // and new documents alike.
        doc.remove("_id");
        doc.put("serverId", ServerContext.getCurrentServerId());

        MongoUtil.updateByFilters(getCollection(), filters, doc, true);
    }
}
