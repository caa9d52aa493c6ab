/*
 * Stores process debug logs in a MongoDB collection, where a record is addressed by its pair of
 * processId and transactionId. save writes through a filter on that pair, and getByTransactionId
 * reads back with the same filter. Paged listing limits results to the current user's records
 * unless that user is a system super admin.
 */
package cn.dornetec.etl.log.dao.impl.mongo;

import cn.dornetec.etl.log.dao.IETLProcessDebugLogDao;
import cn.dornetec.etl.log.model.P_ETLProcessDebugLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessDebugLogDao",
        beanName="流程调试日记", beanType="Dao",
        autowired = true, singleton = true, hotMode = true)
public class ETLProcessDebugLogDaoImpl  extends MongoBaseDao<P_ETLProcessDebugLog>  implements IETLProcessDebugLogDao {

    public P_ETLProcessDebugLog getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(),id, P_ETLProcessDebugLog.class);
    }
    public Document save(P_ETLProcessDebugLog obj) throws Exception{
        Bson filters = Filters.and(Filters.eq("processId",obj.getProcessId()),
                Filters.eq("transactionId",obj.getTransactionId()));
        // The bean is converted to a Document once, and that same Document serves as the update
        // body and as the return value.
        Document doc = DocumentUtil.bean2Doc(obj);
        MongoUtil.updateByFilters(this.getCollection(), filters, doc, true);
        return doc;
    }
    public IBasePageBean<P_ETLProcessDebugLog> listByPage() throws Exception{
        // A user who is not a super admin gets only records whose creator field equals their user
        // id, while a super admin gets every record.
        if(AppContext.getUserContext().isSystemSuperAdmin() == false) {
            Bson filters = Filters.eq("creator", AppContext.getUserId());
            return MongoPageUtil.listByPage(this, filters);
        } else {
            return MongoPageUtil.listByPage(this);
        }
    }
    public int clear() throws Exception{
        super.deleteAll();
        // Always returns 0, whatever deleteAll removed.
        return 0;
    }
    public P_ETLProcessDebugLog getByTransactionId(String processId, String transactionId) throws Exception{
        // Uses the same two fields as the filter in save, so an entry saved for a pair is read
        // back by that pair.
        Bson filter = Filters.and(Filters.eq("processId",processId),
                Filters.eq("transactionId",transactionId));
        return MongoUtil.getBean(this.getCollection(), filter, P_ETLProcessDebugLog.class);
    }

    @Override
    public int getTotalCount() throws Exception {
        return MongoUtil.getCount(this.getCollection());
    }

}
