/*
 * Stores run history logs of content quality rules in this DAO's own collection, linking each
 * entry to its rule through the parentId field that listing and bulk deletion filter on.
 */
package cn.dornetec.etl.dataquality.datacontent.dao.impl;

import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentHistoryDao;
import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentHistoryLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 *  ETL数据表内容质量分析历史记录管理
 */
@BeanConfig(appId = "etl",beanId="ETLDataQualityContentHistoryDao",autowired = false,beanName = "ETL数据质量分析历史记录", beanType = "Dao")
public class ETLDataQualityContentHistoryDaoImpl extends MongoBaseDao<P_ETLDataQualityContentHistoryLog> implements IETLDataQualityContentHistoryDao {

    @Override
    public Document save(P_ETLDataQualityContentHistoryLog obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    /**
     * Deletes by _id; its result is what deleteByIds tests to decide whether an id counts.
     */
    public int deleteById(String _id) throws Exception{
        return MongoUtil.deleteById(getCollection(),_id);
    }

    /**
     * The count is the number of documents removed.
     */
    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        String ids[] = _ids.split(",");
        for (String id :ids){
            // An id that matches nothing adds nothing, so "a,b" where only a exists returns 1.
            if (deleteById(id) > 0)
                i++;
        }
        return i;
    }

    @Override
    public int delete(P_ETLDataQualityContentHistoryLog obj) throws Exception{
        return MongoUtil.deleteByBean(getCollection(),obj);
    }

    @Override
    public IBasePageBean<P_ETLDataQualityContentHistoryLog> listByPage(String parentId) throws Exception{
        // Paging is delegated to MongoPageUtil on this DAO, with parentId as the fixed filter.
        return MongoPageUtil.listByPage(this, Filters.eq("parentId",parentId));
    }

    @Override
    public int deleteByParentId(String parentId) throws Exception{
        // Removes all history of one rule in a single filtered delete.
        Bson filters =  Filters.eq("parentId", parentId);
        return MongoUtil.deleteByFilters(getCollection(),filters);
    }
}
