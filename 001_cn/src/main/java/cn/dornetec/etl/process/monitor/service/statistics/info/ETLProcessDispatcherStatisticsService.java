/*
 * Builds the schedule listing from the dispatch project collection, keeping the latest dispatch
 * record for each process. appendMatchBson can add a $match on processName and on a one-day
 * nextRunTime window. appendGroupBson then adds a $sort followed by a $group that takes the last
 * values per processId, and appendSortBson orders the grouped rows. getTotalCount counts the
 * groups using the match and group stages only. statistics keeps rows whose process model still
 * exists and fills in application name, task level, scheduler rule name, and a formatted run time.
 */
package cn.dornetec.etl.process.monitor.service.statistics.info;

import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.process.engine.dao.IETLProcessDispatchProjectDao;
import cn.dornetec.etl.process.monitor.service.statistics.AbstractETLStatisticsPage;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

/**
    * @description 调度进程信息统计查询
    */
@Service
public class ETLProcessDispatcherStatisticsService extends AbstractETLStatisticsPage<Document, AggregateIterable<Document>> {

    @Override
    protected void appendMatchBson(Document queryParam, List<Bson> filtersArray) {
        String nextDate = queryParam.getString("nextDate");//执行时间
        String processName = queryParam.getString("processName");//流程名称
        StringBuilder matchFilter = new StringBuilder();
        matchFilter.append("{$match:{");
        // A blank nextDate becomes today in yyyy-MM-dd form. The value "all" turns the date window
        // off.
        if (StringUtils.isBlank(nextDate)) {
            nextDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        if (StringUtils.isNotBlank(processName)) {
            // The escaping only protects the JSON quoting. The name is still used as a regular
            // expression, so it matches any processName containing it, and regex metacharacters in
            // it keep their meaning.
            matchFilter.append("processName:{$regex:'" + escapeJsonValue(processName) + "'},");
        }
        if (!"all".equals(nextDate) && StringUtils.isNotBlank(nextDate)) {
            // The window runs from nextDate inclusive to the following day exclusive, compared as
            // strings on nextRunTime.
            String nextDateNext = this.plusDay(nextDate, 1);
            matchFilter.append("$and:[{\"nextRunTime\":{$gte:\"" + escapeJsonValue(nextDate) + "\"}},{\"nextRunTime\":{$lt:\"" + escapeJsonValue(nextDateNext) + "\"}}]");
        }
        matchFilter.append("}}");
        // The length 11 equals "{$match:{}}", which means no condition was appended, and in that
        // case no $match stage is added at all.
        if (matchFilter.toString().length() != 11) {
            filtersArray.add(BsonDocument.parse(matchFilter.toString()));
        }
    }

    @Override
    protected void appendGroupBson(Document queryParam, List<Bson> filtersArray) {
        // The $sort is pushed into filtersArray before the $group is built, so the list order
        // becomes $match (if present), then $sort, then $group. _id in the sort makes ties on
        // nextRunTime resolve the same way on every run.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{$group:{");
        stringBuilder.append("_id:{processId:\"$processId\"},");
        // $last takes each field from the last document of the group in pipeline order. The sort
        // before the group puts the latest nextRunTime last.
        filtersArray.add(BsonDocument.parse("{$sort:{nextRunTime:1,_id:1}}"));
        stringBuilder.append("useTime:{\"$last\":\"$useTime\"},");
        stringBuilder.append("nextRunTime:{\"$last\":\"$nextRunTime\"},");
        stringBuilder.append("applicationId:{\"$last\":\"$applicationId\"},");
        stringBuilder.append("processId:{\"$last\":\"$processId\"},");
        stringBuilder.append("jobStartTime:{\"$last\":\"$jobStartTime\"},");
        stringBuilder.append("processName:{\"$last\":\"$processName\"},");

        stringBuilder.append("}}");
        filtersArray.add(BsonDocument.parse(stringBuilder.toString()));
    }

    @Override
    protected void appendSortBson(Document queryParam, List<Bson> filtersArray) {
        // sort and order are read from the request. Only the exact string "DESC" gives -1; a blank
        // order, "ASC", or any other value, including lowercase "desc", gives 1.
        String sort = RequestUtil.getString("sort");
        String order = RequestUtil.getString("order");
        if (StringUtils.isNotBlank(sort)) {
            int orderNum;
            if (StringUtils.isBlank(order)) {
                orderNum = 1;
            } else {
                switch (order) {
                    case "DESC":
                        orderNum = -1;
                        break;
                    case "ASC":
                    default:
                        orderNum = 1;
                }
            }
            // _id:-1 is a secondary key that keeps rows with equal sort values in a fixed order.
            filtersArray.add(BsonDocument.parse("{'$sort':{'" + escapeJsonValue(sort) + "':" + orderNum + ",_id:-1}}"));
        } else {
            // Without a sort field, the latest nextRunTime comes first.
            filtersArray.add(BsonDocument.parse("{'$sort':{nextRunTime:-1,_id:-1}}"));
        }
    }

    @Override
    public int getTotalCount(Document queryParam) throws Exception {
        List<Bson> filtersArray = new ArrayList();
        this.appendMatchBson(queryParam, filtersArray);
        // Sorting does not change the number of groups, so the count skips appendSortBson.
        this.appendGroupBson(queryParam, filtersArray);
        IETLProcessDispatchProjectDao processDispatchProjectDao = BeanFactory.getBean(IETLProcessDispatchProjectDao.class);
        int total = getAggregateTotal(filtersArray, processDispatchProjectDao);
        return total;
    }

    @Override
    protected AggregateIterable<Document> queryData(Document queryParam, List<Bson> filtersArray) throws Exception {
        IETLProcessDispatchProjectDao processDispatchProjectDao = BeanFactory.getBean(IETLProcessDispatchProjectDao.class);
        return processDispatchProjectDao.getCollection().aggregate(filtersArray);
    }

    @Override
    protected List<Document> statistics(AggregateIterable<Document> queryResult) throws Exception {
        List<Document> docs = new ArrayList<>();
        Map<String, Set<String>> setMap = getSetInfo(queryResult);
        Map<String, P_ETLApplicationConfigEntry> applicationMap = getApplicationMap(setMap.get("applicationId"));
        Map<String, P_ETLProcessModelConfig> processModelMap = getProcessModelMap(setMap.get("processId"));
        // The scheduler strategy map is looked up by the process model's expression, not by an id.
        Map<String, P_SchedulerStrategyEntry> schedulerStrategyMap = getSchedulerStrategy();
        for (MongoCursor cursor = queryResult.iterator(); cursor.hasNext(); ) {
            Document doc = (Document) cursor.next();
            P_ETLApplicationConfigEntry application = applicationMap.get(doc.getString("applicationId"));
            P_ETLProcessModelConfig processModel = processModelMap.get(doc.getString("processId"));
            if (Objects.nonNull(processModel)) {//只显示流程模型仍存在的调度信息
                P_SchedulerStrategyEntry schedulerStrategy = schedulerStrategyMap.get(processModel.getExpression());
                Document newDoc = new Document();
                newDoc.put("processName", processModel.getConfigName());
                // A process whose application is not found still appears, with applicationName set
                // to null.
                newDoc.put("applicationName", Objects.nonNull(application) ? application.getApplicationName() : null);
                newDoc.put("taskLevel", processModel.getTaskLevel());
                newDoc.put("jobStartTime", doc.get("jobStartTime"));
                newDoc.put("schedulerStrategy", Objects.nonNull(schedulerStrategy) ? schedulerStrategy.getRuleName() : null);
                // useTime is divided by 1000 and shown with three decimals; for example, 1234
                // becomes "1.234秒".
                newDoc.put("useTime", new DecimalFormat("#0.000").format(doc.getInteger("useTime") / 1000D) + "秒");
                newDoc.put("nextRunTime", doc.getString("nextRunTime"));
                docs.add(newDoc);
            }
        }
        return docs;
    }

    /**
     * 转义拼接到JSON字符串中的值
     */
    protected static String escapeJsonValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the escape characters added for
        // quotes are not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }
}
