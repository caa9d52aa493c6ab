/*
 * Reads and writes the per-server status entries of the cluster in a Mongo collection, which comes
 * from getCollection() of the MongoBaseDao base class, and hands every query to MongoUtil or
 * MongoPageUtil. Servers are grouped by currentServerClusterFlag. The master of a cluster is the
 * entry whose masterServerFlag is the string "true".
 */
package cn.dornetec.framework.cluster.dao.impl.mongo;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 集群服务器运行状态Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "ClusterServerStatusDao", beanName = "集群服务器运行状态Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ClusterServerStatusDaoImpl extends MongoBaseDao<P_ClusterServerStatusEntry> implements IClusterServerStatusDao {

	@Override
	public IBasePageBean<P_ClusterServerStatusEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_ClusterServerStatusEntry> listAll() throws Exception {
		// Sort key serverId with direction 1, so the entries come back in ascending serverId
		// order.
		return MongoUtil.listAllBeans(getCollection(), "serverId", 1, P_ClusterServerStatusEntry.class);
	}

	@Override
	public List<P_ClusterServerStatusEntry> listServersByClusterFlag(String clusterFlag) throws Exception {
		// Only servers of the given cluster are returned, in the same ascending serverId order as
		// listAll.
		return MongoUtil.listBeans(getCollection(), Filters.eq("currentServerClusterFlag", clusterFlag), "serverId", 1, P_ClusterServerStatusEntry.class);
	}

	@Override
	public P_ClusterServerStatusEntry getByServerId(String serverId) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("serverId", serverId), P_ClusterServerStatusEntry.class);
	}

	@Override
	public P_ClusterServerStatusEntry getClusterMasterServer(String clusterFlag) throws Exception {
		// masterServerFlag is stored as text, so the match is on the string "true". An entry that
		// keeps the default "false" is never returned here.
		return MongoUtil.getBean(getCollection(), Filters.and(Filters.eq("currentServerClusterFlag", clusterFlag), Filters.eq("masterServerFlag", "true")),
				P_ClusterServerStatusEntry.class);
	}

	@Override
	public Document save(P_ClusterServerStatusEntry obj) throws Exception {
		return saveBean(obj);
	}
}
