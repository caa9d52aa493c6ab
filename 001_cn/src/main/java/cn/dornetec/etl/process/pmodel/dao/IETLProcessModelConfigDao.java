/*
 * Declares the storage operations for process model configurations. Its implementation keeps them
 * in MongoDB. Lookups accept a processId, a document id or a process number (configId). Deletion
 * also removes node, URL, run-time, monitor, queue and dispatch data tied to the process.
 */
package cn.dornetec.etl.process.pmodel.dao;

import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLProcessModelConfigDao extends IBaseDao<P_ETLProcessModelConfig> {
    /**
     * Counts across all applications, with no application filter.
     */
    int getCountByState(String state) throws Exception;

    /**
     * Counts processes whose creator equals userId, restricted by the application filter.
     */
    int getCountByUserId(String applicationId, String userId) throws Exception;

    /**
     * A blank or "*" categoryId means that any category is counted.
     */
    int getCountByCategoryId(String applicationId, String categoryId) throws Exception;

    List<P_ETLProcessModelConfig> listByCategoryId(String applicationId, String categoryId) throws Exception;

    /**
     * A 24-character value is matched as a processId, and any other value is looked up as a
     * process number.
     */
    P_ETLProcessModelConfig getByProcessId(String processId) throws Exception;

    /**
     * Tries processId first, then the document id.
     */
    P_ETLProcessModelConfig getById(String id) throws Exception;

    P_ETLProcessModelConfig getByProcessConfigId(String configId) throws Exception;

    P_ETLProcessModelConfig getByProcessNo(String processNo) throws Exception;

    /**
     * Returns the sum of the per-object delete results, so objects that are still scheduled add 0.
     */
    int deleteByIds(String ids) throws Exception;

    int deleteByProcessId(String processId) throws Exception;

    int delete(P_ETLProcessModelConfig obj) throws Exception;

    List<P_ETLProcessModelConfig> listByIds(String ids) throws Exception;

    List<P_ETLProcessModelConfig> listAll(String applicationId, String state) throws Exception;

    /**
     * Returns only processes in state "3" whose parentProcessId matches the given value.
     */
    List<P_ETLProcessModelConfig> listDependentSubProcess(String processId) throws Exception;

    Document save(P_ETLProcessModelConfig obj) throws Exception;

    IBasePageBean<P_ETLProcessModelConfig> listByPage(Bson filter) throws Exception;

    List<P_ETLProcessModelConfig> getByProcessIds(Set<String> ids) throws Exception;

    int getCountByFilters(Bson filters) throws Exception;

    int getCount() throws Exception;
}
