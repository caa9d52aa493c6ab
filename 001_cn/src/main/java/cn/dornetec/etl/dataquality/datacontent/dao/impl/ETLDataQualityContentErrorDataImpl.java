/*
 * Manages the error rows recorded for one content quality rule in the log database. The collection
 * is not fixed: every operation first loads the parent rule and uses its error data table name, or
 * its table name when that is blank. Rows belong to a rule through the P_ParentRuleId field.
 * Paging reads the request's page, sort and filter parameters, always adds the parent constraint,
 * and fills a PageBean obtained from the bean factory.
 */
package cn.dornetec.etl.dataquality.datacontent.dao.impl;

import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentErrorData;
import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentRuleDao;
import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentRule;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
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

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 *  ETL数据表内容质量分析错误数据管理
 */
@BeanConfig(appId = "etl",beanId="ETLDataQualityContentErrorData",autowired = false,beanName = "ETL数据质量分析历史记录", beanType = "Dao")
public class ETLDataQualityContentErrorDataImpl extends MongoBaseDao<Document> implements IETLDataQualityContentErrorData {

    @Override
    public int deleteByIds(String parentId,String _ids) throws  Exception{
        // i counts every id in the list whether or not a row matched it, so "a,b,c" returns 3.
        int i = 0;
        String ids[] = _ids.split(",");
        for (String id :ids){
            deleteById(parentId,id);
            i++;
        }
        return i;
    }

    private int deleteById(String parentId,String id) throws  Exception{
        // Rows are matched on their "id" field, not "_id", inside the parent rule's collection.
        Bson filters =  Filters.eq("id", id);
        return MongoUtil.deleteByFilters(getmc(parentId),filters);
    }

    @Override
    public IBasePageBean<Document> listByPage(String parentId) throws Exception {
        PageRequestParams urlParams= MongoPageUtil.getPageRequestParams();

        String  urlPageNo            = urlParams.getPageNo();                              //当前页码
        String  urlPageSize          = urlParams.getPageSize();                            //当前显示数量
        String  urlSortField         = urlParams.getSort();                                //排序字段
        String  urlSortDirection     = urlParams.getOrder();                               //排序方向 ASC或者DESC
        String  urlFilters           = urlParams.getFilters();                             //前端传入的条件字符串
        String  urlSearchFilters     = urlParams.getSearchFilters();                       //Search方式条件查询对应的前端传入条件字符串

        // Front-end filters are parsed first; the parent rule condition then becomes the whole
        // filter or is ANDed onto them, so a request cannot list rows tagged with another rule.
        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters,urlSearchFilters,"");
        if(filters==null){
            filters = Filters.eq("P_ParentRuleId",parentId);
        }else{
            filters = Filters.and(filters, Filters.eq("P_ParentRuleId",parentId));
        }
        MongoPageParams pageParams = new MongoPageParams();

        // Resolving the collection reads the parent rule, so each page request costs one rule
        // lookup.
        MongoCollection<Document> mc = getmc(parentId);

        pageParams.setCollection(mc);
        pageParams.setFilters(filters);                      //设置查询条件
        pageParams.setOrderBy(urlSortField);                 //设置根据前端传入field的排序规则
        // Page number and size are applied only when present; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if(StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));       //设置根据前端web请求的当前页码
        }
        if(StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));    //设置根据前端web请求的每页显示记录数
        }
        pageParams.setSortDirection(urlSortDirection);       //设置根据前端传入field的排序规则


        if(pageParams.getCollection()==null){
            throw  new Exception("MongoBaseDao.listByPage.pageParams参数设置错误,collection是必须参数，不能设置为空值!");
        }

        IBasePageBean<Document> pageBean=(IBasePageBean)BeanFactory.getBean("PageBean");
        pageBean.setFilterBson(pageParams.getFilters());
        pageBean.setSqlFields(pageParams.getProjection());

        int sortDirection = 1;

        // Sorting applies only when a sort field is given; "DESC" in any letter case gives -1 and
        // anything else gives ascending 1, so field name with direction desc yields {name: -1}.
        if((StringUtils.isNotBlank(pageParams.getOrderBy()))){
            if(pageParams.getSortDirection().equalsIgnoreCase("DESC")){
                sortDirection = -1;
            }
            pageBean.setSortBson(new BasicDBObject(pageParams.getOrderBy(), sortDirection));
        }

        pageBean.setPageNo(pageParams.getPageNo()); //设置当前页码

        int pageSize = pageParams.getPageSize();

        // A page size of 0 is replaced by DEFAULT_PAGESIZE before paging.
        if(pageSize==0){
            pageSize = DEFAULT_PAGESIZE;
        }
        pageBean.setPageSize(pageSize);

        // The query runs here and fills the same pageBean that is returned.
        MongoUtil.listDocsByPage(pageParams.getCollection(),pageBean);

        return pageBean;
    }

    @Override
    public int deleteByParentId(String parentId) throws  Exception{
        // Only rows tagged with this rule's id are removed, not the whole collection.
        Bson filters =  Filters.eq("P_ParentRuleId", parentId);
        return MongoUtil.deleteByFilters(getmc(parentId),filters);
    }

    /**
     * Example: a rule with no error table name and table name orders resolves to collection orders
     * in the log database.
     */
    private MongoCollection<Document> getmc(String parentId) throws  Exception{
        IETLDataQualityContentRuleDao dataQualityContentRuleDao = BeanFactory.getBean(IETLDataQualityContentRuleDao.class);
        P_ETLDataQualityContentRule ruleObj = dataQualityContentRuleDao.getById(parentId);
        String tableName = ruleObj.getErrorDataTableName();
        if(StringUtils.isBlank(tableName)){
            tableName = ruleObj.getTableName();
        }
        return MongoUtil.getCollection(ETLProcessDataTransLogUtil.getLogDbName(),tableName);
    }

    @Override
    public List<Document> listAll(String parentId) throws  Exception{

        Bson filters =  Filters.eq("P_ParentRuleId", parentId);
        return MongoUtil.listDocs(getmc(parentId),filters);
    }
}
