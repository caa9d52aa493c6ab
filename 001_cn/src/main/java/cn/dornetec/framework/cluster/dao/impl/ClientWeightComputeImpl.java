/*
 * Reads this server's weight from config cluster.server.weight, returning "1" when unset; the
 * value is passed on as text without parsing.
 */
package cn.dornetec.framework.cluster.dao.impl;

import cn.dornetec.framework.cluster.dao.IClientWeightCompute;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.ConfigUtil;

/**
 * 本服务器的权重: 配置cluster.server.weight,未配置时为1
 */
@BeanConfig(appId = "core", beanId = "ClientWeightCompute", beanName = "集群服务器权重", beanType = "Service", autowired = false, singleton = true, hotMode = true)
public class ClientWeightComputeImpl implements IClientWeightCompute {

	@Override
	public String getWeight() {
		return ConfigUtil.getConfig("cluster.server.weight", "1");
	}
}
