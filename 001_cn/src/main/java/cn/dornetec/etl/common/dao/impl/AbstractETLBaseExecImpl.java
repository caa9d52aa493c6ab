/*
 * Mongo-backed implementation of the ETL DAO contract. Each method works on the collection from
 * getCollection() and converts documents to the entity class obtained from getClazz() at
 * construction. The actual queries are delegated to MongoUtil and MongoPageUtil.
 */
package cn.dornetec.etl.common.dao.impl;

import cn.dornetec.etl.common.dao.IETLBaseExecDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.bson.conversions.Bson;

/****
 *
    * @Description: 抽象执行Dao实现类
    *
 */

public abstract class AbstractETLBaseExecImpl<T> extends MongoBaseDao<T> implements IETLBaseExecDao<T> {
    private Class<T> entityClass = getClazz();

    @Override
    public T getById(String id) throws Exception {
        return MongoUtil.getBeanById(this.getCollection(), id, entityClass);
    }

    @Override
    public int save(T obj) throws Exception {
        Document doc = MongoUtil.save(this.getCollection(), obj);
        // Reports 1 when MongoUtil.save returns a document and 0 when it returns null.
        return Objects.nonNull(doc) ? 1 : 0;
    }

    @Override
    public IBasePageBean<T> listByPage() throws Exception {
        // Passes this DAO itself to the paging helper.
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public List<T> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(this.getCollection(), ids, entityClass);
    }

    @Override
    public List<T> listAll() throws Exception {
        return MongoUtil.listAllBeans(this.getCollection(), entityClass);
    }

    @Override
    public int deleteByKey(String field, Object[] delteValue) throws Exception {
        // Matches documents whose field equals any element of the array. For example, field "id"
        // with {"a","b"} removes both in one delete. The result is whatever
        // MongoUtil.deleteByFilters returns.
        Bson filters = Filters.in(field, delteValue);
        return MongoUtil.deleteByFilters(this.getCollection(), filters);
    }
}
