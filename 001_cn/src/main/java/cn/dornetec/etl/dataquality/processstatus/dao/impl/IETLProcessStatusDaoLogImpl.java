/*
 * Stores the log entries written by each rule check, tying every entry to its rule through
 * parentId. listByPage shows one rule's history by matching that field. deleteByParentId clears
 * the same set when the rule dao deletes a rule.
 */
package cn.dornetec.etl.dataquality.processstatus.dao.impl;

import cn.dornetec.etl.dataquality.processstatus.dao.IETLProcessStatusDaoLog;
import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessStatusDaoLog", beanName = "ETL流程状态检测历史记录", beanType = "Dao", autowired = false)
public class IETLProcessStatusDaoLogImpl extends MongoBaseDao<P_ETLProcessStatusLog> implements IETLProcessStatusDaoLog {


    @Override
    public Document save(P_ETLProcessStatusLog obj) throws Exception {
        return MongoUtil.save(this.getCollection(), obj);
    }

    public int deleteById(String _id) throws Exception {
        return MongoUtil.deleteById(this.getCollection(), _id);
    }


    /**
     * Counts removed documents, so ids that do not exist are not counted.
     */
    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Ids are split on commas without trimming, so spaces after commas become part of the
        // looked-up id.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            if (this.deleteById(id) > 0)
                i++;
        }
        return i;
    }

    @Override
    public int delete(P_ETLProcessStatusLog obj) throws Exception {
        // Deletes by matching the bean instead of by its id alone.
        return MongoUtil.deleteByBean(this.getCollection(), obj);
    }


    @Override
    public IBasePageBean<P_ETLProcessStatusLog> listByPage(String parentId) throws Exception {
        return MongoPageUtil.listByPage(this, Filters.eq("parentId", parentId));
    }

    @Override
    public int deleteByParentId(String parentId) throws Exception {
        Bson filters = Filters.eq("parentId", parentId);
        // Returns the count of entries removed, which is zero for a rule with no history.
        return MongoUtil.deleteByFilters(this.getCollection(), filters);
    }
}
