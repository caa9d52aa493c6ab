/*
 * Counts the process nodes of one application by their dbConnIdParentFlag value, leaving out nodes
 * where it is null or an empty string. The grouped rows are sorted by count and then by flag, both
 * descending. statistics moves the flag into name, so each output has _id, value and name.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.framework.core.container.BeanFactory;

import com.mongodb.client.AggregateIterable;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

@Service
public class ETLDataSourceStatisticsService
    extends
    AbstractETLStatistics<Document, AggregateIterable<Document>> {

  @Override
  protected void appendMatchBson(
      Document queryParam, List<Bson> filtersArray) {
    String applicationId = queryParam.getString("applicationId");
    StringBuilder matchFilter = new StringBuilder("{$match:{");
    // The two $ne tests sit in separate objects under $and, so both a null flag and an
    // empty-string flag are excluded; the application id is escaped first.
    matchFilter.append(
        "$and:[{dbConnIdParentFlag:{$ne: null}},{dbConnIdParentFlag:{$ne: \"\"}}]," + "applicationId:\"" + escapeJsonValue(applicationId) + "\"}}");
    filtersArray.add(BsonDocument.parse(matchFilter.toString()));
  }

  @Override
  protected void appendGroupBson(
      Document queryParam, List<Bson> filtersArray) {
    // value counts the nodes per flag; the $max copy of the flag exists only so that statistics
    // can move it to name.
    filtersArray.add(BsonDocument.parse(
        "{$group:{_id:\"$dbConnIdParentFlag\",dbConnIdParentFlag:{$max:'$dbConnIdParentFlag'},value:{$sum:1}}}"));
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
    IETLProcessNodeDao
        processNodeDao = BeanFactory.getBean(
        IETLProcessNodeDao.class);
    return processNodeDao.getCollection()
        .aggregate(filtersArray);
  }

  @Override
  protected List<Document> statistics(
      AggregateIterable<Document> queryResult) throws Exception {
    List<Document> listDocs = new ArrayList<>();
    for (Document aggdoc : queryResult) {
      // remove returns the flag's value, so this one line renames the field.
      aggdoc.put("name", aggdoc.remove("dbConnIdParentFlag"));
      listDocs.add(aggdoc);
    }
    return listDocs;
  }
}
