/*
 * Builds per-node peaks of system CPU, system memory percentage and JVM heap percentage from
 * cluster server status records. queryData matches records whose createTime lies in the window,
 * optionally for one serverId, and takes per-hour maxima of usage and totals. getKey keys each
 * hourly group. getXY walks the nodes from the window start, keeps the highest value seen across a
 * node's hours for each series, and pairs each emitted node with an x-axis label.
 */
package cn.dornetec.etl.process.monitor.service.trend;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusRecordDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;

import com.alibaba.fastjson.JSONArray;
import com.mongodb.client.AggregateIterable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

/**
 * 服务状态趋势
 */
@Service
public class  ETLProcessServerTrendService extends AbstractETLTrendStatistics {


    @Override
    protected  Document getXY(int showNodeCount,int showNodeHourCount, LocalDateTime startDateTime, 
                               Map<String, Document> map) throws Exception {
        Document result =  new Document();
        String  x = "0";
        int sumHour = 0;
        LocalDateTime lastNodeTime =  startDateTime.plusHours(showNodeHourCount);//当前节点结束时间
        List<Document> serjes = new ArrayList<>();
        // Series are registered in the order CPU, system memory, JVM memory, and each emitted node
        // appends one value to all three.
        JSONArray systemCpuList = getTypeDocument("systemCpu",serjes);//系统CPU
        JSONArray systemMemoryList = getTypeDocument("systemMemory",serjes);//系统内存
        JSONArray jvmMemoryList = getTypeDocument("jvmMemory",serjes);//JVM内存使用情况
        List<String> xHorSumList = new ArrayList<>();
        for(int i = 0;i<showNodeCount;i++) {
            LocalDateTime nodeEndTime =  lastNodeTime;
            long systemCpu = 0;
            int systemMemory = 0;
            int jvmMemory = 0;
            // These flags reset per node here. A skipped node still leaves lastNodeTime unchanged,
            // so each remaining iteration re-examines that same node and is skipped again; a node
            // with some past hours is kept.
            boolean runNowHour = false;
            boolean haveInfo = false;
            for(int j = 0 ; j< showNodeHourCount;j++) {
                // hourTime starts at the node's start, which is nodeEndTime minus
                // showNodeHourCount, and steps by j hours.
                LocalDateTime hourTime =  nodeEndTime.plusHours(j - showNodeHourCount);
                String hourTimeStr = hourTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
                //判断当前时间小于数据库当前小时
                if(hourTime.isAfter(LocalDateTime.now())) {
                    runNowHour = true;
                    haveInfo = j > 0;
                    break;
                }
                Document doc =  map.get(hourTimeStr);
                if(Objects.nonNull(doc)) {
                    // The same 0.1 and 1024 factors scale both use and total, so they cancel in
                    // the ratios below; for the ratio, only a zero total matters.
                    double maxSystemMemoryUse = DocumentUtil.getLong(doc,"maxSystemMemoryUse") * 0.1 / 1024.0 / 1024.0; // 系统内存使用 
                    double maxSystemMemoryTotal = DocumentUtil.getLong(doc,"maxSystemMemoryTotal") * 0.1 / 1024.0 / 1024.0; // 系统内存总数
                    double maxJvmHeapMemoryUse = DocumentUtil.getLong(doc,"maxJvmHeapMemoryUse") * 0.1 / 1024.0 / 1024.0; //JVM内存使用
                    double maxJvmHeapMemoryTotal = DocumentUtil.getLong(doc,"maxJvmHeapMemoryTotal") * 0.1 / 1024.0 / 1024.0; //JVM内存总数
                    int maxSystemCpuUsage = doc.getInteger("maxSystemCpuUsage",0);//系统CPU使用率
                    // A zero total is skipped to avoid dividing by zero, so that hour does not
                    // count toward the memory peak.
                    if(maxSystemMemoryTotal != 0d) {
                        // The ratio is rounded to three decimals with a ROOT-locale format, so the
                        // decimal point is '.', which Double.valueOf needs, and the percentage is
                        // then truncated to int. Example: use 1 and total 3 give "0.333", then
                        // 33.3, which is stored as 33.
                        int systemMemoryUsage = (int) (Double.valueOf(new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(maxSystemMemoryUse/maxSystemMemoryTotal)) *100 );
                        systemMemory = Math.max(systemMemory,systemMemoryUsage);
                    }
                    if(maxJvmHeapMemoryTotal != 0d) {
                        int maxJvmHeapMemoryUsage = (int) (Double.valueOf(new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(maxJvmHeapMemoryUse/maxJvmHeapMemoryTotal)) *100);
                        jvmMemory = Math.max(jvmMemory,maxJvmHeapMemoryUsage);
                    }
                    // CPU takes the highest of the per-hour maxima over the node's hours.
                    systemCpu = Math.max(systemCpu,maxSystemCpuUsage);
                }
            }
            if(!runNowHour || haveInfo) {
                systemCpuList.add(systemCpu);
                jvmMemoryList.add(jvmMemory);
                systemMemoryList.add(systemMemory);
                int nextSumResult = sumHour + showNodeHourCount;
                //假如当前节点时间超出一天将合并x节点设置为目前结点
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
        // The key is the hour prefix from $project. Groups are per hour, over all servers, so each
        // hour has one group with the peaks of its records.
        return doc.getString("createTime");
    }

    @Override
    protected AggregateIterable<Document> queryData(Document queryParam) throws Exception {
        String startDate =queryParam.getString("startDate");
        String endDate = queryParam.getString("endDate");
        String serverId = queryParam.getString("serverId");
        List<Bson> filtersArray = new ArrayList<>();
        StringBuilder matchBuilder = new StringBuilder();
        matchBuilder.append("{$match:{");
        // createTime is compared as a string against yyyy-MM-dd bounds, with the lower bound
        // inclusive and the upper bound exclusive.
        matchBuilder.append( "$and:[{\"createTime\":{$gte:\"" + startDate + "\"}},{\"createTime\":{$lt:\"" + endDate + "\"}}],");
        matchBuilder.append( "}}");
        BsonDocument matchStage = BsonDocument.parse(matchBuilder.toString());
        // 条件值作为字段值加入，避免拼接进查询语句
        if(StringUtils.isNotBlank(serverId)) {
            // A blank serverId leaves every server in the hourly maxima.
            matchStage.getDocument("$match").append("serverId", new BsonString(serverId));
        }
        filtersArray.add(matchStage);
        // Grouping on the first 13 characters of createTime makes one group per hour. Each field
        // takes its own $max, so an hour's use and total may come from different records.
        filtersArray.add(BsonDocument.parse("{$group : {_id : {createTime:{$substr:['$createTime',0,13]}},maxSystemCpuUsage : {$max : \"$systemCpuUsage\"} ," +
                "maxSystemMemoryUse : {$max : \"$systemMemoryUse\"},maxSystemMemoryTotal : {$max : \"$systemMemoryTotal\"} ,maxJvmHeapMemoryTotal : {$max : \"$jvmHeapMemoryTotal\"}," +
                "maxJvmHeapMemoryUse : {$max : \"$jvmHeapMemoryUse\"}  }}"));
        // $project copies the hour prefix to a top-level createTime, which getKey reads; _id is
        // kept, so the sort on _id.createTime still applies.
        filtersArray.add(BsonDocument.parse("{$project:{createTime:{$substr:['$_id.createTime',0,13]},maxSystemCpuUsage:\"$maxSystemCpuUsage\"," +
                "maxSystemMemoryUse : \"$maxSystemMemoryUse\",maxSystemMemoryTotal:\"$maxSystemMemoryTotal\",maxJvmHeapMemoryTotal : \"$maxJvmHeapMemoryTotal\"," +
                "maxJvmHeapMemoryUse : \"$maxJvmHeapMemoryUse\"}}"));
        filtersArray.add(BsonDocument.parse( "{$sort:{\"_id.createTime\":1}}"));
        IClusterServerStatusRecordDao clusterServerStatusRecordDao = BeanFactory.getBean(IClusterServerStatusRecordDao.class);
        return clusterServerStatusRecordDao.getCollection().aggregate(filtersArray);
    }


}
