package cn.dornetec.framework.cluster.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 集群服务器运行状态的一条记录(serverId, createTime, systemCpuUsage, systemMemoryUse, systemMemoryTotal,
 * jvmHeapMemoryUse, jvmHeapMemoryTotal),服务器状态趋势按小时聚合这些记录
 */
public class P_ClusterServerStatusRecordEntry extends BaseEntry {
}
