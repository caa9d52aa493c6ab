/*
 * Stores timeout-check rules in MongoDB and runs them. run loads a rule and picks the records to
 * scan by its check type: either current process-level instances, or last-run records for the
 * rule's process ids. It compares each start time with now against the rule's timeout and gathers
 * a message for every overrun. It then saves a log entry linked to the rule through parentId, and
 * passes rule and log to sendMessage, which may POST a templated body to the rule's event URL.
 * Deleting a rule also removes its log entries.
 */
package cn.dornetec.etl.dataquality.processstatus.dao.impl;

import cn.dornetec.etl.dataquality.processstatus.dao.IETLProcessStatusDaoLog;
import cn.dornetec.etl.dataquality.processstatus.dao.IETLProcessStatusRuleDao;
import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusLog;
import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusRule;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessStatusRuleDao", beanName = "ETL流程状态检测规则", beanType = "Dao", autowired = false)
public class ETLProcessStatusRuleDaoImpl extends MongoBaseDao<P_ETLProcessStatusRule> implements IETLProcessStatusRuleDao {


    @Override
    public P_ETLProcessStatusRule getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_ETLProcessStatusRule.class);
    }


    @Override
    public Document save(P_ETLProcessStatusRule obj) throws Exception {
        return MongoUtil.save(this.getCollection(), obj);
    }

    /**
     * Log entries are removed first, by parentId, so no history is left pointing at a missing
     * rule. The return value counts only the rule documents deleted.
     */
    public int deleteById(String id) throws Exception {
        //删除相关记录
        IETLProcessStatusDaoLog logDao = BeanFactory.getBean(IETLProcessStatusDaoLog.class);
        logDao.deleteByParentId(id);
        return MongoUtil.deleteById(this.getCollection(), id);
    }


    /**
     * Splits on commas and deletes each id in turn. The return value counts the rules removed, so
     * ids that do not exist are not counted.
     */
    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Ids are not trimmed, so "a, b" looks up " b" and likely deletes nothing for it.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            if (this.deleteById(id) > 0)
                i++;
        }
        return i;
    }

    @Override
    public int delete(P_ETLProcessStatusRule obj) throws Exception {
        return deleteById(obj.getId());
    }


    @Override
    public IBasePageBean<P_ETLProcessStatusRule> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this, filters);
    }


    @Override
    public void sendMessage(P_ETLProcessStatusRule ruleObj, P_ETLProcessStatusLog dataQualityCountHistoryLog) throws Exception {
        String eventUrl = ruleObj.getEventUrl();
        String eventBody = ruleObj.getEventBody();
        // eventType "0" never sends and "2" sends only for a failed check. Any other value sends
        // after every run.
        if (ruleObj.getEventType().equals("0")) { //事件类型为不同步
            return;
        }
        // A blank URL means there is nowhere to post, so nothing is sent.
        if (StringUtils.isBlank(eventUrl)) {
            return;
        }
        if (ruleObj.getEventType().equals("2")) { //仅检测告警时发送
            // Result "1" is set by run only when no timeout was found.
            if (dataQualityCountHistoryLog.getResult().equals("1")) {//检测通过，不进行消息推送
                return;
            }
        }
        // Template variables come from the rule's fields and then the log's. Because putAll
        // overwrites, a key present in both takes the log's value.
        Document vardoc = DocumentUtil.bean2Doc(ruleObj);
        vardoc.putAll(DocumentUtil.bean2Doc(dataQualityCountHistoryLog));
        eventBody = ETLSystemVarintUtil.replaceDocumentParams(eventBody, vardoc);
        // The body is posted as JSON without a token. The response is only logged and never
        // checked, so a failed call does not undo the saved log.
        String responseBody = RestClient.getInstance().setUrl(eventUrl)
                .addHeaders("Content-Type", "application/json;charset=utf-8")
                .setRequestBody(true)
                .setRequestBodyStr(eventBody)
                .addToken(false)
                .post().getResponseBody();
        LogUtil.info("事件触发结果:" + responseBody);
    }


    /**
     * 立即运行 要检测的内容是，比较历史执行情况，处于执行中的是否已经超时：
     * 如果流程处于执行中的状态，但当前时间已超过起始执行时间达设定的超时时长，说明当前流程已失败
     * 如果流程已被调度，但距上次调度启动时间已超过设定的超时时长，说明当前流程异常
     *
     * @param id 规则id
     * @throws Exception
     */
    @Override
    public void run(String id) throws Exception {
        P_ETLProcessStatusRule ruleObj = this.getById(id);
        IETLProcessStatusDaoLog dataQualityCountHistoryDao = BeanFactory.getBean(IETLProcessStatusDaoLog.class);

        //数据检测执行阶段
        List<String> processIds = ruleObj.getProcessIds();
        String checkType = ruleObj.getCheckType();
        // Read as seconds and compared directly with the elapsed seconds below.
        int timenumber = ruleObj.getTimenumber();

        // Messages are appended with a trailing comma. A non-blank remark is what later marks the
        // run as failed.
        String remark = "";
        // The two check types are separate ifs. A checkType other than "1" or "2" scans nothing,
        // so the log records a pass.
        if (checkType.equals("1")) {//流程执行检测
            IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
            // Only process-level instances flagged as current are matched, and only for the rule's
            // process ids. An empty id list matches no documents.
            Bson filters = Filters.and(
                    Filters.eq("pNodeType", "process"),
                    Filters.eq("currentStatus", "current"),
                    Filters.in("processId", processIds)
            );
            List<Document> processInsDocs = MongoUtil.listDocs(processInstanceDao.getCollection(), filters);
            for (Document processDoc : processInsDocs) {
                String processName = processDoc.getString("pNodeName");
                String startTime = processDoc.getString("startTime");
                //对比当前时间，是否超时指定时长
                double diffTime = Double.parseDouble(DateTimeUtil.getTimeDifference(startTime, DateTimeUtil.getNow())); //单位秒
                // The comparison is strict, so an elapsed time equal to the timeout does not
                // count. With timenumber 3600, 5430 exceeds it and the message reads "90.5"
                // minutes (5430 / 60, formatted to at most two decimals).
                if (diffTime > timenumber) {//单位秒
                    remark += "流程(" + processName + ")执行已超时,已超过(" + new DecimalFormat("#.##").format(diffTime / 60) + "分钟),";
                }
            }
        }
        if (checkType.equals("2")) {//按调度检测
            IETLProcessNodeLastRunTimeDao nodeLastRunTimeDao = BeanFactory.getBean(IETLProcessNodeLastRunTimeDao.class);

            // Last-run records are matched by nodeId "process" for the listed processes.
            Bson filters = Filters.and(
                    Filters.eq("nodeId", "process"),
                    Filters.in("processId", processIds)
            );
            List<Document> processInsDocs = MongoUtil.listDocs(nodeLastRunTimeDao.getCollection(), filters);
            for (Document processDoc : processInsDocs) {
                // The display name is fetched from the process model config for each record, one
                // lookup per match.
                String processName = ETLProcessNodeService.getProcessModelConfigDao().getByProcessId(processDoc.getString("processId")).getConfigName();
                String lastStartTime = processDoc.getString("lastStartTime");
                //对比当前时间，是否超时指定时长
                double diffTime = Double.parseDouble(DateTimeUtil.getTimeDifference(lastStartTime, DateTimeUtil.getNow())); //单位秒
                if (diffTime > timenumber) {//单位秒
                    remark += "流程(" + processName + ")已超过(" + new DecimalFormat("#.##").format(diffTime / 60) + "分钟)未执行调度,";
                }
            }
        }

        //将执行结果记录
        P_ETLProcessStatusLog dataQualityCountHistoryLog = new P_ETLProcessStatusLog();

        dataQualityCountHistoryLog.setParentId(ruleObj.getId());
        // No overrun found yields result "1". Any overrun yields "0", and the gathered messages
        // become the remark.
        if (StringUtils.isBlank(remark)) {
            dataQualityCountHistoryLog.setRemark("未发现超时流程");
            dataQualityCountHistoryLog.setResult("1");
        } else {
            dataQualityCountHistoryLog.setRemark(remark);
            dataQualityCountHistoryLog.setResult("0");
        }
        // The log is saved before sendMessage, so the outcome is kept even if posting the event
        // throws.
        dataQualityCountHistoryDao.save(dataQualityCountHistoryLog);

        //判断是否要发送事件信息
        sendMessage(ruleObj, dataQualityCountHistoryLog);
    }

    @Override
    public List<P_ETLProcessStatusRule> listAll() throws Exception {
        // Returns every stored rule, with no filter or paging.
        return MongoUtil.listAllBeans(getCollection(), P_ETLProcessStatusRule.class);
    }

}
