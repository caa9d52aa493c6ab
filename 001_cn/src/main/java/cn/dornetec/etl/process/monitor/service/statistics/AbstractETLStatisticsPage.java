/*
 * Adds paging to the statistics template. statisticsPage first asks getTotalCount for the record
 * count. Only when that count is positive does it build the match, group, sort and skip/limit
 * stages, run queryData and fill the request's PageBean with the shaped documents.
 * getAggregateTotal lets subclasses count rows by rerunning their own stages with a $count stage.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.process.monitor.service.IAggreagePage;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.AggregateIterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

public abstract class AbstractETLStatisticsPage<T, R>
    extends
    AbstractETLStatistics<T, R>
    implements IAggreagePage<T> {

  protected void appendPageBoson(
      T queryParam, List<Bson> filtersArray) {
    // Page size and number come from the request, defaulting to 15 and 1; pageSize 15 with pageNo
    // 3 skips 30 and takes 15. Non-numeric values throw NumberFormatException.
    int pageSize = Integer.valueOf(
        RequestUtil.getString("pageSize", "15"));
    int pageNo = Integer.valueOf(
        RequestUtil.getString("pageNo", "1"));
    filtersArray.add(BsonDocument.parse("{$skip:" + (pageSize * (pageNo - 1)) + "}"));
    filtersArray.add(BsonDocument.parse("{$limit:" + pageSize + "}"));
  }

  /**
   * 执行分页统计
   */
  @SuppressWarnings("unchecked")
  public PageBean<Document> statisticsPage(
      T queryParam) throws Exception {
    // The page bean is built from request parameters. Its total is set before any query, so an
    // empty result still reports zero and an empty page list.
    PageBean<Document> pageBean = (PageBean<Document>) RequestUtil.getBean(
        PageBean.class);
    List<Document> pageDocs = new ArrayList<>();
    int totalRecords = getTotalCount(queryParam);
    pageBean.setTotal(totalRecords);
    if (totalRecords > 0) {
      List<Bson> filtersArray = new ArrayList<Bson>();
      appendMatchBson(queryParam, filtersArray);
      appendGroupBson(queryParam, filtersArray);
      appendSortBson(queryParam, filtersArray);
      appendPageBoson(queryParam, filtersArray);
      R queryResult = queryData(queryParam, filtersArray);
      // A result that carries its own paging overrides the total, page number and size set here.
      if (queryResult instanceof IBasePageBean) {
        IBasePageBean iBasePageBean = (IBasePageBean) queryResult;
        pageBean.setTotal(iBasePageBean.getTotal());
        pageBean.setPageNo(iBasePageBean.getPageNo());
        pageBean.setPageSize(iBasePageBean.getPageSize());
      }
      pageDocs = statistics(queryResult);
    }
    pageBean.setPageDocs(pageDocs);
    return pageBean;
  }

  protected int getAggregateTotal(
      List<Bson> filtersArray, IBaseDao dao) throws Exception {
    try {
      // The stages are copied, so the caller's list does not gain the $count stage.
      List<Bson> filtersCountArray = new ArrayList<>(filtersArray);
      filtersCountArray.add(BsonDocument.parse("{'$count': 'count'}"));
      AggregateIterable<Document> dataCountDocs = dao.getCollection()
          .aggregate(filtersCountArray);
      int dataCount = 0;
      // $count emits no document when nothing matches, so dataCount stays 0.
      if (Objects.nonNull(dataCountDocs)) {
        for (Document dataCountDoc : dataCountDocs) {
          dataCount = dataCountDoc.getInteger("count", 0);
        }
      }
      return dataCount;
    } catch (Exception e) {
      // Failures are logged and passed on to the caller.
      LogUtil.info(e.getMessage());
      throw e;
    }
  }
}
