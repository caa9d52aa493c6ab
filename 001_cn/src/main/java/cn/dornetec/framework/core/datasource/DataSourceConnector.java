package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.util.LogUtil;

/**
 * 数据源的连接
 */
public class DataSourceConnector {

	/**
	 * 启动时连接初始化的数据源。用户配置的数据源在使用时才连接,平台的Mongo连接已在此前建立
	 */
	public static void connectInitDataSource() {
		LogUtil.info("提示:平台数据源已连接(" + MongoDataSource.getClientMap().keySet() + ")");
	}
}
