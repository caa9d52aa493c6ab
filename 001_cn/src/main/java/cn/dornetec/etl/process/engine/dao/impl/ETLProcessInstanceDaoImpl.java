/*
 * Reads and writes the per-transaction node instance records of the ETL process engine in MongoDB;
 * each record belongs to one transaction and one node, and the process itself is stored as a node
 * whose pNodeId is "process". getDbName picks the database for every query: a request-level
 * logDbName wins, otherwise the @DBName annotation of the entity class. Lookups combine
 * transactionId with pNodeId, pNodeType, currentStatus or server and flag fields. The two save
 * paths differ: saveInsNodes matches by transactionId and pNodeId, saveInsNodeDoc by _id, and both
 * stamp expireAfterIndexTime with the current time before writing.
 */
package cn.dornetec.etl.process.engine.dao.impl;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessInstanceDao", beanName = "流程节点实例Dao实例类", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class ETLProcessInstanceDaoImpl extends MongoBaseDao<ETLProcessNodeInstanceEntry> implements IETLProcessInstanceDao {
    /**
     * 数据库名 适配动态处理, 如果是请求线程，比如获取运行结果接口则动态获取logDbName,如果是执行流程，则为对应的数据库中
     *
     * @return
     * @throws Exception
     */
    @Override
    public String getDbName() throws Exception {
        // Starts empty so that a missing request, or a request without logDbName, falls through to
        // the annotation lookup; e.g. a request with logDbName=x returns x, while a blank value
        // goes on to @DBName.
        String dbName = "";
        if (AppContext.getRequest() != null) {
            dbName = RequestUtil.getString("logDbName");
        }
        if (StringUtils.isNotBlank(dbName)) {
            return dbName;
        }
        // Without a usable request value the database name must come from @DBName on the entity
        // class, and its absence is a hard error rather than a default name.
        DBName insDBName = getClazz().getAnnotation(DBName.class);
        if (insDBName != null) {
            dbName = MongoUtil.getDbName(insDBName.name());
            return dbName;
        } else {
            throw new Exception(getClazz().getName() + "类中没有使用@DBName注解来进行数据库名指定!");
        }
    }

    /**
     * 根据事务ID和节点ID，获取实例级的节点对象
     *
     * @param transactionId
     * @param nodeId
     * @return
     * @throws Exception
     */
    @Override
    public ETLProcessNodeInstanceEntry getInsNode(String transactionId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeId", nodeId));
        return MongoUtil.getBean(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 列出实例级的对应节点类型的节点
     * <p>
     * 比如流程的节点，变换的节点，连接的节点等
     *
     * @param transactionId
     * @param nodeType      多个类型使用逗号分隔,如果nodeType为符号*或为空，则列出当前流程下的所有节点
     * @return
     * @throws Exception
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listInsNodes(String transactionId, String nodeType) throws Exception {
        Bson filters;
        // Blank or "*" means every node of the transaction, with no type condition at all.
        if (StringUtils.isBlank(nodeType) || nodeType.equals("*")) {
            filters = Filters.eq("transactionId", transactionId);
        } else {
            // Each comma-separated type becomes an equality test and the tests are ORed, e.g.
            // "a,b" gives transactionId AND (pNodeType=a OR pNodeType=b); the parts are not
            // trimmed, so "a, b" looks for " b".
            String[] nodeTypeArray = nodeType.split(",");
            List<Bson> filtersArray = new ArrayList<Bson>();
            for (String nType : nodeTypeArray) {
                filtersArray.add(Filters.eq("pNodeType", nType));
            }
            Bson orBsonArray = MongoFiltersUtil.getOrBsonByBsonArray(filtersArray);
            filters = Filters.and(Filters.eq("transactionId", transactionId), orBsonArray);
        }

        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 根据节点类型和状态值，列出这些状态值中的节点
     *
     * @param transactionId
     * @param nodeType
     * @param status        使用逗号分隔
     * @return
     * @throws Exception
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listInsNodesByStatus(String transactionId, String nodeType, String status) throws Exception {
        // status must not be null; "end,current" becomes currentStatus=end OR
        // currentStatus=current.
        String[] statusArray = status.split(",");
        List<Bson> filtersArray = new ArrayList<Bson>();
        for (String nType : statusArray) {
            filtersArray.add(Filters.eq("currentStatus", nType));
        }
        Bson orBsonArray = MongoFiltersUtil.getOrBsonByBsonArray(filtersArray);
        Bson filters;
        // Only "*" drops the type condition here; unlike listInsNodes, a blank nodeType is kept
        // and matched literally against pNodeType.
        if (nodeType.equals("*")) {
            filters = Filters.and(Filters.eq("transactionId", transactionId), orBsonArray);
        } else {
            filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeType", nodeType), orBsonArray);
        }

        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 列出事务下的某种角色的已结束节点
     *
     * @param transactionId
     * @param nodeRole
     * @return
     * @throws Exception
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listInsNodesByNodeRole(String transactionId, String nodeRole) throws Exception {
        // The status is fixed to "end", so nodes of this role that are still running are not
        // returned.
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeRole", nodeRole), Filters.eq("currentStatus", "end"));
        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 根据事务Id和节点ID删除节点
     *
     * @param transactionId
     * @param nodeId
     * @return
     * @throws Exception
     */
    @Override
    public int deleteInsNodes(String transactionId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeId", nodeId));
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    /**
     * 将流程节点实例对象进行修改操作
     *
     * @param doc
     * @throws Exception
     */
    @Override
    public int saveInsNodeDoc(Document doc) throws Exception {
        // Matches by the stored ObjectId _id, so doc must already carry one; the count returned is
        // whatever updateByFilters reports.
        Bson filters = Filters.eq("_id", doc.getObjectId("_id"));
        // Refreshes the timestamp on each save, as saveInsNodes does, so both save paths keep it
        // current.
        doc.put("expireAfterIndexTime", DateTimeUtil.getNowDate());
        return MongoUtil.updateByFilters(getCollection(), filters, doc);
    }

    /**
     * 将流程节点实例对象进行保存或者更新操作
     *
     * @param nodeObj
     * @throws Exception
     */
    @Override
    public Document saveInsNodes(ETLProcessNodeInstanceEntry nodeObj) throws Exception {
        String transactionId = nodeObj.getTransactionId();
        String nodeId = nodeObj.getpNodeId();
        // The match is on transactionId and pNodeId, not on the id, so saving the same node of the
        // same transaction again overwrites that record.
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeId", nodeId));
        String id = nodeObj.getId();
        // A generated id is assigned only when none exists, so a node saved again keeps the id it
        // already has.
        if (StringUtils.isBlank(id)) {
            nodeObj.setId(DocumentUtil.getNewDocumentId());
        }
        Document nodeDoc = DocumentUtil.bean2Doc(nodeObj);
        nodeDoc.put("expireAfterIndexTime", DateTimeUtil.getNowDate());
        // The trailing true is what sets this write apart from the plain update in saveInsNodeDoc;
        // the built document, timestamp included, is returned to the caller.
        MongoUtil.updateByFilters(getCollection(), filters, nodeDoc, true);
        return nodeDoc;
    }

    /**
     * 获取事务下的流程主节点，processId不参与查询
     */
    @Override
    public ETLProcessNodeInstanceEntry getProcessInsNode(String processId, String transactionId) throws Exception {
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeId", "process"));
        return MongoUtil.getBean(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 获取事务下的流程主节点
     */
    @Override
    public ETLProcessNodeInstanceEntry getProcessInsNode(String transactionId) throws Exception {
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeId", "process"));
        return MongoUtil.getBean(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 列出当前事务下正在执行的节点（不含流程节点和网关节点）
     *
     * @param transactionId
     * @return
     * @throws Exception
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listCurrentInsNodes(String transactionId) throws Exception {
        // The two ne conditions are ANDed, so both process nodes and gateWay nodes are left out.
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId)
                , Filters.eq("currentStatus", "current")
                , Filters.ne("pNodeType", "process")
                , Filters.ne("pNodeType", "gateWay"));

        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 列出当前正在执行的流程
     *
     * @param processId 流程编号
     * @return
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listCurrentProcess(String processId) throws Exception {
        // endExecutionFlag 0 keeps only processes that are current and not yet marked as finished
        // executing; processId then narrows the result when it is given.
        Bson filters = Filters.and(Filters.eq("pNodeType", "process")
                , Filters.eq("currentStatus", "current")
                , Filters.eq("endExecutionFlag", 0));
        if (StringUtils.isNotBlank(processId)) {
            filters = Filters.and(filters, Filters.eq("processId", processId));
        }
        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 根据流程节点ID获取流程节点对象
     *
     * @param id
     * @return
     */
    @Override
    public ETLProcessNodeInstanceEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 根据运行服务器ID，查找当前正在执行的流程
     *
     * @param serverId
     * @return
     * @throws Exception
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listCurrentProcessByServerId(String serverId) throws Exception {
        // Same filter as getCountCurrentProcessByServerId, which counts instead of listing.
        Bson filters = Filters.and(Filters.eq("runServerId", serverId)
                , Filters.eq("pNodeType", "process")
                , Filters.eq("currentStatus", "current"));
        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 根据运行服务器ID获取运行服务器中当前执行流程的数量
     *
     * @param serverId
     * @return
     * @throws Exception
     */
    @Override
    public int getCountCurrentProcessByServerId(String serverId) throws Exception {
        Bson filters = Filters.and(Filters.eq("runServerId", serverId)
                , Filters.eq("pNodeType", "process")
                , Filters.eq("currentStatus", "current"));
        return MongoUtil.getCount(getCollection(), filters);
    }

    /**
     * 根据状态获取流程的数量
     *
     * @param status
     * @return
     * @throws Exception
     */
    @Override
    public int getProcessCountByStatus(String status) throws Exception {
        // A blank status counts every process node whatever its state.
        Bson filters = Filters.eq("pNodeType", "process");
        if (StringUtils.isNotBlank(status)) {
            filters = Filters.and(filters, Filters.eq("currentStatus", status));
        }
        return MongoUtil.getCount(getCollection(), filters);
    }

    /**
     * 获取所有需要补偿的流程
     *
     * @param serverId
     * @return
     * @throws Exception
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listAllCompensateProcess(String serverId) throws Exception {
        // Any currentStatus qualifies; the process must carry both compensateFlag 1 and
        // endExecutionFlag 1, and a blank serverId searches all servers.
        Bson filters = Filters.and(Filters.eq("pNodeType", "process"),
                Filters.eq("compensateFlag", 1),
                Filters.eq("endExecutionFlag", 1));
        if (StringUtils.isNotBlank(serverId)) {
            filters = Filters.and(filters, Filters.eq("runServerId", serverId));
        }
        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 列出处于等待状态（resultCode为2）且未补偿的当前流程
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listWaitingProcess(String serverId) throws Exception {
        Bson filters = Filters.and(Filters.eq("pNodeType", "process"),
                Filters.eq("resultCode", 2),
                Filters.eq("endExecutionFlag", 1),
                Filters.eq("compensateFlag", 0),
                Filters.eq("currentStatus", "current"));
        // A blank serverId returns waiting processes from every server.
        if (StringUtils.isNotBlank(serverId)) {
            filters = Filters.and(filters, Filters.eq("runServerId", serverId));
        }
        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * 根据事务ID，获取审批人IDS，用逗号隔开
     *
     * @param transactionId
     * @return
     * @throws Exception
     */
    @Override
    public String getApproverUserIds(String transactionId) throws Exception {
        // Concatenates the approverUserIds of every current manual confirmation node of the
        // transaction; e.g. values "u1", "" and "u2,u3" give "u1,u2,u3". Blank values are skipped,
        // duplicates are kept, and the result is "" when nothing matches.
        String userIds = "";
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId),
                Filters.eq("currentStatus", "current"),
                Filters.eq("pNodeType", "manualConfirmNode"));
        List<Document> insDocs = MongoUtil.listDocs(getCollection(), filters);
        for (Document doc : insDocs) {
            String approverUserIds = doc.getString("approverUserIds");
            if (StringUtils.isNotBlank(approverUserIds)) {
                if (StringUtils.isBlank(userIds)) {
                    userIds = approverUserIds;
                } else {
                    userIds = userIds + "," + approverUserIds;
                }
            }
        }
        return userIds;
    }

    /**
     * 根据事务ID和节点ID，获取实例级的节点doc对象
     *
     * @param transactionId
     * @param nodeId
     * @return
     * @throws Exception
     */
    @Override
    public Document getInsNodeDoc(String transactionId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("transactionId", transactionId), Filters.eq("pNodeId", nodeId));
        return MongoUtil.getDoc(getCollection(), filters);
    }

    /**
     * 获取某个节点上次执行的实例
     *
     * @param processId
     * @param nodeId
     * @return
     * @throws Exception
     */
    @Override
    public ETLProcessNodeInstanceEntry getLastRunInsNode(String processId, String nodeId) throws Exception {
        Bson filters = Filters.and(Filters.eq("processId", processId)
                , Filters.eq("pNodeId", nodeId));
        // Sorts by _id descending and takes one document, so the record with the highest _id
        // across all transactions of the process is treated as the last run; null comes back when
        // there is none.
        List<Document> docs = MongoUtil.listTopDocs(getCollection(), "_id", -1, filters, 1);
        if (docs.size() > 0) {
            return DocumentUtil.doc2Bean(docs.get(0), ETLProcessNodeInstanceEntry.class);
        }
        return null;
    }

    /**
     * 根据bson列出流程节点
     *
     * @param filters
     * @return
     * @throws Exception
     */
    @Override
    public IBasePageBean<ETLProcessNodeInstanceEntry> listProcessByBson(Bson filters) throws Exception {
        // Paging is delegated with this dao, so the page is read from the collection and database
        // resolved by getDbName.
        return MongoPageUtil.listByPage(this, filters);
    }
}
