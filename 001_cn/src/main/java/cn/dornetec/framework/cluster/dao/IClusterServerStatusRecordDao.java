package cn.dornetec.framework.cluster.dao;

import cn.dornetec.framework.cluster.model.P_ClusterServerStatusRecordEntry;
import cn.dornetec.framework.core.base.IBaseDao;

/**
 * 集群服务器运行状态记录Dao
 */
public interface IClusterServerStatusRecordDao extends IBaseDao<P_ClusterServerStatusRecordEntry> {
}
