/*
 * Counts today's process-level ETL instances by execution state. appendMatchBson limits the
 * collection to process nodes started on the current date, and to one application when an id is
 * given. appendGroupBson adds a stage that counts instances for each combination of resultCode,
 * currentStatus and processTotalFailedCount, and queryData runs this pipeline on the process
 * instance collection. statistics folds the grouped rows into running, finished, warning and error
 * totals, then adds the number of queued tasks waiting to run today.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

/**
 * 任务执行状态统计
 */
@Service
public class ETLProcessStateStatisticsService extends AbstractETLStatistics<Document, AggregateIterable<Document>>{

    @Override
    protected void appendMatchBson(Document queryParam, List<Bson> filtersArray) {
        StringBuilder filterBuilder = new StringBuilder();
        filterBuilder.append("{'$match':{");
        filterBuilder.append("\"pNodeType\":\"process\",");
        // startDate must equal today's yyyy-MM-dd string, so only instances started on the current
        // day are counted.
        filterBuilder.append("\"startDate\":{$eq:'"+DateTimeUtil.getNow("yyyy-MM-dd")+"'},");
        String applicationId = queryParam.getString("applicationId");
        filterBuilder.append("}}");
        BsonDocument matchBson = BsonDocument.parse(filterBuilder.toString());
        if(StringUtils.isNotBlank(applicationId)){
            // 作为字段值写入，不拼接进 JSON 文本
            matchBson.getDocument("$match").put("applicationId",new BsonString(applicationId));
        }
        filtersArray.add(matchBson);
    }

    @Override
    protected void appendGroupBson(Document queryParam, List<Bson> filtersArray) {
        // Grouping on the failed count as well as on status lets statistics separate clean
        // finished runs from warning runs without a second query.
        filtersArray.add(BsonDocument.parse("{$group:{_id:{resultCode:\"$resultCode\",currentStatus:\"$currentStatus\",processTotalFailedCount:\"$processTotalFailedCount\"},total:{$sum:1}}}"));
    }

    @Override
    protected AggregateIterable<Document> queryData(Document queryParam, List<Bson> filtersArray) throws Exception {
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        return processInstanceDao.getCollection().aggregate(filtersArray);
    }

    @Override
    protected List<Document> statistics(AggregateIterable<Document> queryResult) throws Exception {
        Document result = new Document();
        int runningCount = 0;
        int finishCount = 0;
        int warningCount = 0;
        int errorCount = 0;

        if(Objects.nonNull(queryResult)){
            MongoCursor cursor = queryResult.iterator();
            try {
            while (cursor.hasNext()){
                Document aggdoc = (Document) cursor.next();
                Document fileds = (Document) aggdoc.get("_id");

                Integer resultCode = fileds.getInteger("resultCode");
                String currentStatus = fileds.getString("currentStatus");
                Integer processTotalFailedCount = fileds.getInteger("processTotalFailedCount");

                int total = aggdoc.getInteger("total",0);
                // Rows are classified in this order: a current row is running; an ended row with
                // resultCode 0 is an error; otherwise resultCode 1 counts as finished. Any other
                // combination is not counted.
                if("current".equals(currentStatus)){
                    runningCount+=total;
                }else if("end".equals(currentStatus)&&resultCode==0){
                    errorCount+=total;
                }else if(resultCode==1){
                    finishCount+=total;
                    // Warnings are a subset of finished runs: a finished group with a total of 4
                    // and a failed count of 2 adds 4 to finishCount and 4 to warningCount.
                    if(processTotalFailedCount!=0){
                        warningCount+=total;
                    }
                }
            }
            } finally {
                // The cursor is closed in finally, so it is released even if reading a row throws.
                cursor.close();
            }
        }

        IETLProcessTaskQueueDao processTaskQueueDao = BeanFactory.getBean(IETLProcessTaskQueueDao.class);
        // The waiting count is filtered by the request's applicationId, which is read here
        // separately from the queryParam used by the match stage.
        String applicationId = RequestUtil.getString("applicationId");
        // Queue entries with status "0" for today's date are counted as waiting to run.
        int waitRunCount = processTaskQueueDao.geteCountByStatusAndApplication("0",DateTimeUtil.getNow("yyyy-MM-dd"),applicationId);
        result.put("waitRunCount",waitRunCount);
        result.put("runningCount",runningCount);
        result.put("finishCount",finishCount);
        result.put("warningCount",warningCount);
        result.put("errorCount",errorCount);

        return Arrays.asList(result);
    }


}
