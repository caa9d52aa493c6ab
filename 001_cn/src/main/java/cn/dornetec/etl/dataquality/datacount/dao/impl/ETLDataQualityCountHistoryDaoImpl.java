/*
 * Stores count-comparison history records in this DAO's Mongo collection by handing each call to
 * MongoUtil or MongoPageUtil. A record links to its rule through the parentId field, and both the
 * paged listing and the bulk delete by rule match that field for equality.
 */
package cn.dornetec.etl.dataquality.datacount.dao.impl;

import cn.dornetec.etl.dataquality.datacount.dao.IETLDataQualityCountHistoryDao;
import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountHistoryLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数量对比历史记录Dao实现类
 */
@BeanConfig(appId = "etl", beanId = "ETLDataQualityCountHistoryDao", beanName = "ETL数量对比历史记录", beanType = "Dao", autowired = false)
public class ETLDataQualityCountHistoryDaoImpl extends MongoBaseDao<P_ETLDataQualityCountHistoryLog> implements IETLDataQualityCountHistoryDao {

    @Override
    public Document save(P_ETLDataQualityCountHistoryLog obj) throws Exception{

        return MongoUtil.save(getCollection(),obj);
    }

    /**
     * Not part of the interface; deleteByIds calls it once per id and counts a result above zero
     * as one removed record.
     */
    public int deleteById(String _id) throws Exception {
        return MongoUtil.deleteById(getCollection(), _id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {

        int i = 0;
       // Splitting on commas turns "a,b,c" into three ids; spaces are not trimmed, so "a, b" looks
       // up " b". A null argument throws before anything is deleted.
       String [] idArray = _ids.split(",");
       for (String id:idArray){
           if (deleteById(id) > 0)
               i++;
       }
       return i;
    }

    @Override
    public int delete(P_ETLDataQualityCountHistoryLog obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_ETLDataQualityCountHistoryLog> listByPage(String parentId) throws Exception {

        return MongoPageUtil.listByPage(this, Filters.eq("parentId",parentId));
    }

    @Override
    public int deleteByParentId(String parentId) throws Exception {
        Bson filters = Filters.eq("parentId",parentId) ;
        return MongoUtil.deleteByFilters(getCollection(),filters);
    }
}
