/*
 * Stores comparison log records in the DAO's Mongo collection. Each log carries the id of its rule
 * in parentId, which is how listByPage and deleteByParentId select one rule's logs. deleteByIds
 * loops over deleteById and counts only the removals that matched a document.
 */
package cn.dornetec.etl.dataquality.metachange.dao.impl;

import cn.dornetec.etl.dataquality.metachange.dao.IETLQualityMetaChangeLogDao;
import cn.dornetec.etl.dataquality.metachange.model.P_ETLQualityMetaChangeLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLQualityMetaChangeLog", beanName = "ETL元数据检测对比记录", beanType = "Dao", autowired = false)
public class ETLQualityMetaChangeLogImpl extends MongoBaseDao<P_ETLQualityMetaChangeLog> implements IETLQualityMetaChangeLogDao {

    @Override
    public Document save(P_ETLQualityMetaChangeLog obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    /**
     * Not part of the interface; it returns the removal count from MongoUtil, and deleteByIds
     * tests that count for more than zero.
     */
    public int deleteById(String _id) throws Exception {
        return MongoUtil.deleteById(getCollection(), _id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Ids come comma-separated. The count is the number of documents removed: "a,b" gives 0
        // if neither exists.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            if (this.deleteById(id) > 0)
                i++;
        }
        return i;
    }

    @Override
    public int delete(P_ETLQualityMetaChangeLog obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_ETLQualityMetaChangeLog> listByPage(String parentId) throws Exception {
        // Pages only the logs of one rule, matched exactly on parentId.
        return MongoPageUtil.listByPage(this, Filters.eq("parentId", parentId));
    }

    @Override
    public int deleteByParentId(String parentId) throws Exception {
        // Deletes all logs of one rule with a single filter call, so the returned count may be
        // greater than one.
        Bson filters = Filters.eq("parentId", parentId);
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }
}
