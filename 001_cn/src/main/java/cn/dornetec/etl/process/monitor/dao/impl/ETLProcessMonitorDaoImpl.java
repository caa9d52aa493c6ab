/*
 * Queries and updates ETL process instance records stored in MongoDB, where each document is a
 * node instance and the process-level one carries pNodeType "process". Each query method builds a
 * Filters tree and hands it to MongoUtil or MongoPageUtil against the collection in the database
 * chosen by getDbName. Ending a process goes through the instance DAO to save each changed node,
 * and deleting also clears history nodes through the history DAO.
 */
package cn.dornetec.etl.process.monitor.dao.impl;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeHistoryDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.monitor.dao.IETLProcessMonitorDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessMonitorDao", beanName = "流程监控Dao操作类", beanType = "Dao", singleton = true, autowired = true, hotMode = true)
public class ETLProcessMonitorDaoImpl extends MongoBaseDao<ETLProcessNodeInstanceEntry> implements IETLProcessMonitorDao {
    /**
     * Loads the current node instances and the process node, and saves them back, in endProcess
     * and endAllCurrentStatusProcess.
     */
    private IETLProcessInstanceDao processInstanceDao;
    /**
     * Removes history nodes for a transaction after the instance documents are deleted.
     */
    private IETLProcessNodeHistoryDao processNodeHistoryDao;

    @Override
    public String getDbName() throws Exception {
        String dbName = "";
        if (AppContext.getRequest() != null) dbName = RequestUtil.getString("logDbName");
        if (StringUtils.isNotBlank(dbName)) return dbName;
        DBName insDBName = getClazz().getAnnotation(DBName.class);
        if (insDBName != null) {
            dbName = MongoUtil.getDbName(insDBName.name());
            return dbName;
        } else {
            throw new Exception(getClazz().getName() + "类中没有使用@DBName注解来进行数据库名指定!");
        }
    }

    /**
     * Filters start at process-level documents and are narrowed by processId when it is given,
     * else by the application filter. runType must not be null, since equals is called on it.
     * Codes: "1" running, "0" ended, "3" resultCode 1, "4" resultCode 0 and ended, "5"
     * compensateFlag 1, "6" compensateFlag 0 with compensateResultStatus 0, "9" resultCode 1 with
     * a nonzero processTotalFailedCount. Any other code adds no condition.
     */
    @Override
    public IBasePageBean<ETLProcessNodeInstanceEntry> listByPage(String applicationId, String runType,
                                                                 String processId, String startTime, String endTime, String transactionId) throws Exception {
        Bson defaultFilters = Filters.eq("pNodeType", "process");
        if (StringUtils.isNotBlank(processId)) {
            defaultFilters = Filters.and(defaultFilters, Filters.eq("processId", processId));
        } else {
            defaultFilters = ETLApplicationUtil.getApplicationFilters(defaultFilters, applicationId);
        }
        if (runType.equals("1")) {
            defaultFilters = Filters.and(defaultFilters, Filters.eq("currentStatus", "current"));
        } else if (runType.equals("0")) {
            defaultFilters = Filters.and(defaultFilters, Filters.eq("currentStatus", "end"));
        } else if (runType.equals("3")) {
            defaultFilters = Filters.and(defaultFilters, Filters.eq("resultCode", 1));
        } else if (runType.equals("4")) {
            defaultFilters = Filters.and(defaultFilters, Filters.eq("resultCode", 0), Filters.eq("currentStatus", "end"));
        } else if (runType.equals("5")) {
            defaultFilters = Filters.and(defaultFilters, Filters.eq("compensateFlag", 1));
        } else if (runType.equals("6")) {
            defaultFilters = Filters.and(defaultFilters, Filters.eq("compensateFlag", 0), Filters.eq("compensateResultStatus", 0));
        } else if (runType.equals("7")) { //待审核的任务
            // Non-super-admins see only running tasks awaiting approval whose approverUserIds
            // equals their own user id.
            if (!AppContext.getUserContext().isSystemSuperAdmin()) { //如果不是超级管理员只能审核自己的
                defaultFilters = Filters.and(defaultFilters,
                        Filters.eq("approverUserIds", AppContext.getUserId()), Filters.eq("currentStatus", "current"), Filters.eq("approverFlag", 1));
            } else {  //如果是所有管理员可以审核
                defaultFilters = Filters.and(defaultFilters,
                        Filters.eq("currentStatus", "current"), Filters.eq("approverFlag", 1));
            }
        } else if (runType.equals("8")) { //审批已经结束的(包括通过和不通过的)
            // The regex matches the user id as one whole item of the comma-separated
            // approverEndUserIds, so for "a,b,c" the id "b" matches but "bb" does not.
            // Pattern.quote keeps regex characters in the id from being interpreted.
            defaultFilters = Filters.and(defaultFilters,
                    Filters.regex("approverEndUserIds", "(^|,)" + Pattern.quote(AppContext.getUserId()) + "(,|$)"));
        } else if (runType.equals("9")) {
            defaultFilters = Filters.and(defaultFilters, defaultFilters, Filters.eq("resultCode", 1), Filters.ne("processTotalFailedCount", 0));
        }
        // The range applies only when both ends are given, and it compares startTime values as
        // strings with both bounds inclusive.
        if (StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)) {
            defaultFilters = Filters.and(defaultFilters, Filters.gte("startTime", startTime), Filters.lte("startTime", endTime));
        }
        // A transaction id replaces every earlier condition, so only that transaction's process
        // document is returned, whatever the runType, scope or time range.
        if (StringUtils.isNotBlank(transactionId)) {
            defaultFilters = Filters.and(Filters.eq("pNodeType", "process"), Filters.eq("transactionId", transactionId));
        }
        return MongoPageUtil.listByPage(this, defaultFilters);
    }

    //删除流程实例
    @Override
    public int deleteProcessInstance(String processId, String transactionId) throws Exception {
        // Deletes documents of this collection that match processId, narrowed to one transaction
        // when transactionId is not blank. It then removes history nodes by transactionId, and the
        // result is the sum of both delete counts.
        int i = 0;
        Bson filters = Filters.eq("processId", processId);
        if (StringUtils.isNotBlank(transactionId)) {
            filters = Filters.and(filters, Filters.eq("transactionId", transactionId));
        }
        i += MongoUtil.deleteByFilters(this.getCollection(), filters);
        //删除历史节点
        i += processNodeHistoryDao.deleteInsNodes(transactionId);
        return i;
    }

    /**
     * The first argument is matched against the processId field. Every node document of the
     * transaction is returned, not only the process-level one.
     */
    @Override
    public List<ETLProcessNodeInstanceEntry> listAllInsNode(String applicationId, String transactionId) throws Exception {
        Bson filters = Filters.and(Filters.eq("processId", applicationId),
                Filters.eq("transactionId", transactionId));
        return MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
    }

    /**
     * Each current node of the transaction, plus its process node, is marked ended with the
     * current time and saved. The method returns 1 once at least one node was saved, 0 otherwise.
     */
    @Override
    public int endProcess(String applicationId, String transactionId) throws Exception {
        int i = 0;
        List<ETLProcessNodeInstanceEntry> currentInsNodes = processInstanceDao.listCurrentInsNodes(transactionId);
        currentInsNodes.add(processInstanceDao.getProcessInsNode(transactionId));
        for (ETLProcessNodeInstanceEntry currentInsNode : currentInsNodes) {
            currentInsNode.setCurrentStatus("end");
            currentInsNode.setEndTime(DateTimeUtil.getNow());
            processInstanceDao.saveInsNodes(currentInsNode);
            i++;
        }
        if (i > 0) return 1;
        return 0;
    }


    /**
     * resultCode "*" counts every process instance of the process. Any other value must parse as
     * an integer: "1" adds resultCode = 1, and a non-numeric value throws NumberFormatException.
     */
    @Override
    public int getProcessRunStatusCount(String processId, String resultCode) throws Exception {
        Bson filters = Filters.and(
                Filters.eq("processId", processId), Filters.eq("pNodeType", "process"));
        if (!resultCode.equals("*")) {
            filters = Filters.and(filters, Filters.eq("resultCode", Integer.parseInt(resultCode)));
        }
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public List<Document> listTopProcessIns(String processId, int topNum) throws Exception {
        Bson filters = Filters.and(
                Filters.eq("processId", processId), Filters.eq("pNodeType", "process"));
        // At most topNum process documents are returned, selected by MongoUtil.listTopDocs on the
        // id field.
        return MongoUtil.listTopDocs(getCollection(), "id", 1, filters, topNum);
    }


    @Override
    public int getProcessCompensateCount(String processId) throws Exception {
        // A blank processId counts compensation-flagged process instances across all processes.
        if (StringUtils.isBlank(processId)) {
            Bson filters = Filters.and(Filters.eq("pNodeType", "process"), Filters.eq("compensateFlag", 1));
            return MongoUtil.getCount(getCollection(), filters);
        } else {
            Bson filters = Filters.and(Filters.eq("processId", processId), Filters.eq("pNodeType", "process"),
                    Filters.eq("compensateFlag", 1));
            return MongoUtil.getCount(getCollection(), filters);
        }
    }


    //获取运行中子任务的个数
    @Override
    public int getProcessRuningCount(String processId) throws Exception {
        Bson filters = Filters.and(Filters.eq("processId", processId), Filters.eq("pNodeType", "process"),
                Filters.eq("currentStatus", "current"));
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public List<Document> listProcessInsByStartDate(String processId, String startDate) throws Exception {
        // startDate is matched exactly, so only ended instances whose startDate field equals the
        // given string are returned.
        Bson filters = Filters.and(Filters.eq("pNodeType", "process"),
                Filters.eq("processId", processId), Filters.eq("currentStatus", "end"), Filters.eq("startDate", startDate));
        return MongoUtil.listDocs(getCollection(), filters);
    }

    /**
     * Marks each running process document on the given runServerId as ended, with resultCode 0 and
     * a restart message. Each one is saved through the instance DAO and its name is logged.
     */
    @Override
    public int endAllCurrentStatusProcess(String serverId) throws Exception {
        Bson filters = Filters.and(Filters.eq("pNodeType", "process"),
                Filters.eq("currentStatus", "current"), Filters.eq("runServerId", serverId));
        List<ETLProcessNodeInstanceEntry> processNodeInsConfigs = MongoUtil.listBeans(getCollection(), filters, ETLProcessNodeInstanceEntry.class);
        for (ETLProcessNodeInstanceEntry processConfig : processNodeInsConfigs) {
            processConfig.setCurrentStatus("end");
            processConfig.setResultCode(0);
            processConfig.setExecuteMsg("在系统重启被结束");
            processInstanceDao.saveInsNodes(processConfig);
            LogUtil.info("提示:强制结束ETL流程:" + processConfig.getpNodeName());
        }
        return 0;
    }
}
