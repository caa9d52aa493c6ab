/*
 * Builds a chart-ready series of insert, update, delete and other change counts for a recent time
 * window, read from a MongoDB collection of connector transfer records. The GET handler turns
 * timeType into a bucket unit, a display format and a substring range, then assembles a match,
 * project and group pipeline. getRecordData runs that pipeline and walks back from the current
 * time one bucket at a time, so buckets with no records still appear with zero counts.
 */
package cn.dornetec.cdc.controller;

import cn.dornetec.cdc.dao.IETLCDCDebeziumRecordDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.RequestUtil;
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

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLCDCDebeziumRecordRest", beanName = "实时数据监控", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/cdc/debezium/record")
public class ETLCDCDebeziumRecordRest {


    /**
     * DAO whose getCollection() supplies the transfer-record collection the pipeline runs against.
     */
    private IETLCDCDebeziumRecordDao cdcDebeziumRecordDao;

    @RestConfig(configName = "获得最近的数据传输量", method = "GET", url = "/byTime")
    @Params({
            @Param(id = "debeziumId", name = "链接器", required = false, defaultValue = "")
    })
    public DocAndView getAllProcessDataTransCount(String debeziumId) throws Exception {
        // debeziumType and timeType are read straight from the request rather than from declared
        // params; timeType "1" means hourly buckets, "2" daily, and anything else, including
        // absent, per-minute.
        String debeziumType = RequestUtil.getString("debeziumType");
        String timeType = RequestUtil.getString("timeType");
        // Every branch yields 10, so each returned series always has ten points.
        int cycle = "1".equals(timeType) ? 10 : "2".equals(timeType) ? 10 : 10;//获得的点数
        int calendar = "1".equals(timeType) ? Calendar.HOUR : "2".equals(timeType) ? Calendar.DAY_OF_YEAR : Calendar.MINUTE;
        String format = "1".equals(timeType) ? "HH:00" : "2".equals(timeType) ? "yyyy-MM-dd" : "HH:mm";
        // Start and length for $substr on createTime, chosen to match format: for a stored time
        // laid out as yyyy-MM-dd HH:mm:ss, "11,5" yields HH:mm, "0,10" yields yyyy-MM-dd, and
        // "11,3" yields "HH:", which getRecordData pads to HH:00.
        String mongoFormat = "1".equals(timeType) ? "11,3" : "2".equals(timeType) ? "0,10" : "11,5";
        // Captured once so the walk-back in getRecordData starts from a single instant.
        Date date = new Date();

        // The lower bound is now minus cycle units, e.g. 10 hours back for hourly buckets,
        // formatted as text; the $gt on createTime compares strings, so it orders correctly only
        // when stored times use this same layout.
        String createTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), calendar, -cycle), "yyyy-MM-dd HH:mm:ss");

        List<Bson> filters = new ArrayList<>();
        //debeziumId为空或者为"-1"表示全部
        if (StringUtils.isBlank(debeziumId) || "-1".equals(debeziumId)) {
            filters.add(new Document("$match", new Document("createTime", new Document("$gt", createTime))
                    .append("debeziumType", String.valueOf(debeziumType))));
        } else {
            // A specific connector adds a debeziumId match to the same time and type filter.
            filters.add(new Document("$match", new Document("debeziumId", debeziumId)
                    .append("createTime", new Document("$gt", createTime))
                    .append("debeziumType", String.valueOf(debeziumType))));
        }
        // Keeps only the truncated time key and the four counters; mongoFormat comes from the
        // fixed choices above, never from the request.
        filters.add(BsonDocument.parse("{'$project':{'createTime_1':{$substr:['$createTime'," + mongoFormat + "]},'insertCount':'$insertCount' ,'updateCount':'$updateCount','deleteCount':'$deleteCount' ,'otherCount':'$otherCount'}}"));
        // Sums each counter per truncated time key, so there is one result document per bucket.
        filters.add(BsonDocument.parse("{$group : {_id : {createTime:'$createTime_1'}, insertCount : {$sum : '$insertCount'} , updateCount : {$sum : '$updateCount'} ,deleteCount : {$sum : '$deleteCount'} ,otherCount : {$sum: '$otherCount'}}}"));
        MongoCollection<Document> producerMC = cdcDebeziumRecordDao.getCollection();
        Document doc = getRecordData(producerMC, filters, cycle, date, format, calendar);
        return ViewUtil.getJsonView(doc);

    }

    /**
     * Returns five parallel lists, oldest first, with cycle entries each; the time keys are
     * generated by stepping the date parameter back by calendar, so only grouped results whose key
     * equals one of those formatted steps are used.
     */
    private Document getRecordData(MongoCollection<Document> mc, List<Bson> filters, int cycle, Date date, String format, int calendar) {
        Document doc = new Document();
        List<Integer> insertValues = new ArrayList<Integer>(); /**数据传输量*/
        List<Integer> deleteValues = new ArrayList<Integer>(); /**数据传输量*/
        List<Integer> updateValues = new ArrayList<Integer>(); /**数据传输量*/
        List<Integer> otherValues = new ArrayList<Integer>(); /**数据传输量*/
        List<String> dateValues = new ArrayList<String>();/**日期*/
        // Bucket key to summed count, one map per counter.
        HashMap<String, Integer> insertMap = new HashMap<String, Integer>();
        HashMap<String, Integer> deleteMap = new HashMap<String, Integer>();
        HashMap<String, Integer> updateMap = new HashMap<String, Integer>();
        HashMap<String, Integer> otherMap = new HashMap<String, Integer>();
        /*获得唯一的时间*/

        AggregateIterable<Document> docs = mc.aggregate(filters);
        if (docs != null) {
            MongoCursor cursor = docs.iterator();
            while (cursor.hasNext()) {
                Document document = (Document) cursor.next();
                // The group stage's _id holds the truncated createTime.
                String key = document.get("_id", Document.class).getString("createTime");
                //按小时统计时补齐分钟位，与format保持一致
                if (Calendar.HOUR == calendar) {
                    key = key + "00";
                }
                insertMap.put(key, document.getInteger("insertCount"));
                // deleteMap receives the update total and updateMap the delete total; the reads in
                // the loop below cross them back, so xupdate carries update counts and xdelete
                // carries delete counts.
                deleteMap.put(key, document.getInteger("updateCount"));
                updateMap.put(key, document.getInteger("deleteCount"));
                otherMap.put(key, document.getInteger("otherCount"));
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Example for per-minute buckets at 10:37: keys run 10:37, 10:36, down to 10:28, and any
        // minute absent from the results contributes 0.
        for (int i = 0; i < cycle; i++) {
            String timeKey = DateTimeUtil.formatDateTime(c.getTime(), format);
            int insertValue = insertMap.containsKey(timeKey) ? insertMap.get(timeKey) : 0;
            int updateValue = deleteMap.containsKey(timeKey) ? deleteMap.get(timeKey) : 0;
            int deleteValue = updateMap.containsKey(timeKey) ? updateMap.get(timeKey) : 0;
            int otherValue = otherMap.containsKey(timeKey) ? otherMap.get(timeKey) : 0;

            // Inserting at index 0 while stepping backward leaves each list in ascending time
            // order, with the current bucket last.
            insertValues.add(0, insertValue);

            deleteValues.add(0, deleteValue);
            updateValues.add(0, updateValue);
            otherValues.add(0, otherValue);
            dateValues.add(0, DateTimeUtil.formatDateTime(c.getTime(), format));
            c.add(calendar, -1);
        }
        // xdate lines up index by index with the four count lists.
        doc.put("xdate", dateValues);
        doc.put("xupdate", updateValues);
        doc.put("xinsert", insertValues);
        doc.put("xdelete", deleteValues);
        doc.put("xother", otherValues);
        return doc;
    }
}
