/*
 * Declares storage access for cluster server status entries: paged and full listing, listing by
 * cluster flag, lookup by server id, the master server of a cluster, saving, and deletion by ids
 * or of all entries.
 */
package cn.dornetec.framework.cluster.dao;

import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 集群服务器运行状态Dao
 */
public interface IClusterServerStatusDao extends IBaseDao<P_ClusterServerStatusEntry> {

	IBasePageBean<P_ClusterServerStatusEntry> listByPage() throws Exception;

	List<P_ClusterServerStatusEntry> listAll() throws Exception;

	List<P_ClusterServerStatusEntry> listServersByClusterFlag(String clusterFlag) throws Exception;

	P_ClusterServerStatusEntry getByServerId(String serverId) throws Exception;

	/** 集群的主服务器,没有时为null */
	P_ClusterServerStatusEntry getClusterMasterServer(String clusterFlag) throws Exception;

	Document save(P_ClusterServerStatusEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;

	void deleteAll() throws Exception;
}
