/*
 * Builds hourly-bucketed trend series over the last few days. statistics turns the day count and
 * requested node count into a node count and hours per node. It writes a date window into the
 * query parameters and calls the subclass's queryData, then indexes the aggregation rows by the
 * subclass's getKey. That map and the node layout go to the subclass's getXY, whose document is
 * returned.
 */
package cn.dornetec.etl.process.monitor.service.trend;

import com.alibaba.fastjson.JSONArray;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public abstract class AbstractETLTrendStatistics {

    protected abstract AggregateIterable<Document> queryData(Document queryParam) throws Exception ;

    protected abstract Document getXY(int showNodeCount,int showNodeHourCount,LocalDateTime startDateTime,
                                      Map<String, Document> map) throws Exception ;

    //获取KEY
    protected abstract String getKey(Document doc) ;

    /**
     * 按天数与显示结点个数统计趋势数据
     *
     * @param queryParam 查询参数
     */
    public Document statistics(Document queryParam) throws Exception {
       Document result  = new Document();
       // dayType and showNodeCount arrive as numeric strings; a missing or non-numeric value makes
       // Integer.valueOf throw NumberFormatException, and a dayType of 0 fails at the modulo
       // below.
       int dayType = Integer.valueOf(queryParam.getString("dayType"));//几日内
       int showNodeCount =  Integer.valueOf(queryParam.getString("showNodeCount"));//显示结点个数
       if(dayType == 1) {
           showNodeCount = 24;
       }else {
           if(showNodeCount%dayType != 0) {
               if(showNodeCount < dayType) {
                   showNodeCount = dayType;
               }else {
                   showNodeCount =  dayType*2 ;
               }
           }
       }
       // 当天每个结点包含小时数
       int everyHours =  showNodeCount/dayType ;
       // Example: dayType 3 and 15 nodes give 5 nodes a day, so 24/5 = 4 hours per node, and the
       // count is reset to 3 * 6 = 18 so nodes tile each day exactly; if everyHours exceeds 24 the
       // hour count is 0 and showNodeCount is left unchanged.
       int showNodeHourCount = 24/(everyHours == 0 ? 1:everyHours);//显示结点小时个数
       if(everyHours > 0 && showNodeHourCount > 0) {
           showNodeCount = dayType * (24/showNodeHourCount);
       }
       // The window is whole days: with dayType 3 it runs from two days ago at 00:00 up to, but
       // not including, tomorrow; the ISO date strings must be put into queryParam before
       // queryData, which reads them back.
       LocalDate startDate = LocalDate.now().plusDays(-(dayType-1));
       LocalDate endDate = LocalDate.now().plusDays(1);
       LocalDateTime startDateTime = startDate.atTime(0,0);
       queryParam.put("startDate",startDate.toString());
       queryParam.put("endDate",endDate.toString());
       AggregateIterable<Document> data = queryData(queryParam);
       Map<String,Document> dataMap = convereMap(data);
       result =  getXY( showNodeCount, showNodeHourCount, startDateTime,dataMap);
        return result;
    }
    private Map<String,Document> convereMap(AggregateIterable<Document> data){
       Map<String,Document> map = new HashMap<>();
       MongoCursor cursor = data.iterator();
       while (cursor.hasNext()) {
           Document doc = (Document) cursor.next();
           // A later row with the same key replaces the earlier one.
           map.put(getKey(doc),doc);
       }
       return map;
    }

    /**
     * Returns the series' live data array so getXY can fill it after registering; the call order
     * sets the series order in the list.
     */
    protected JSONArray getTypeDocument(String name,List<Document> statictisList){
        JSONArray list = new JSONArray();
        Document doc  = new Document();
        doc.put("name",name);
        doc.put("data",list);
        statictisList.add(doc);
        return list;
    }

}
