package cn.dornetec.framework.cluster.dao.impl.mongo;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusRecordDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusRecordEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;

/**
 * 集群服务器运行状态记录Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "ClusterServerStatusRecordDao", beanName = "集群服务器运行状态记录Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ClusterServerStatusRecordDaoImpl extends MongoBaseDao<P_ClusterServerStatusRecordEntry> implements IClusterServerStatusRecordDao {
}
