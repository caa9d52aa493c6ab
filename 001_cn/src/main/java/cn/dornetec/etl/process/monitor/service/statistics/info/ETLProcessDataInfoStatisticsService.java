/*
 * Builds a MongoDB aggregation over process-level run records in the process instance collection
 * and turns the grouped totals into monitoring rows. appendMatchBson and appendGroupBson each add
 * one stage to a shared pipeline list, and queryData runs whatever list it is given against the
 * instance collection. getTotalCount builds its own list from the same two stages and counts the
 * groups with getAggregateTotal. statistics looks up application and process model names for the
 * grouped ids and maps each group to an output row with run, success, failure, row counts and an
 * average run time.
 */
package cn.dornetec.etl.process.monitor.service.statistics.info;

import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.monitor.service.statistics.AbstractETLStatisticsPage;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

/**
    * @description 任务信息统计查询
    */
@Service("processDataInfoStatisticsService")
public class ETLProcessDataInfoStatisticsService extends AbstractETLStatisticsPage<Document, AggregateIterable<Document>> {

    @Override
    protected void appendMatchBson(Document queryParam, List<Bson> filtersArray) {
        String type = queryParam.getString("type");//任务来源
        String reqApplicationId = queryParam.getString("applicationId");//应用ID
        // A blank startDate defaults to today and a blank endDate to tomorrow. Both are compared
        // as strings against startDate, so they must use the same date text format as the stored
        // field.
        String startDate = StringUtils.isNotBlank(queryParam.getString("startDate")) ? queryParam.getString("startDate") : LocalDate.now().toString();//开始时间
        String endDate = StringUtils.isNotBlank(queryParam.getString("endDate")) ? queryParam.getString("endDate") : plusDay(LocalDate.now().toString(), 1);//结束时间
        String resultCode = queryParam.getString("resultCode");//运行结果
        StringBuilder matchBuilder = new StringBuilder();
        matchBuilder.append("{$match:{");
        // Only records whose pNodeId is "process" take part in the statistics.
        matchBuilder.append("pNodeId:\"process\",");
        if (StringUtils.isNotBlank(reqApplicationId)) {
            // The id is placed in single quotes inside hand-built JSON, so it goes through
            // escapeJsonValue first.
            matchBuilder.append("applicationId:'" + escapeJsonValue(reqApplicationId) + "',");
        }
        // runProcessSource and resultCode are written unquoted as numbers. The isCreatable checks
        // keep non-numeric text out of the JSON, and a blank or "all" type adds no source
        // condition.
        if (StringUtils.isNotBlank(type) && !"all".equals(type) && NumberUtils.isCreatable(type)) {
            matchBuilder.append("runProcessSource:" + type + ",");
        }
        if (StringUtils.isNotBlank(resultCode) && NumberUtils.isCreatable(resultCode)) {
            matchBuilder.append("resultCode:" + resultCode + ",");
        }
        // Closes the match with a half-open range, startDate inclusive and endDate exclusive.
        // Every optional clause above ends with a comma, so this clause must come last.
        matchBuilder.append("$and:[{\"startDate\":{$gte:\"" + escapeJsonValue(startDate) + "\"}},{\"startDate\":{$lt:\"" + escapeJsonValue(endDate) + "\"}}]");
        matchBuilder.append("}}");
        filtersArray.add(BsonDocument.parse(matchBuilder.toString()));
    }

    @Override
    protected void appendGroupBson(Document queryParam, List<Bson> filtersArray) {
        // The key is read from the request rather than queryParam. Without an applicationId, each
        // output group is one application; with one, each group is one process. The key is also
        // copied back as a top-level field through $max, so statistics can read it with getString.
        String reqApplicationId = RequestUtil.getString("applicationId");//应用ID
        String groupByKey = StringUtils.isBlank(reqApplicationId) ? "applicationId" : "processId";
        filtersArray.add(BsonDocument.parse("{$group:{_id:{" + groupByKey + ":\"$" + groupByKey + "\"},"
                + "totalInCount:{$sum:\"$totalInCount\"},"
                + "totalOutCount:{$sum:\"$totalOutCount\"},"
                + "runCount:{$sum:1},"
                + "successCount:{$sum:{$cond: { if: {$eq: ['$resultCode', 1]}, then: 1, else: 0} }},"
                + "totalReadCount:{$sum:\"$totalReadCount\"}\r\n" +
                ",insertSuccessCount:{$sum:\"$insertSuccessCount\"},"
                + "updateSuccessCount:{$sum:\"$updateSuccessCount\"},"
                + "deleteSuccessCount:{$sum:\"$deleteSuccessCount\"},"
                + "processTotalFailedCount:{$sum:\"$processTotalFailedCount\"}\r\n" +
                ",totalRunTime:{$sum:\"$totalRunTime\"},"
                + "transactionId:{$max:\"$transactionId\"}," + groupByKey + ":{$max:\"$" + groupByKey + "\"}}}"));
    }

    @Override
    protected AggregateIterable<Document> queryData(Document queryParam, List<Bson> filtersArray) throws Exception {
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        return processInstanceDao.getCollection().aggregate(filtersArray);
    }

    @Override
    public int getTotalCount(Document queryParam) throws Exception {
        // The count uses only the match and group stages, so the total is the number of groups,
        // not the number of raw records.
        List<Bson> filtersArray = new ArrayList();
        appendMatchBson(queryParam, filtersArray);
        appendGroupBson(queryParam, filtersArray);
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        int total = getAggregateTotal(filtersArray, processInstanceDao);
        return total;
    }

    @Override
    protected List<Document> statistics(AggregateIterable<Document> queryResult) throws Exception {
        // The id sets from getSetInfo drive one application lookup and one process model lookup
        // for the whole result, not one lookup per row.
        Map<String, Set<String>> setMap = getSetInfo(queryResult);
        Map<String, P_ETLApplicationConfigEntry> application = getApplicationMap(setMap.get("applicationId"));
        Map<String, P_ETLProcessModelConfig> processModel = getProcessModelMap(setMap.get("processId"));
        List<Document> resultDocs = new ArrayList<>();
        for (MongoCursor cursor = queryResult.iterator(); cursor.hasNext(); ) {
            Document doc = (Document) cursor.next();
            String applicationId = doc.getString("applicationId");
            String processId = doc.getString("processId");
            // A group is kept if its processId has a process model or its applicationId has an
            // application. When grouping by application, processId is absent, so only the
            // application check can pass.
            if (Objects.nonNull(processModel) && processModel.containsKey(processId) || Objects.nonNull(application) && application.containsKey(applicationId)) {
                int runCount = doc.getInteger("runCount", 0);
                int successCount = doc.getInteger("successCount", 0);
                long runTime = doc.get("totalRunTime") instanceof Number ? ((Number) doc.get("totalRunTime")).longValue() : 0L;
                Document newDoc = new Document();
                // A missing lookup gives an empty name rather than null.
                newDoc.put("applicationName", (Objects.isNull(application) || !application.containsKey(applicationId) ? "" : application.get(applicationId).getApplicationName()));
                newDoc.put("processName", (Objects.isNull(processModel) || !processModel.containsKey(processId) ? "" : processModel.get(processId).getConfigName()));
                newDoc.put("transactionId", doc.getString("transactionId"));
                newDoc.put("applicationId", applicationId);
                newDoc.put("processId", processId);
                newDoc.put("runCount", runCount);
                newDoc.put("successRunCount", successCount);
                // For example, runCount 5 and successCount 3 give failRunCount 2.
                newDoc.put("failRunCount", (runCount - successCount));
                newDoc.put("totalReadCount", doc.getInteger("totalReadCount", 0));
                newDoc.put("insertSuccessCount", doc.getInteger("insertSuccessCount", 0));
                newDoc.put("updateSuccessCount", doc.getInteger("updateSuccessCount", 0));
                newDoc.put("deleteSuccessCount", doc.getInteger("deleteSuccessCount", 0));
                newDoc.put("processTotalFailedCount", doc.getInteger("processTotalFailedCount", 0));
                // This is the average totalRunTime per run, truncated to an int; for example, 9000
                // / 4 = 2250. runCount is never 0 here because of the $sum:1 in the group.
                newDoc.put("radio", (int) (runTime / runCount));
                resultDocs.add(newDoc);
            }
        }
        return resultDocs;
    }

    /**
     * 转义拼接到JSON字符串中的值
     */
    protected static String escapeJsonValue(String value) {
        // Backslashes are doubled first, so the backslashes added for the quotes are not doubled
        // again. For example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }
}
