/*
 * Counts the REST execution entries of one application by state. The pipeline matches action URL
 * config entries whose appId is the query's applicationId and whose beanId is
 * ETLExecuteProcessRest. It then adds the inherited user access stage, groups per state with a
 * count in value, and sorts by count and then state, both descending. statistics replaces each
 * numeric state with its ProcessStateEnum description under name.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.process.monitor.enums.ProcessStateEnum;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.container.BeanFactory;

import com.mongodb.client.AggregateIterable;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

@Service
public class ETLApiStateStatisticsService
    extends
    AbstractETLStatistics<Document, AggregateIterable<Document>> {

  @Override
  protected void appendMatchBson(
      Document queryParam, List<Bson> filtersArray) {
    String applicationId = queryParam.getString("applicationId");
    StringBuilder matchFilter = new StringBuilder("{$match:{");
    // The id is escaped before it is placed in the JSON text; a null id becomes the literal string
    // null.
    matchFilter.append("appId:\"" + escapeJsonValue(applicationId) + "\"");
    matchFilter.append(",beanId:\"ETLExecuteProcessRest\"");
    matchFilter.append("}}");
    filtersArray.add(BsonDocument.parse(matchFilter.toString()));
  }

  @Override
  protected void appendGroupBson(
      Document queryParam, List<Bson> filtersArray) {
    // Both _id and state hold the state; state is kept only so that statistics can read it and
    // then drop it.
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
    IActionUrlConfigDao
        actionUrlConfigDao = BeanFactory.getBean(
        IActionUrlConfigDao.class);
    return actionUrlConfigDao.getCollection()
        .aggregate(filtersArray);
  }

  @Override
  protected List<Document> statistics(
      AggregateIterable<Document> queryResult) throws Exception {
    List<Document> listDocs = new ArrayList<>();
    for (Document aggdoc : queryResult) {
      String stateText = aggdoc.getString("state");
      // The grouped state must be a string of digits, or parseInt throws NumberFormatException.
      // Each output document ends with _id, value and name.
      int state = Integer.parseInt(stateText);
      ProcessStateEnum processStateEnum = ProcessStateEnum.findProcessStateEnum(
          state);
      String des = processStateEnum.getDes();
      aggdoc.put("name", des);
      aggdoc.remove("state");
      listDocs.add(aggdoc);
    }
    return listDocs;
  }
}
