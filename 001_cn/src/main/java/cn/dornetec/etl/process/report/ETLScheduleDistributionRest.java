/*
 * Counts how many process instances started in each minute of a recent window, for a distribution
 * chart. The pipeline filters process records newer than now minus `minute`, cuts startTime to its
 * first 16 characters, and counts documents per minute. A backward walk over the window then turns
 * those counts into parallel "date" and "data" lists, oldest-first, filling minutes with no starts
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
 * 流程调度次数统计报表
 */
@BeanConfig(appId = "etl", beanId = "ETLScheduleDistributionRest",
        beanName = "流程调度情况分布图", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/report")
public class ETLScheduleDistributionRest {
    /**
     * This class never assigns the field, and the endpoint calls getCollection on it, so it must
     * be set before a request is served.
     */
    private IETLProcessInstanceDao processInstanceDao;
    @RestConfig(configName = "获得最近指定分钟数的流程调度次数", method = "GET", url = "/schedule/distribution")
    @Params({
        @Param(id = "minute", name = "统计周期默认60分钟", defaultValue = "60", required = true)
    })
    public DocAndView getLastMinuteAccessStatis(int minute) throws Exception {
        List<String> dateValues = new ArrayList<>();
        List<Integer> dataValues = new ArrayList<>();

        // The start is formatted as zero-padded "yyyy-MM-dd HH:mm:ss" so that the text comparison
        // in $match follows time order.
        String startTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),Calendar.MINUTE,-minute),
                "yyyy-MM-dd HH:mm:ss");
        MongoCollection<Document> mc = this.processInstanceDao.getCollection();
        List<Bson> filters = new ArrayList<Bson>();
        filters.add(BsonDocument.parse("{'$match':{'pNodeType':'process','startTime':{$gt:'" + startTime + "'}}}"));
        // 截取到分钟，按分钟统计调度次数
        filters.add(BsonDocument.parse("{'$project':{'startTime':{$substr:['$startTime',0,16]}}}"));
        // $sum:1 counts documents rather than adding a field. _id is the bare minute string here,
        // which is why it is read with getString below.
        filters.add(BsonDocument.parse("{$group : {_id : '$startTime', total : {$sum : 1}}}"));
        AggregateIterable<Document> docs = mc.aggregate(filters);

        HashMap<String,Integer> performanceValueMap = new HashMap<>();
        if(docs!=null) {
            MongoCursor iterator = docs.iterator();
            while(iterator.hasNext()) {
                Document doc = (Document) iterator.next();
                String startTimeValue = doc.getString("_id");
                int performanceValue = doc.getInteger("total");
                performanceValueMap.put(startTimeValue,performanceValue);
            }
        }
        Calendar c = Calendar.getInstance();
        Date nowDate = new Date();
        c.setTime(nowDate);
        int timeValue = 0;
        // The Calendar steps back before formatting, so the slots run from now−1 to now−minute and
        // the current, unfinished minute is left out. For example, minute=3 at 10:30 yields 10:27,
        // 10:28, 10:29.
        for(int i=0;i<minute;i++) {
            c.add(Calendar.MINUTE,-1);
            String timeKey = DateTimeUtil.formatDateTime(c.getTime(),"yyyy-MM-dd HH:mm");
            dateValues.add(0,DateTimeUtil.formatDateTime(c.getTime(),"MM/dd HH:mm"));
            timeValue = 0;
            if (performanceValueMap.containsKey(timeKey)){
                timeValue = performanceValueMap.get(timeKey);
            }
            // Every slot is prepended, with 0 where no starts were counted, so both lists always
            // hold exactly `minute` aligned entries.
            dataValues.add(0,timeValue);
        }
        Document doc = new Document();
        doc.put("date",dateValues);
        doc.put("data",dataValues);
        return ViewUtil.getJsonView(doc);
    }
}
