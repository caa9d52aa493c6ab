/*
 * Counts the process model configurations of one application by state. The pipeline matches on
 * applicationId, adds the inherited user access stage, groups per state with a count in value, and
 * sorts by count and then state, both descending. statistics swaps each state for its
 * JudgeStateEnum description under name, leaving _id, value and name.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.process.monitor.enums.JudgeStateEnum;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.framework.core.container.BeanFactory;

import com.mongodb.client.AggregateIterable;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

@Service
public class ETLExecuteTypeStatisticsService
    extends
    AbstractETLStatistics<Document, AggregateIterable<Document>> {

  @Override
  protected void appendMatchBson(
      Document queryParam, List<Bson> filtersArray) {
    String applicationId = queryParam.getString("applicationId");
    StringBuilder matchFilter = new StringBuilder("{$match:{");
    // The id is escaped before it is placed in the JSON text; a null id becomes the literal string
    // null.
    matchFilter.append(
        "applicationId:\"" + escapeJsonValue(applicationId) + "\"}}");
    filtersArray.add(BsonDocument.parse(matchFilter.toString()));
  }

  @Override
  protected void appendGroupBson(
      Document queryParam, List<Bson> filtersArray) {
    // state repeats _id only so that statistics can read and then remove it.
    filtersArray.add(BsonDocument.parse(
        "{$group:{_id:\"$state\",state:{$max:\"$state\"},value:{$sum:1}}}"));
  }

  @Override
  protected void appendSortBson(
      Document queryParam, List<Bson> filtersArray) {
    filtersArray.add(BsonDocument.parse(
        "{$sort:{value:-1,_id:-1}}"));
  }

  @Override
  protected AggregateIterable<Document> queryData(
      Document queryParam, List<Bson> filtersArray)
      throws Exception {
    IETLProcessModelConfigDao
        processModelConfigDao = BeanFactory.getBean(
        IETLProcessModelConfigDao.class);
    return processModelConfigDao.getCollection()
        .aggregate(filtersArray);
  }

  @Override
  protected List<Document> statistics(
      AggregateIterable<Document> queryResult) throws Exception {
    List<Document> listDocs = new ArrayList<>();
    for (Document aggdoc : queryResult) {
      String stateText = aggdoc.getString("state");
      // The state must be stored as a string of digits; a missing or non-numeric state makes
      // parseInt throw NumberFormatException.
      int state = Integer.parseInt(stateText);
      JudgeStateEnum judgeStateEnum = JudgeStateEnum.findJudgeStateEnum(
          state);
      String des = judgeStateEnum.getDes();
      aggdoc.put("name", des);
      aggdoc.remove("state");
      listDocs.add(aggdoc);
    }
    return listDocs;
  }
}
