/*
 * Lists process-level ETL instances whose start date falls in a requested range and turns each one
 * into a display document. Each document holds the instance's status, counts, server, application
 * name and elapsed time. queryData builds a Mongo filter from request parameters rather than from
 * its arguments and fetches the matching instances through the process instance DAO. statistics
 * then looks up the names of all distinct application ids in one call and builds one document per
 * instance, in list order.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.model.Filters;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class ETLProcessInfoStatisticsService extends AbstractETLStatistics<ETLProcessNodeInstanceEntry,IBasePageBean<ETLProcessNodeInstanceEntry>>{

    @Override
    protected IBasePageBean<ETLProcessNodeInstanceEntry> queryData(ETLProcessNodeInstanceEntry param, List<Bson> filtersArray) throws Exception {
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        // All filter values come from the current request; the param and filtersArray arguments
        // are not used here.
        String startTime = RequestUtil.getString("startTime");
        String endTime = RequestUtil.getString("endTime");
        String applicationId = RequestUtil.getString("applicationId");
        String processName = RequestUtil.getString("processName");
        // startDate is checked with gte and lt, so the range includes startTime and excludes
        // endTime.
        Bson filters = Filters.and(Filters.eq("pNodeType","process"),Filters.gte("startDate",startTime),Filters.lt("startDate",endTime));
        if(StringUtils.isNotBlank(applicationId)){
            filters=Filters.and(filters,Filters.eq("applicationId",applicationId));
        }
        if(StringUtils.isNotBlank(processName)){
            // processName is applied as an unanchored regular expression, so it matches any
            // process name that contains the pattern.
            filters=Filters.and(filters,Filters.regex("processName",processName));
        }
        return processInstanceDao.listProcessByBson(filters);
    }

    @Override
    protected List<Document> statistics(IBasePageBean<ETLProcessNodeInstanceEntry> queryResult) throws Exception {
        List<ETLProcessNodeInstanceEntry> instanceList = queryResult.getPageBeans();
        // Putting the ids in a set means each application is looked up once, however many
        // instances share it.
        Set<String> applicationSet = new HashSet<>();
        for(ETLProcessNodeInstanceEntry processNodeInstanceEntry:instanceList){
            applicationSet.add(processNodeInstanceEntry.getApplicationId());
        }
        Map<String,P_ETLApplicationConfigEntry> applicationMap = getApplicationMap(applicationSet);
        List<Document> docs = new ArrayList<>();
        for (int i = 0;i<instanceList.size();i++){
            Document doc = new Document();
            ETLProcessNodeInstanceEntry processNodeInstance = instanceList.get(i);
            doc.put("currentStatus",processNodeInstance.getCurrentStatus());
            doc.put("resultCode",processNodeInstance.getResultCode());
            doc.put("processName",processNodeInstance.getProcessName());
            // applicationName is left out of the document when the id has no entry in the map.
            if(applicationMap.containsKey(processNodeInstance.getApplicationId())){
                doc.put("applicationName",applicationMap.get(processNodeInstance.getApplicationId()).getApplicationName());
            }
            doc.put("processTotalSuccessCount",processNodeInstance.getProcessTotalSuccessCount());
            doc.put("processTotalFailedCount",processNodeInstance.getProcessTotalFailedCount());
            doc.put("runServerId",processNodeInstance.getRunServerId());
            String runEndTime = processNodeInstance.getEndTime();
            long useTime = 0L;
            long endTimeMilli = System.currentTimeMillis();
            // A blank end time means the instance has not finished, so its elapsed time is
            // measured up to the current moment.
            if(StringUtils.isNotBlank(runEndTime)){
                // The end time text is parsed as yyyy-MM-dd HH:mm:ss at offset +8. Example: an end
                // 5 minutes 30 seconds after the start gives a useTime of 330000 ms.
                endTimeMilli = LocalDateTime.parse(runEndTime,DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.of("+8")).toEpochMilli();
            }
            useTime = endTimeMilli-processNodeInstance.getStartTimeMillis();
            doc.put("startTime",processNodeInstance.getStartTime());
            doc.put("endTime",processNodeInstance.getEndTime());
            // A negative difference, such as an end time earlier than the recorded start, is
            // reported as 0.
            doc.put("useTime",useTime>0?useTime:0);
            doc.put("transactionId",processNodeInstance.getTransactionId());
            docs.add(doc);
        }
        return docs;
    }
}
