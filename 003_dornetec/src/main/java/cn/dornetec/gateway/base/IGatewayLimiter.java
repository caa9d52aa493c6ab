package cn.dornetec.gateway.base;

import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;

/**
 * 超过限流的处理信息
 * 
 *
 */
public interface IGatewayLimiter {
	/**
	 * 限流处理信息
	 * @param configObj
	 * @return
	 * @throws Exception
	 */
	public String run(GatewaySecurityConfigEntry configObj) throws Exception;
}
