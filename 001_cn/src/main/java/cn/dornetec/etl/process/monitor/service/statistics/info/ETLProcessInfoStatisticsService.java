/*
 * Lists process-level instance records for a date window and adds per-instance timing and
 * throughput figures. queryData builds a Filters expression from query and request parameters and
 * returns the page bean produced by the instance DAO. statistics reads the page's beans, fetches
 * application names in one lookup, and converts each bean to a Document with elapsed time and rows
 * per second. getTotalCount returns a fixed 1 without querying.
 */
package cn.dornetec.etl.process.monitor.service.statistics.info;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.lt;

import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.monitor.service.statistics.AbstractETLStatisticsPage;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.model.Filters;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

/**
    * @description 进程信息统计查询
    */
@Service
public class ETLProcessInfoStatisticsService extends AbstractETLStatisticsPage<Document, IBasePageBean<ETLProcessNodeInstanceEntry>> {

    @Override
    public int getTotalCount(Document queryParam) throws Exception {
        return 1;
    }

    @Override
    protected IBasePageBean<ETLProcessNodeInstanceEntry> queryData(Document queryParam, List<Bson> filtersArray) throws Exception {
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        String startDate = StringUtils.isNotBlank(queryParam.getString("startDate")) ? queryParam.getString("startDate") : LocalDate.now().toString();//开始时间
        // The dates form a half-open window: startDate inclusive, endDate exclusive. They default
        // to today and tomorrow.
        String endDate = StringUtils.isNotBlank(queryParam.getString("endDate")) ? queryParam.getString("endDate") : LocalDate.now().plusDays(1).toString();//结束时间
        // applicationId and processName come from the request, while the dates, currentStatus and
        // resultCode come from queryParam.
        String applicationId = RequestUtil.getString("applicationId");//应用ID
        String processName = RequestUtil.getString("processName");//流程名称
        String currentStatus = queryParam.getString("currentStatus");//任务状态
        String resultCode = queryParam.getString("resultCode");//运行结果
        Bson filters = and(
                eq("pNodeType", "process"),
                gte("startDate", startDate),
                lt("startDate", endDate)
        );
        if (StringUtils.isNotBlank(resultCode)) {
            // resultCode is converted to an Integer so it matches a numeric field. A non-integer
            // value makes Integer.valueOf throw NumberFormatException.
            filters = and(filters, eq("resultCode", Integer.valueOf(resultCode)));
        }
        if (StringUtils.isNotBlank(currentStatus)) {
            filters = and(filters, eq("currentStatus", currentStatus));
        }
        if (StringUtils.isNotBlank(applicationId)) {
            filters = and(filters, Filters.eq("applicationId", applicationId));
        }
        if (StringUtils.isNotBlank(processName)) {
            // processName is used as a regular expression, so it matches any name containing the
            // pattern.
            filters = and(filters, Filters.regex("processName", processName));
        }
        return processInstanceDao.listProcessByBson(filters);
    }

    @Override
    protected List<Document> statistics(IBasePageBean<ETLProcessNodeInstanceEntry> queryResult) throws Exception {
        List<ETLProcessNodeInstanceEntry> instanceList = queryResult.getPageBeans();
        Set<String> applicationSet = new HashSet();
        for (ETLProcessNodeInstanceEntry processNodeInstanceEntry : instanceList) {
            applicationSet.add(processNodeInstanceEntry.getApplicationId());
        }
        // All application names for the page are fetched in a single lookup using the collected
        // ids.
        Map<String, P_ETLApplicationConfigEntry> applicationMap = getApplicationMap(applicationSet);
        List<Document> docs = new ArrayList<>();
        for (int i = 0; i < instanceList.size(); i++) {
            ETLProcessNodeInstanceEntry processNodeInstance = instanceList.get(i);
            Document doc = DocumentUtil.bean2Doc(processNodeInstance);
            if (applicationMap.containsKey(processNodeInstance.getApplicationId())) {
                doc.put("applicationName", applicationMap.get(processNodeInstance.getApplicationId()).getApplicationName());
            }
            // An end time of 0 is treated as still running, so the current time is used and the
            // row shows the time elapsed so far.
            long endTimeMilli = processNodeInstance.getEndTimeMillis() == 0 ? System.currentTimeMillis() : processNodeInstance.getEndTimeMillis();
            long useTime = endTimeMilli - processNodeInstance.getStartTimeMillis();
            int radio = 0;
            if (useTime > 0) {
                long totalCount = processNodeInstance.getTotalInCount() + processNodeInstance.getTotalOutCount();
                // Rows in plus rows out are divided by the elapsed milliseconds and multiplied by
                // 1000 to give rows per second. For example, 500 in and 500 out over 2000 ms gives
                // 500. A zero or negative elapsed time leaves radio at 0.
                radio = (int) ((totalCount / (useTime * 1D)) * 1000);
            }
            doc.put("radio", radio + "/秒");
            // Milliseconds are turned into seconds as a double; for example, 2500 becomes "2.5秒".
            doc.put("useTime", (useTime > 0 ? (useTime / 1000D) : 0D) + "秒");
            docs.add(doc);
        }
        return docs;
    }

}
