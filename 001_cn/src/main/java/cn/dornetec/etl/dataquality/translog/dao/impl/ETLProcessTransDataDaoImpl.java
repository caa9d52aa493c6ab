/*
 * Implements the transfer-log queries against MongoDB, choosing the collection per process or per
 * application through ETLProcessDataTransLogUtil. The listing methods read the current request's
 * paging, sort and filter parameters, AND the parsed URL filters with fixed status and key
 * criteria, and run a paged document query. The count methods apply only the fixed criteria.
 */
package cn.dornetec.etl.dataquality.translog.dao.impl;

import cn.dornetec.etl.dataquality.translog.dao.IETLProcessTransDataDao;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl",beanId = "ETLProcessTransDataDao",beanName = "传输日志数据Dao操作类",beanType="Dao",autowired=true,singleton=true,hotMode=true)
public class ETLProcessTransDataDaoImpl extends MongoBaseDao<ETLProcessNodeInstanceEntry> implements IETLProcessTransDataDao {

    @Override
    public IBasePageBean<Document> listLogDataByPage(String processId, String transactionId, String nodeId, int logType) throws Exception {
        // Paging, sort and filter values come from the current request, not from the method
        // arguments.
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();

        //处理默认参数
        Bson defaultFilters = Filters.and(Filters.eq("P_TAG_PROCESSID", processId),Filters.eq("P_TAG_STATUS", logType));
        // A blank or null transactionId or nodeId adds no criterion, so a call with only processId
        // and logType lists every entry of that process with that status.
        if(StringUtils.isNotBlank(transactionId)){
            defaultFilters = Filters.and(defaultFilters, Filters.eq("P_TAG_TRANSACTIONID", transactionId));
        }
        if(StringUtils.isNotBlank(nodeId)){
            defaultFilters = Filters.and(defaultFilters, Filters.eq("P_TAG_NODEID", nodeId));
        }
        // URL filters and the defaults are ANDed, so request filters can narrow the result but
        // never lift the process or status restriction.
        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters, urlSearchFilters, "");
        if (defaultFilters != null) {
            if (filters == null) {
                filters = defaultFilters;
            } else {
                filters = Filters.and(filters, defaultFilters);
            }
        }
        MongoPageParams pageParams = new MongoPageParams();
        //执行查询
        pageParams.setCollection(ETLProcessDataTransLogUtil.getCollectionByProcessId(processId));
        pageParams.setFilters(filters);
        pageParams.setOrderBy(urlSortField);

        // Page number and size keep the MongoPageParams defaults when absent; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection(urlSortDirection);
        // Paging and sorting are carried out by the inherited listDocsByPage.
        return listDocsByPage(pageParams);
    }

    @Override
    public IBasePageBean<Document> listAlllLogDataByPage(String applicationId, int logType) throws Exception {

        PageRequestParams urlParams     = MongoPageUtil.getPageRequestParams();
        String urlPageNo            = urlParams.getPageNo();
        String urlPageSize          = urlParams.getPageSize();
        String urlSortField         = urlParams.getSort();
        String urlSortDirection     = urlParams.getOrder();
        String urlFilters           = urlParams.getFilters();
        String urlSearchFilters     = urlParams.getSearchFilters();
        //处理默认参数
        Bson defaultFilters = Filters.eq("P_TAG_STATUS", logType);
        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters, urlSearchFilters, "");
        if (defaultFilters != null) {
            if (filters == null) {
                filters = defaultFilters;
            } else {
                filters = Filters.and(filters, defaultFilters);
            }
        }
        MongoPageParams pageParams = new MongoPageParams();
        //执行查询
        pageParams.setCollection(ETLProcessDataTransLogUtil.getCollectionByApplicationId(applicationId));
        pageParams.setFilters(filters);
        pageParams.setOrderBy(urlSortField);

        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection(urlSortDirection);
        // Instead of calling listDocsByPage, this fetches a PageBean from BeanFactory and fills in
        // its filter, sort and paging before MongoUtil reads the collection into it.
        IBasePageBean<Document> pageBean = (IBasePageBean) BeanFactory.getBean("PageBean");
        if (pageParams.getFilters() != null) {
            pageBean.setFilterBson(pageParams.getFilters());
        }

        // Sort is applied only when the sort field is not blank. Direction defaults to ascending
        // and becomes -1 only for DESC in any case: sort=createTime with order=desc gives
        // {createTime: -1}, and order=asc or none gives {createTime: 1}.
        int sortDirection = 1;
        if (StringUtils.isNotBlank(pageParams.getOrderBy())) {
            if ("DESC".equalsIgnoreCase(pageParams.getSortDirection())) {
                sortDirection = -1;
            }
            pageBean.setSortBson(new BasicDBObject(pageParams.getOrderBy(), sortDirection));
        }

        pageBean.setPageNo(pageParams.getPageNo());
        pageBean.setPageSize(pageParams.getPageSize());

            MongoUtil.listDocsByPage(pageParams.getCollection(), pageBean);

        return pageBean;
    }

    @Override
    public int getCountByProcessId(String processId, int logType) throws Exception {
        // Uses the same process and status pair as the listing but ignores request filters.
        Bson defaultFilters = Filters.and(Filters.eq("P_TAG_PROCESSID", processId),Filters.eq("P_TAG_STATUS", logType));
        MongoCollection<Document> mc = ETLProcessDataTransLogUtil.getCollectionByProcessId(processId);
        // When no collection is found for the process, the count is 0 and no query runs.
        if(mc != null){
            return MongoUtil.getCount(mc,defaultFilters);
        }
        return 0;
    }

    @Override
    public int getCountByApplicationId(String applicationId, int logType) throws Exception {
        //处理默认参数
        Bson defaultFilters = Filters.and(Filters.eq("P_TAG_APPLICATIONID", applicationId),Filters.eq("P_TAG_STATUS", logType));
        return MongoUtil.getCount(ETLProcessDataTransLogUtil.getCollectionByApplicationId(applicationId),defaultFilters);
    }
}
