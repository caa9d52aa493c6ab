/*
 * Counts today's process-level ETL runs by how they were started: through the API, by hand or
 * automatically. The match stage limits the process instance collection to process nodes started
 * on the current date, and to one application when an id is given. The group stage counts
 * instances for each runProcessSource value, and queryData runs both stages as one aggregation.
 * statistics sorts each grouped row into one of three totals and returns them in a single
 * document.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;

import com.aliyun.openservices.shade.org.apache.commons.lang3.StringUtils;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

@Service
public class ETLProcessTypeStatisticsService extends AbstractETLStatistics<Document, AggregateIterable<Document>>{

    @Override
    protected void appendMatchBson(Document queryParam, List<Bson> filtersArray) {
        StringBuilder matchFilter = new StringBuilder();
        String applicationId = queryParam.getString("applicationId");
        matchFilter.append("{'$match':{");
        matchFilter.append("\"pNodeType\":\"process\",");
        // Only runs whose startDate equals today's yyyy-MM-dd string are matched.
        matchFilter.append("\"startDate\":{$eq:'"+DateTimeUtil.getNow("yyyy-MM-dd")+"'},");
        matchFilter.append("}}");
        BsonDocument matchBson = BsonDocument.parse(matchFilter.toString());
        if(StringUtils.isNotBlank(applicationId)){
            // 作为字段值写入，不拼接进 JSON 文本
            matchBson.getDocument("$match").put("applicationId",new BsonString(applicationId));
        }
        filtersArray.add(matchBson);
    }

    @Override
    protected void appendGroupBson(Document queryParam, List<Bson> filtersArray) {
        // Instances that lack runProcessSource come back without a usable source value, and
        // statistics skips them.
        filtersArray.add(BsonDocument.parse("{$group:{_id:{runProcessSource:\"$runProcessSource\"},total:{$sum:1}}}"));
    }

    @Override
    protected AggregateIterable<Document> queryData(Document queryParam, List<Bson> filtersArray) throws Exception {
        IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
        return processInstanceDao.getCollection().aggregate(filtersArray);
    }

    @Override
    protected List<Document> statistics(AggregateIterable<Document> queryResult) throws Exception {
        Document result = new Document();
        long autoRunCount=0,apiRunCount=0,manualRunCount=0;
        // Each row holds one distinct runProcessSource value together with its instance count.
        for(MongoCursor cursor = queryResult.iterator(); cursor.hasNext();){
            Document doc = (Document) cursor.next();
            Document idDoc = (Document) doc.get("_id");
            Integer runProcessSource = idDoc.getInteger("runProcessSource");
            // Rows whose grouped source is null are ignored, so those runs appear in none of the
            // three totals.
            if(Objects.nonNull(runProcessSource)){
                //runProcessSource: 执行方式 1api执行 2手动执行 其余为自动执行
                if(1==runProcessSource){
                    // The $sum count can be an Integer or a Long, so the helper picks the getter
                    // that matches the stored type.
                    apiRunCount+=getIntOrLong(doc,"total").equals(1)?doc.getInteger("total",0):doc.getLong("total");
                }else if(2==runProcessSource){
                    manualRunCount+=getIntOrLong(doc,"total").equals(1)?doc.getInteger("total",0):doc.getLong("total");
                }else{
                    // Any non-null source other than 1 or 2 counts as automatic; for example, a
                    // group with source 0 and a total of 5 adds 5 to autoRunCount.
                    autoRunCount+=getIntOrLong(doc,"total").equals(1)?doc.getInteger("total",0):doc.getLong("total");
                }
            }
        }
        result.put("autoRunCount",autoRunCount);
        result.put("apiRunCount",apiRunCount);
        result.put("manualRunCount",manualRunCount);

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
