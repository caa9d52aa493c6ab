/*
 * Builds per-node totals of read, insert, update, delete and failed counts for ETL process
 * instances. queryData aggregates instance records with pNodeId "process" and a startDate in the
 * window into one group per start hour, optionally narrowed by processId and applicationId. getKey
 * keys each group by that hour string. getXY then walks the nodes from the window start, sums the
 * hours each node covers, and pairs each emitted node with an x-axis label.
 */
package cn.dornetec.etl.process.monitor.service.trend;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.framework.core.container.BeanFactory;

import com.alibaba.fastjson.JSONArray;
import com.mongodb.client.AggregateIterable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

/**
 * ETL数据趋势
 */
@Service
public class ETLProcessDataTrendService extends AbstractETLTrendStatistics {


    @Override
    protected Document getXY(int showNodeCount,int showNodeHourCount, LocalDateTime startDateTime, 
                              Map<String, Document> map) throws Exception  {
        Document result  = new Document();
        List<Document> serjes = new ArrayList<>();
        // The five series are registered in this order, and each emitted node appends one value to
        // every list, so the arrays stay as long as xAxjs.
        JSONArray totalReadCountList = getTypeDocument("totalReadCount",serjes);
        JSONArray insertSuccessCountList = getTypeDocument("insertSuccessCount",serjes);
        JSONArray updateSuccessCountList = getTypeDocument("updateSuccessCount",serjes);
        JSONArray deleteSuccessCountList = getTypeDocument("deleteSuccessCount",serjes);
        JSONArray processTotalFailedCountList = getTypeDocument("processTotalFailedCount",serjes);
        String  x = "0";
        int sumHour = 0;
        LocalDateTime lastNodeTime =  startDateTime.plusHours(showNodeHourCount);//当前节点结束时间
        List<String> xHorSumList = new ArrayList<>();
        // These flags live outside the node loop, so once set they stay set. A skipped node also
        // leaves lastNodeTime in place, so every later iteration meets the same future node and is
        // skipped too. The series therefore ends at the last node that has begun.
        boolean runNowHour = false;
        boolean haveInfo  = false;
        for(int i = 0;i< showNodeCount;i++) {
            LocalDateTime nodeEndTime =  lastNodeTime; 
            int totalReadCount = 0;
            int insertSuccessCount = 0;
            int updateSuccessCount = 0;
            int deleteSuccessCount = 0;
            int processTotalFailedCount = 0;
            // Walks on from the node start, so a 12-hour node ending at 12:00 reads the hour keys
            // 00 up to 11, and a node that has begun shows its hours up to now.
            for(int j = 0 ; j< showNodeHourCount;j++) {
                LocalDateTime hourTime =  nodeEndTime.plusHours(j - showNodeHourCount);
                if(hourTime.isAfter(LocalDateTime.now())) {
                    runNowHour = true;
                    haveInfo = j > 0;
                    break;
                }
                // The pattern yields the same 13-character hour prefix that $project cuts from
                // startTime, so lookups hit only when stored startTime begins in that layout.
                String hourTimeStr = hourTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
                Document doc =  map.get(hourTimeStr);
                // Hours without instances have no group and add nothing; getInteger falls back to
                // 0 for a missing field.
                if(Objects.nonNull(doc)) {
                    totalReadCount = totalReadCount + doc.getInteger("totalReadCount",0);
                    insertSuccessCount = insertSuccessCount + doc.getInteger("insertSuccessCount",0);
                    updateSuccessCount = updateSuccessCount +   doc.getInteger("updateSuccessCount",0);
                    deleteSuccessCount = deleteSuccessCount +  doc.getInteger("deleteSuccessCount",0);
                    processTotalFailedCount = processTotalFailedCount +   doc.getInteger("processTotalFailedCount",0);
                }
            }
            // A node is kept if none of its hours lay after now, or if it had at least one past
            // hour before the break; a node whose first hour is still ahead is dropped.
            if(!runNowHour || haveInfo) {
                totalReadCountList.add(totalReadCount);
                insertSuccessCountList.add(insertSuccessCount);
                updateSuccessCountList.add(updateSuccessCount);
                deleteSuccessCountList.add(deleteSuccessCount);
                processTotalFailedCountList.add(processTotalFailedCount);
                // Labels count hours into the day, and when a node closes a day the label becomes
                // that day's date, since lastNodeTime is then the next midnight. With 12-hour
                // nodes from day D, the first node gives "12" and the second gives D's date, with
                // sumHour back to 0.
                int nextSumResult = sumHour + showNodeHourCount;
                if(nextSumResult%24 == 0) {
                    sumHour = 0;
                    x = lastNodeTime.toLocalDate().plusDays(-1).toString();
                }else {
                    sumHour = sumHour + showNodeHourCount;
                    x = sumHour +"";
                }
                xHorSumList.add(x);
                lastNodeTime = lastNodeTime.plusHours(showNodeHourCount);
            }
        }
        result.put("xAxjs",xHorSumList);
        result.put("serjes",serjes);
        return result;
    }

    @Override
    protected String getKey(Document doc) {
        // _id is the group key document, and its startTime is the hour prefix built in $project.
        Document idDoc = (Document) doc.get("_id");
        return idDoc.getString("startTime");
    }

    @Override
    protected AggregateIterable<Document> queryData(Document queryParam) throws Exception {
        String startDate = queryParam.getString("startDate");
        String endDate = queryParam.getString("endDate");
        String applicationId = queryParam.getString("applicationId");
        String processId = queryParam.getString("processId");
        List<Bson> filtersArray = new ArrayList<>();
        StringBuilder matchBuilder = new StringBuilder();
        matchBuilder.append("{$match:{");
        // Dates compare as strings, so stored startDate must sort like the ISO yyyy-MM-dd values
        // that statistics puts in; the lower bound is inclusive and the upper bound is exclusive.
        matchBuilder.append("\"pNodeId\":\"process\",$and:[{\"startDate\":{$gte:\"" + startDate + "\"}},{\"startDate\":{$lt:\"" + endDate + "\"}}]");
        matchBuilder.append("}}");
        BsonDocument matchStage = BsonDocument.parse(matchBuilder.toString());
        // 条件值作为字段值加入，避免拼接进查询语句
        BsonDocument matchFilter = matchStage.getDocument("$match");
        // A blank id adds no condition; a given id is appended as a BSON string value, and when
        // both are given both must match.
        if (StringUtils.isNotBlank(processId)) {
            matchFilter.append("processId", new BsonString(processId));
        }
        if (StringUtils.isNotBlank(applicationId)) {
            matchFilter.append("applicationId", new BsonString(applicationId));
        }
        filtersArray.add(matchStage);
        // $project keeps only the counts and cuts startTime to its first 13 characters, so $group
        // sums all instances of one hour; $sort orders groups by that hour, though the HashMap
        // built from them does not keep that order.
        filtersArray.add(BsonDocument.parse("{$project:{startTime:{$substr:['$startTime',0,13]},totalReadCount:'$totalReadCount',insertSuccessCount:'$insertSuccessCount'," +
                "updateSuccessCount:'$updateSuccessCount',deleteSuccessCount:'$deleteSuccessCount',processTotalFailedCount:'$processTotalFailedCount'}}"));
        filtersArray.add(BsonDocument.parse("{$group:{_id:{startTime:\"$startTime\"},totalReadCount:{$sum:\"$totalReadCount\"},insertSuccessCount:{$sum:\"$insertSuccessCount\"}," +
                "updateSuccessCount:{$sum:\"$updateSuccessCount\"},deleteSuccessCount:{$sum:\"$deleteSuccessCount\"},processTotalFailedCount:{$sum:\"$processTotalFailedCount\"}}}"));
        filtersArray.add(BsonDocument.parse("{$sort:{\"_id.startTime\":1}}"));
        // The DAO is looked up from the container on every call.
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        return processInstanceDao.getCollection().aggregate(filtersArray);
    }

}
