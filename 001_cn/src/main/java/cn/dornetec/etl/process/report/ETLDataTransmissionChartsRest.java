/*
 * Turns process-instance records from the processInstanceDao collection into chart series of
 * summed success counts. Each endpoint runs a three-stage $match/$project/$group pipeline and
 * folds the grouped rows into a map keyed by a time string. It then walks a Calendar backward from
 * now, one slot at a time, and prepends each slot so that both lists end up oldest-first. The
 * result is JSON with parallel "date" and "data" arrays. The per-minute endpoint keeps only
 * minutes whose total is positive, while the per-day endpoint emits every day and fills empty days
 * with zero.
 */
package cn.dornetec.etl.process.report;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据传输量统计报表
 */
@BeanConfig(appId = "etl", beanId = "ETLDataTransmissionChartsRest",
        beanName = "数据传输量趋势", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/report")
public class ETLDataTransmissionChartsRest {
    /**
     * This class never assigns the field, yet both endpoints call getCollection on it, so it must
     * be set before either request is served.
     */
    private IETLProcessInstanceDao processInstanceDao;
    @RestConfig(configName = "获得最近指定分钟数的数据传输量", method = "GET", url = "/datatransmission/all")
    @Params({
        @Param(id = "minute", name = "统计周期默认60分钟", defaultValue = "60", required = true)
    })
    public DocAndView getAllProcessDataTransCount(int minute) throws Exception {
        List<String> dateValues = new ArrayList<>();
        List<Integer> dataValues = new ArrayList<>();

        // The window start is now minus `minute`, written as zero-padded "yyyy-MM-dd HH:mm:ss".
        // For example, minute=60 at 10:30:15 gives "…09:30:15".
        String startTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),Calendar.MINUTE,-minute),
                "yyyy-MM-dd HH:mm:ss");
        MongoCollection<Document> mc = this.processInstanceDao.getCollection();
        List<Bson> filters = new ArrayList<>();
        // The $gt test compares text, and it follows time order only because both sides use the
        // same zero-padded layout, most significant field first. Records exactly at the window
        // start are excluded.
        filters.add(BsonDocument.parse("{'$match':{'pNodeType':'process','startTime':{$gt:'" + startTime + "'}}}"));
        // 截取到分钟，按分钟汇总成功条数
        filters.add(BsonDocument.parse("{'$project':{'startTime':{$substr:['$startTime',0,16]},'processTotalSuccessCount':'$processTotalSuccessCount'}}"));
        // The group key is a sub-document {startTime: …}, so each row's _id comes back as a
        // Document rather than a plain string.
        filters.add(BsonDocument.parse("{$group : {_id : {startTime:'$startTime'}, total : {$sum : '$processTotalSuccessCount'}}}"));
        AggregateIterable<Document> docs = mc.aggregate(filters);

        HashMap<String,Integer> performanceValueMap = new HashMap<>();
        if(docs!=null) {
            MongoCursor iterator = docs.iterator();
            while(iterator.hasNext()) {
                Document doc = (Document) iterator.next();
                // Minutes whose summed successes are zero or negative are dropped here, so they
                // never reach the map and never appear in the output.
                int total = doc.getInteger("total");
                if (total <= 0){
                    continue;
                }
                Document idDoc = doc.get("_id",Document.class);
                String startTimeValue = idDoc.getString("startTime");
                performanceValueMap.put(startTimeValue,total);
            }
        }
        // The loop starts at the current minute without stepping back first. It covers slots from
        // now back to now minus (minute−1), so the partial minute at the window start is never
        // visited.
        Calendar c = Calendar.getInstance();
        Date nowDate = new Date();
        c.setTime(nowDate);
        int timeValue = 0;
        // 只输出有传输量的分钟
        for(int i=0;i<minute;i++) {
            // The lookup key matches the 16-character prefix kept by $substr in the pipeline. For
            // example, 10:30:42 becomes "yyyy-MM-dd 10:30".
            String timeKey = DateTimeUtil.formatDateTime(c.getTime(),"yyyy-MM-dd HH:mm");
            timeValue = 0;
            if (performanceValueMap.containsKey(timeKey)){
                // The label and the value are prepended together, so the two lists stay aligned
                // and oldest-first. With minute=3 at 10:30 and counts only at 10:30 and 10:28, the
                // result is date [..10:28, ..10:30] with the matching data.
                dateValues.add(0,DateTimeUtil.formatDateTime(c.getTime(),"MM/dd HH:mm"));
                timeValue = performanceValueMap.get(timeKey).intValue();
                dataValues.add(0,timeValue);
            }
            c.add(Calendar.MINUTE,-1);
        }
        Document doc = new Document();
        doc.put("date",dateValues);
        doc.put("data",dataValues);
        return ViewUtil.getJsonView(doc);
    }
    @RestConfig(configName = "按天统计指定流程的数据传输趋势", method = "GET", url = "/datatransmission/processid")
    @Params({
            @Param(id = "day", name = "统计周期默认60分钟", defaultValue = "7", required = true),
            @Param(id = "processId", name = "流程processId", defaultValue = "", required = true)
    })
    public DocAndView getProcessDataTransCount(int day,String processId) throws Exception {
        List<String> dateValues = new ArrayList<>();
        List<Integer> dataValues = new ArrayList<>();

        // The start is today minus `day`, formatted as "yyyy-MM-dd". Because $gt excludes that
        // day, on day D with day=7 the match keeps D−6 through D, which is exactly the seven days
        // the loop below visits.
        String startDate = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),Calendar.DAY_OF_MONTH,-day),
                "yyyy-MM-dd");
        MongoCollection<Document> mc = this.processInstanceDao.getCollection();
        List<Bson> filters = new ArrayList<>();
        // The stage is built as a Document, so processId goes in as a value rather than being
        // spliced into JSON text. With the default empty processId, only records whose processId
        // is "" match.
        filters.add(new Document("$match", new Document("pNodeType","process")
                .append("processId",processId)
                .append("startDate",new Document("$gt",startDate))));
        filters.add(BsonDocument.parse("{'$project':{'startDate':'$startDate','processTotalSuccessCount':'$processTotalSuccessCount'}}"));
        // Rows are grouped by the stored startDate string as is, with no truncation. The per-day
        // lookup below therefore assumes startDate is stored as "yyyy-MM-dd".
        filters.add(BsonDocument.parse("{$group : {_id : {startDate:'$startDate'}, total : {$sum : '$processTotalSuccessCount'}}}"));
        AggregateIterable<Document> docs = mc.aggregate(filters);

        HashMap<String,Integer> performanceValueMap = new HashMap<>();
        if(docs!=null) {
            MongoCursor iterator = docs.iterator();
            while(iterator.hasNext()) {
                Document doc = (Document) iterator.next();
                Document idDoc = doc.get("_id",Document.class);
                String startTimeValue = idDoc.getString("startDate");
                // Unlike the per-minute endpoint, every total is kept here, including zero and
                // negative sums.
                int performanceValue = doc.getInteger("total");
                performanceValueMap.put(startTimeValue,performanceValue);
            }
        }
        Calendar c = Calendar.getInstance();
        Date nowDate = new Date();
        c.setTime(nowDate);
        int timeValue = 0;
        // Every day in the range is emitted, and a missing day gets 0, so the output always has
        // exactly `day` entries. The current day is the last entry.
        for(int i=0;i<day;i++) {
            String timeKey = DateTimeUtil.formatDateTime(c.getTime(),"yyyy-MM-dd");
            dateValues.add(0,DateTimeUtil.formatDateTime(c.getTime(),"yyyy-MM-dd"));
            timeValue = 0;
            if (performanceValueMap.containsKey(timeKey)){
                timeValue = performanceValueMap.get(timeKey);
            }
            dataValues.add(0,timeValue);
            c.add(Calendar.DAY_OF_MONTH,-1);
        }
        Document doc = new Document();
        doc.put("date",dateValues);
        doc.put("data",dataValues);
        return ViewUtil.getJsonView(doc);
    }
}
