/*
 * Stores and reads scheduler history log entries in a Mongo collection, where the parentId field
 * ties each entry to its task. Paging and clearing both filter on that field, so one task's log
 * can be listed or removed as a set without touching other tasks' logs.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerHistoryLogDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "SchedulerHistoryLogDao", beanName = "定时调度日志Dao实例类",beanType = "Dao", autowired = false, singleton = true,hotMode = true)
public class SchedulerHistoryLogDaoImpl extends MongoBaseDao<P_SchedulerHistoryLog> implements ISchedulerHistoryLogDao {

    @Override
    public int save(P_SchedulerHistoryLog schedulerHistoryLog) throws Exception {
        Document schedulerHistoryLog_doc = DocumentUtil.bean2Doc(schedulerHistoryLog);
        MongoUtil.setNotSaveDefaultFieldValues(schedulerHistoryLog_doc);
        schedulerHistoryLog_doc = MongoUtil.save(getCollection(), schedulerHistoryLog_doc);
        if (schedulerHistoryLog_doc != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(),ids);
    }

    @Override
    public IBasePageBean<P_SchedulerHistoryLog> listByPage(String taskId) throws Exception {
        return MongoPageUtil.listByPage(this, Filters.eq("parentId",taskId));
    }

    @Override
    public int clear(String taskId) throws Exception {
        Bson filters = Filters.eq("parentId",taskId);
        return MongoUtil.deleteByFilters(getCollection(),filters);
    }
}
