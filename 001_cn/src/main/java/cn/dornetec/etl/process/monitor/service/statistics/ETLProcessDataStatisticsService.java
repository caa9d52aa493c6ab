/*
 * Turns the aggregated ETL data rows from the inherited query into one summary document. Each
 * count field is summed over all rows. The summed in and out counts are divided by the summed run
 * time to give throughput rates, which are rounded to three decimals and scaled by 1000 into
 * integers. The caller gets a one-element list holding the read, insert, update, delete and fail
 * totals and the two scaled rates. A static helper reports whether a count was stored as an
 * Integer or a Long, so each field is read with the matching getter.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.process.monitor.service.statistics.info.ETLProcessDataInfoStatisticsService;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.springframework.stereotype.Service;

@Service
public class ETLProcessDataStatisticsService extends ETLProcessDataInfoStatisticsService{

    @Override
    protected List<Document> statistics(AggregateIterable<Document> queryResult) throws Exception {
        Document result = new Document();
        long readCount = 0,insertCount = 0,updateCount=0,deleteCount=0,failCount=0,inCount=0,outCount=0;
        double totalRunTime = 0;
        double inCountRadio = 0;
        double outCountRadio = 0;

        if(Objects.nonNull(queryResult)){
            try (MongoCursor cursor = queryResult.iterator()) {
            while (cursor.hasNext()){
                Document aggdoc = (Document) cursor.next();
                // Aggregated sums can come back as Integer or Long, so the helper picks getInteger
                // or getLong; reading a value with the wrong getter would throw
                // ClassCastException.
                readCount+=getIntOrLong(aggdoc,"totalReadCount").equals(1)?aggdoc.getInteger("totalReadCount",0):aggdoc.getLong("totalReadCount");
                insertCount+=getIntOrLong(aggdoc,"insertSuccessCount").equals(1)?aggdoc.getInteger("insertSuccessCount",0):aggdoc.getLong("insertSuccessCount");
                updateCount+=getIntOrLong(aggdoc,"updateSuccessCount").equals(1)?aggdoc.getInteger("updateSuccessCount",0):aggdoc.getLong("updateSuccessCount");
                deleteCount+=getIntOrLong(aggdoc,"deleteSuccessCount").equals(1)?aggdoc.getInteger("deleteSuccessCount",0):aggdoc.getLong("deleteSuccessCount");
                failCount+=getIntOrLong(aggdoc,"processTotalFailedCount").equals(1)?aggdoc.getInteger("processTotalFailedCount",0):aggdoc.getLong("processTotalFailedCount");
                inCount+=getIntOrLong(aggdoc,"totalInCount").equals(1)?aggdoc.getInteger("totalInCount",0):aggdoc.getLong("totalInCount");
                outCount+=getIntOrLong(aggdoc,"totalOutCount").equals(1)?aggdoc.getInteger("totalOutCount",0):aggdoc.getLong("totalOutCount");
                // A row without totalRunTime adds 0 to the total.
                totalRunTime+= aggdoc.getInteger("totalRunTime",0);
            }
            }
        }
        // The rates stay 0 when no run time was recorded, so the division never produces Infinity
        // or NaN.
        if(totalRunTime!=0){
            // Example: an inCount of 10 over a totalRunTime of 4 gives 2.5, which is formatted as
            // "2.500" and parsed back to 2.5.
            inCountRadio = Double.valueOf(new DecimalFormat("0.000").format(inCount/totalRunTime));
            outCountRadio = Double.valueOf(new DecimalFormat("0.000").format(outCount/totalRunTime));
        }

        result.put("readCount",readCount);
        result.put("insertCount",insertCount);
        result.put("updateCount",updateCount);
        result.put("deleteCount",deleteCount);
        result.put("failCount",failCount);

        // The three-decimal rate is multiplied by 1000 and truncated to int, so 2.5 is stored as
        // 2500.
        result.put("inCountRadio",(int)(inCountRadio*1000));
        result.put("outCountRadio",(int)(outCountRadio*1000));

        return Arrays.asList(result);
    }


    /**
     * 判断字段值的数值类型
     * @param doc 文档
     * @param key 字段名
     * @return  1:Integer   0:Long   null:字段不存在或不是这两种类型
     */
    public static Integer getIntOrLong(Document doc,String key){
        //处理类型转型问题
        Object countObj = doc.get(key);
        if(!Objects.isNull(countObj)){
            if(countObj instanceof Integer ){
                return 1;
            }
            if(countObj instanceof Long ){
                return 0;
            }
        }
        return null;
    }

}
