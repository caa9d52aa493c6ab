/*
 * Data-access contract for the ETL base controllers. On top of IBaseDao it adds lookup by id and
 * by a comma-separated id list, paging, full listing, saving and delete by field values.
 */
package cn.dornetec.etl.common.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

/****
 *
    * @Description: ETL基础执行Dao
    *
 */

public interface IETLBaseExecDao<T> extends IBaseDao<T> {
    public T getById(String id) throws Exception;

    public List<T> listByIds(String ids) throws Exception;

    public IBasePageBean<T> listByPage() throws Exception;

    public int save(T obj) throws Exception;

    public int deleteByIds(String ids) throws Exception;

    public List<T> listAll() throws Exception;

    public int deleteByKey(String key, Object[] delValue) throws Exception;
}
