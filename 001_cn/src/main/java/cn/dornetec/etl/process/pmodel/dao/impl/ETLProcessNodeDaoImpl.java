/*
 * Stores process node properties in MongoDB. Each node is identified by its processId together
 * with its pNodeId, and is returned as a raw Document. Nodes can be removed one at a time, by a
 * list of node ids, or all together for a whole process. The start node is the one whose pNodeType
 * is "start".
 */
package cn.dornetec.etl.process.pmodel.dao.impl;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessNodeConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl",beanId = "ETLProcessNodeDao",beanName = "流程节点属性Dao实例类",beanType = "Dao",autowired = true,singleton = true,hotMode = true)
public class ETLProcessNodeDaoImpl extends MongoBaseDao<P_ETLProcessNodeConfig> implements IETLProcessNodeDao {
    @Override
    public Document getById(String id) throws Exception {
        // Looks the node up by its document id, not by its pNodeId.
        return MongoUtil.getDocById(getCollection(),id);
    }

    @Override
    public Document getByNodeId(String processId,String nodeId) throws Exception {
        // Both conditions are required, because the same pNodeId may appear in different
        // processes.
        Bson filters = Filters.and(Filters.eq("processId",processId),Filters.eq("pNodeId",nodeId));
        return MongoUtil.getDoc(getCollection(),filters);
    }

    @Override
    public List<Document> listByProcessId(String processId) throws Exception {
        Bson filters = Filters.eq("processId",processId);
        return MongoUtil.listDocs(getCollection(),filters);
    }

    @Override
    public int deleteByNodeId(String processId,String nodeId) throws Exception {
        // nodeId may hold several comma-separated node ids
        String[] nodeIdArray = nodeId.split(",");
        List<Bson> filtersArray = new ArrayList<>();
        for(String nid:nodeIdArray) {
            filtersArray.add(Filters.eq("pNodeId", nid));
        }
        // The per-id equality filters are combined into one OR filter.
        Bson orBsonArray = MongoFiltersUtil.getOrBsonByBsonArray(filtersArray);
        // The OR is combined with processId, so only nodes of this process are deleted. For
        // example, processId p with "a,b" removes nodes a and b of p.
        Bson filters = Filters.and(Filters.eq("processId",processId),orBsonArray);
        return  MongoUtil.deleteByFilters(getCollection(),filters);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(),ids);
    }

    @Override
    public Document save( Document doc) throws Exception {
        return MongoUtil.save(getCollection(),doc);
    }

    @Override
    public Document getStartNode(String processId) throws Exception {
        // getDoc returns a single document even if more than one node of the process is marked as
        // the start node.
        Bson filters = Filters.and(Filters.eq("processId",processId),Filters.eq("pNodeType","start"));
        return MongoUtil.getDoc(getCollection(),filters);
    }

    @Override
    public int deleteByNodeId(String processId) throws Exception {
        // Every node of the process is removed. The config DAO calls this when it deletes a
        // process.
        Bson filters = Filters.eq("processId",processId);
        return  MongoUtil.deleteByFilters(getCollection(),filters);
    }

    @Override
    public int delete(P_ETLProcessNodeConfig obj) throws Exception {
        // Deletes by the bean itself, whereas the other delete methods work from ids or filters.
        return MongoUtil.deleteByBean(getCollection(), obj);
    }
}
