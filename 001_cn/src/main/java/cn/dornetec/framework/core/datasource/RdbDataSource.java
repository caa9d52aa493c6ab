/*
 * Caches JDBC DataSource pools by configId in a public concurrent map. getDataSource loads the
 * configuration through the DAO bean, has DataSourceConnector build the pool and registers it.
 * DataSourceConnector also removes failed entries straight from dsMap.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 关系数据库的链接池,按数据源的configId保存
 */
public class RdbDataSource {

	public static final Map<String, DataSource> dsMap = new ConcurrentHashMap<String, DataSource>();

	public static Map<String, DataSource> getDataSourceCacheMap() {
		return dsMap;
	}

	/** 已链接的链接池的configId */
	public static Set<String> getDataSourceConfigIds() {
		// Returns a copy, so later connects or removals do not change the caller's set.
		return new HashSet<String>(dsMap.keySet());
	}

	public static void regDataSource(String configId, DataSource dataSource) {
		dsMap.put(configId, dataSource);
	}

	/**
	 * 数据源的链接池,还没有时按其配置创建;不是链接池的数据源(如JDBC短链接)为null
	 */
	public static synchronized DataSource getDataSource(String configId) throws Exception {
		DataSource dataSource = dsMap.get(configId);
		if (dataSource == null) {
			P_DataSourceConfig config = getDataSourceConfig(configId);
			// Returns null for non-RDB configurations and caches nothing, so each such call
			// queries the configuration again.
			dataSource = DataSourceConnector.connectDataSource(config);
			if (dataSource != null) {
				regDataSource(configId, dataSource);
			}
		}
		return dataSource;
	}

	/** 数据源的配置,没有时抛出异常 */
	public static P_DataSourceConfig getDataSourceConfig(String configId) throws Exception {
		// RedisDataSource uses this same lookup for its configurations.
		P_DataSourceConfig config = BeanFactory.getBean(IDataSourceConfigDao.class).getByConfigId(configId);
		if (config == null) {
			throw new Exception("数据源(" + configId + ")不存在!");
		}
		return config;
	}
}
