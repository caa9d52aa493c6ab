/*
 * Declares storage operations for process node properties. Each node belongs to one process, and
 * within it is identified by a node id stored as pNodeId.
 */
package cn.dornetec.etl.process.pmodel.dao;

import cn.dornetec.etl.process.pmodel.model.P_ETLProcessNodeConfig;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

public interface IETLProcessNodeDao extends IBaseDao<P_ETLProcessNodeConfig> {

    Document getById(String id) throws Exception;
    /**
     * Finds a single node by its process and its node id.
     */
    Document getByNodeId(String processId,String nodeId) throws Exception;
    Document getStartNode(String processId) throws Exception;
    List<Document> listByProcessId(String processId) throws Exception;
    int delete(P_ETLProcessNodeConfig obj) throws Exception;
    int deleteByNodeId(String processId,String nodeId) throws Exception;
    /**
     * Takes only a processId and removes every node of that process.
     */
    int deleteByNodeId(String processId) throws Exception;
    int deleteByIds(String ids) throws Exception;

    Document save(Document doc) throws Exception;

    /** 节点属性保存在的Mongo表 */
    String getTableName();
}
