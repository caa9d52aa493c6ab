/*
 * Stores process versions as plain Documents in MongoDB. The collection is resolved from the
 * database and table names configured for P_ETLProcessModelVersion. Every method goes through
 * getCollection, so all reads, saves and deletes use that one collection.
 */
package cn.dornetec.etl.process.pmodel.dao.impl;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelVersionDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelVersion;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl",beanId = "ETLProcessModelVersionDao",beanName = "流程版本管理实现类",beanType = "Dao",autowired = true,singleton = true,hotMode = true)
public class ETLProcessModelVersionDaoImpl extends MongoBaseDao<Document> implements IETLProcessModelVersionDao {

    @Override
    public MongoCollection<Document> getCollection() {
        return MongoUtil.getCollection(BeanUtil.getBeanDbName(P_ETLProcessModelVersion.class),BeanUtil.getBeanTableName(P_ETLProcessModelVersion.class));
    }

    @Override
    public Document getById(String id) throws Exception {
        // The version is returned as a raw Document, with no mapping to a bean.
        return MongoUtil.getDocById(getCollection(),id);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // Returns the count reported by MongoUtil for the deleted ids.
        return MongoUtil.deleteByIds(getCollection(),ids);
    }

    @Override
    public Document save( Document doc) throws Exception {
        return MongoUtil.save(getCollection(),doc);
    }

    @Override
    public List<Document> listByIds(String ids) throws Exception {
        return MongoUtil.listDocsByIds(getCollection(),ids);
    }

    @Override
    public IBasePageBean<Document> listByProcessId(String processId) throws Exception {
        Bson filters = Filters.eq("processId",processId);
        // The page comes from MongoPageUtil, using this DAO and a filter on processId.
        return MongoPageUtil.listDocsByPage(this,filters);
    }

    @Override
    public int deleteByProcessId(String processId) throws Exception {
        // Removes every version of the process in one filtered delete.
        Bson filters = Filters.eq("processId",processId);
        return MongoUtil.deleteByFilters(getCollection(),filters);
    }
}
