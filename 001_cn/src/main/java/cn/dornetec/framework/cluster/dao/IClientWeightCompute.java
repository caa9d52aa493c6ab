package cn.dornetec.framework.cluster.dao;

/**
 * 本服务器在集群负载均衡中的权重
 */
public interface IClientWeightCompute {

	/** 权重,为整数 */
	String getWeight();
}
