package cn.dornetec.framework.config.service;

import cn.dornetec.framework.core.util.LogUtil;

/**
 * 服务发现的本地缓存
 */
public class DiscoveryLocalCacheMgr {

	/**
	 * 启动时更新本地缓存的初始数据。本地缓存的服务发现数据在使用时从数据库读取,这里没有需要预先载入的数据
	 */
	public static void updateInitCacheData() {
		LogUtil.info("提示:服务发现本地缓存已初始化");
	}
}
