/*
 * Template for aggregation-based statistics. statisticsExec builds one pipeline list by letting
 * the hooks append stages in a fixed order (match, user access, group, sort), hands it to the
 * subclass's queryData, and shapes the result with statistics. Subclasses override only the hooks
 * they need; the default match and group add nothing, and the default sort orders by _id
 * descending. The remaining helpers collect distinct ids from aggregation output and load
 * application, process model and scheduler records into maps keyed by id.
 */
package cn.dornetec.etl.process.monitor.service.statistics;

import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import com.mongodb.client.AggregateIterable;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * T is the query parameter passed to every hook; R is whatever queryData returns and statistics
 * consumes, such as an AggregateIterable.
 */
public abstract class AbstractETLStatistics<T, R> {

  /**
   * Receives the stages in the order statisticsExec or statisticsPage appended them.
   */
  protected abstract R queryData(T queryParam, List<Bson> filtersArray)
      throws Exception;

  /**
   * 封装统计数据
   */
  protected abstract List<Document> statistics(R queryResult)
      throws Exception;

  /**
   * 封装Match统计条件
   */
  protected void appendMatchBson(T queryParam, List<Bson> filtersArray) {

  }

  /**
   * 封装Group统计条件
   */
  protected void appendGroupBson(
      T queryParam, List<Bson> filtersArray) {

  }

  /**
   * 封装Sort统计条件
   */
  protected void appendSortBson(T queryParam, List<Bson> filtersArray) {
    filtersArray.add(BsonDocument.parse("{'$sort':{_id:-1}}"));
  }

  /**
   * 转义拼接到JSON字符串值中的特殊字符
   */
  protected static String escapeJsonValue(String value) {
    // Backslashes are doubled before quotes are escaped; the other order would double the
    // backslash just added for a quote. Input a"b becomes a\"b, and a null value yields the text
    // null.
    return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * 封装用户统计条件
   */
  protected void appendAuthBson(
      T queryParam, List<Bson> filtersArray) throws Exception {
    // Super admins get no extra stage, and neither does a query parameter that is not a Document.
    if (AppContext.getUserContext().isSystemSuperAdmin()) {

    } else if (queryParam instanceof Document) {
      Document doc = (Document) queryParam;
      String userId = AppContext.getUserId();
      // With an applicationId, the match is on creator: the current user, or all of the
      // application's designers when isDesignerUser holds for it.
      if (doc.containsKey("applicationId")) {
        String currentApplicationId = doc.getString("applicationId");
        IETLApplicationConfigDao ietlApplicationConfigDao = BeanFactory.getBean(
            IETLApplicationConfigDao.class);
        String appDesigner = "";
        P_ETLApplicationConfigEntry appConfigEntry = ietlApplicationConfigDao.getAppByApplicationId(
            currentApplicationId);
        List<String> designer = appConfigEntry.getDesigner();
        if (designer.size() != 0) {
          for (String s : designer) {
            // Each name is followed by "," and the last three characters are then cut, so
            // designers u1 and u2 give u1","u2, which the surrounding [" and "] turn into
            // ["u1","u2"].
            appDesigner = appDesigner + escapeJsonValue(s) + "\",\"";
          }
          appDesigner = appDesigner.substring(0, appDesigner.length() - 3);
        }
        if (ietlApplicationConfigDao.isDesignerUser(appConfigEntry)) {
          userId = appDesigner;
        }
        filtersArray.add(BsonDocument.parse(
            "{$match:{creator:{$in:[\"" + userId + "\"]}}}"));
      } else {
        // Without an applicationId, the match keeps the applications for which isDesignerUser
        // holds; if there are none, the list becomes [""].
        IETLApplicationConfigDao ietlApplicationConfigDao = BeanFactory.getBean(
            IETLApplicationConfigDao.class);
        List<P_ETLApplicationConfigEntry> listApps = new ArrayList<>();
        listApps = ietlApplicationConfigDao.listAllApps();
        Iterator<P_ETLApplicationConfigEntry> it = listApps.iterator();
        String applicationIds = "";
        while (it.hasNext()) {
          P_ETLApplicationConfigEntry appConfig = it.next();
          if (ietlApplicationConfigDao.isDesignerUser(appConfig)) {
            applicationIds = applicationIds + escapeJsonValue(appConfig.getApplicationId()) + "\",\"";
          }
        }
        if (StringUtils.isNotBlank(applicationIds)) {
          applicationIds = applicationIds.substring(0, applicationIds.length() - 3);
        }
        filtersArray.add(BsonDocument.parse(
            "{$match:{applicationId:{$in:[\"" + applicationIds + "\"]}}}"));
      }
    }
  }

  /**
   * 执行统计
   */
  public List<Document> statisticsExec(
      T queryParam) throws Exception {
    // The access stage sits between match and group because after $group the creator and
    // applicationId fields no longer exist to filter on.
    List<Bson> filtersArray = new ArrayList<Bson>();
    appendMatchBson(queryParam, filtersArray);
    appendAuthBson(queryParam, filtersArray);
    appendGroupBson(queryParam, filtersArray);
    appendSortBson(queryParam, filtersArray);
    R queryResult = queryData(queryParam, filtersArray);
    return statistics(queryResult);
  }

  /**
   * 统计返回单个统计信息
   */
  public Document statisticsOne(T queryParam) throws Exception {
    List<Document> docs = statisticsExec(queryParam);
    // Throws IndexOutOfBoundsException when the aggregation yields no documents.
    return docs.get(0);
  }

  /**
   * Names the fields that getSetInfo collects; adding a key here gathers another field.
   */
  protected Map<String, Set<String>> converSetInfo() {
    Map<String, Set<String>> map = new HashMap<>();
    map.put("processId", new HashSet<>());
    map.put("applicationId", new HashSet<>());
    return map;
  }

  protected Map<String, P_ETLApplicationConfigEntry> getApplicationMap(
      Set<String> applicationIdSet) throws Exception {
    IETLApplicationConfigDao
        applicationConfigDao = BeanFactory.getBean(
        IETLApplicationConfigDao.class);
    // Returns null, not an empty map, for a null or empty id set, so callers must check for null
    // before any lookup.
    if (Objects.isNull(applicationIdSet)
        || applicationIdSet.isEmpty()) {
      return null;
    }
    List<P_ETLApplicationConfigEntry> applicationConfigs = applicationConfigDao.getAppByApplicationIds(
        applicationIdSet);
    Map<String, P_ETLApplicationConfigEntry> applicationMap = new HashMap<>();
    for (P_ETLApplicationConfigEntry applicationConfig :
        applicationConfigs) {
      applicationMap.put(applicationConfig.getApplicationId(),
          applicationConfig);
    }
    return applicationMap;
  }

  protected Map<String, P_ETLProcessModelConfig> getProcessModelMap(
      Set<String> processIdSet) throws Exception {
    // Same null rule as getApplicationMap.
    if (Objects.isNull(processIdSet)
        || processIdSet.isEmpty()) {
      return null;
    }
    IETLProcessModelConfigDao
        processModelConfigDao = BeanFactory.getBean(
        IETLProcessModelConfigDao.class);
    List<P_ETLProcessModelConfig> processModelConfigs = processModelConfigDao.getByProcessIds(
        processIdSet);
    Map<String, P_ETLProcessModelConfig> processModelMap = new HashMap<>();
    for (P_ETLProcessModelConfig processModelConfig :
        processModelConfigs) {
      processModelMap.put(processModelConfig.getProcessId(),
          processModelConfig);
    }
    return processModelMap;
  }

  protected Map<String, P_SchedulerStrategyEntry> getSchedulerStrategy()
      throws Exception {
    ISchedulerStrategyDao schedulerStrategyDao = BeanFactory.getBean(
        ISchedulerStrategyDao.class);
    Map<String, P_SchedulerStrategyEntry> schedulerStrategyMap = new HashMap<>();
    List<P_SchedulerStrategyEntry>
        schedulerStrategys = schedulerStrategyDao.listAll();
    for (P_SchedulerStrategyEntry schedulerStrategy : schedulerStrategys) {
      // Reads every strategy with no filter; a repeated rule id keeps the last entry.
      schedulerStrategyMap.put(schedulerStrategy.getRuleId(), schedulerStrategy);
    }
    return schedulerStrategyMap;
  }

  protected Map<String, Set<String>> getSetInfo(
      AggregateIterable<Document> dataInfoDocs) {
    Map<String, Set<String>> converSetInfo = converSetInfo();
    // Each aggregation row adds its string value for every tracked field it contains, so each set
    // holds distinct ids only.
    for (Document dataInfoDoc : dataInfoDocs) {
      for (String key : converSetInfo.keySet()) {
        if (dataInfoDoc.containsKey(key)) {
          converSetInfo.get(key).add(dataInfoDoc.getString(key));
        }
      }
    }
    return converSetInfo;
  }

  protected String plusDay(String date, int plusDay) {
    // Parses yyyy-MM-dd, adds the days (negative values go back) and returns the same ISO form,
    // rolling over month and year ends.
    return LocalDate.parse(date,
        DateTimeFormatter.ofPattern("yyyy-MM-dd")).plusDays(
        plusDay).toString();
  }
}
