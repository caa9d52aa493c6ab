/*
 * Counts ETL process instances per node, split into job, API and manual runs by runProcessSource.
 * queryData groups instance records with pNodeId "process" in the window by start hour and source,
 * counting documents. getKey joins the hour and the source with an underscore. getXY walks the
 * nodes, adds the counts found under each RunProcessEnum type for each past hour, and labels the
 * nodes, with today's date as the last label.
 */
package cn.dornetec.etl.process.monitor.service.trend;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.monitor.enums.RunProcessEnum;
import cn.dornetec.framework.core.container.BeanFactory;

import com.alibaba.fastjson.JSONArray;
import com.mongodb.client.AggregateIterable;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

@Service
public class ETLProcessTypeTrendService extends AbstractETLTrendStatistics {





    @Override
    protected Document getXY(int showNodeCount,int showNodeHourCount, LocalDateTime startDateTime, Map<String, Document> map)
            throws Exception {
        Document result  = new Document();
        List<Document> typeRunCount = new ArrayList<>();
        // Series order is jobRun, apiRun, manualRun, and each emitted node appends one count to
        // each.
        JSONArray jobRunList = getTypeDocument("jobRun",typeRunCount);
        JSONArray apiRunList = getTypeDocument("apiRun",typeRunCount);
        JSONArray manualRunList = getTypeDocument("manualRun",typeRunCount);
        String  x = "0";
        int sumHour = 0;
        LocalDateTime lastNodeTime =  startDateTime.plusHours(showNodeHourCount);//当前节点结束时间
        List<String> xHorSumList = new ArrayList<>();
        // As in the data trend, these flags sit outside the node loop, so every iteration after
        // the first node beginning after now is skipped.
        boolean runNowHour= false;
        boolean haveInfo = false;
        for(int i = 0;i< showNodeCount;i++) {
            LocalDateTime nodeEndTime =  lastNodeTime;
            int jobRunNodeCount = 0 ;
            int apiRunNodeCount = 0;
            int manualodeCount = 0 ;
            for(int j = 0 ; j< showNodeHourCount;j++) {
                LocalDateTime hourTime =  nodeEndTime.plusHours(j - showNodeHourCount);
                //判断当前时间小于数据库当前小时
                if(hourTime.isAfter(LocalDateTime.now())) {
                    runNowHour = true;
                    haveInfo = j > 0;
                    break;
                }
                String hourTimeStr = hourTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
                // Only keys whose source equals some RunProcessEnum getType() value are looked up;
                // groups with any other source are never read.
                for(RunProcessEnum runProcessEnum : RunProcessEnum.values()) {
                    Document doc =  map.get(hourTimeStr+"_"+runProcessEnum.getType());
                    if(Objects.nonNull(doc)) {
                        int runTypeCount = doc.getInteger("runCount",0);
                        int runType =  ((Document)doc.get("_id")).getInteger("runProcessSource",0);
                        // The bucket is chosen by the stored source, not by the enum: 0 goes to
                        // jobRun, 1 to apiRun, and anything else to manualRun. A group with no
                        // runProcessSource reads as 0 here and in getKey.
                        if(runType == 0) {
                            jobRunNodeCount = jobRunNodeCount + runTypeCount;
                        }else if(runType == 1) {
                            apiRunNodeCount = apiRunNodeCount + runTypeCount;
                        }else {
                            manualodeCount = manualodeCount + runTypeCount;
                        }
                    }
                }
            }
            if(!runNowHour || haveInfo) {
                jobRunList.add(jobRunNodeCount);
                apiRunList.add(apiRunNodeCount);
                manualRunList.add(manualodeCount);
                int nextSumResult = sumHour + showNodeHourCount;
                //假如当前节点时间超出一天将合并x节点设置为目前结点
                if(nextSumResult%24 == 0 || i == (showNodeCount-1)) {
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
        //将最后一天变为当前天
        if(!xHorSumList.isEmpty()) {
            // Example: one day of hourly nodes at 14:30 emits the nodes for hours 00 to 14,
            // labelled "1" to "15", and "15" is then replaced by today's date.
            xHorSumList.remove(xHorSumList.size() -1);
            // This applies only when at least one node has been emitted. With none, the x axis
            // stays empty.
            xHorSumList.add(LocalDate.now().toString());
        }
        result.put("xAxjs",xHorSumList);
        result.put("serjes",typeRunCount);
        return result;
    }

    @Override
    protected String getKey(Document doc) {
        Document idDoc = (Document) doc.get("_id");
        // Matches the hourTimeStr + "_" + type lookup in getXY.
        return idDoc.getString("startTime") + "_" + idDoc.getInteger("runProcessSource",0);
    }
    @Override
    protected AggregateIterable<Document> queryData(Document queryParam) throws Exception {
        String startDate =queryParam.getString("startDate");
        String endDate = queryParam.getString("endDate");
        List<Bson> filtersArray = new ArrayList<>();
        // No processId or applicationId filter is applied here, so every process instance in the
        // window counts.
        filtersArray.add(BsonDocument.parse( "{$match:{\"pNodeId\":\"process\",$and:[{\"startDate\":{$gte:\"" + startDate + "\"}},{\"startDate\":{$lt:\"" + endDate + "\"}}]}}"));
        filtersArray.add(BsonDocument.parse( "{$project:{startTime:{$substr:['$startTime',0,13]},runProcessSource:\"$runProcessSource\",runCount:'$runCount'}}"));
        // The projected runCount is not summed; $sum 1 counts documents, so each group's runCount
        // is the number of instances for that hour and source.
        filtersArray.add(BsonDocument.parse("{$group : {_id : {startTime:'$startTime',runProcessSource:\"$runProcessSource\"}, runCount : {$sum : 1},}}"));
        filtersArray.add(BsonDocument.parse( "{$sort:{\"_id.startTime\":1}}"));
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        return processInstanceDao.getCollection().aggregate(filtersArray);
    }




}
