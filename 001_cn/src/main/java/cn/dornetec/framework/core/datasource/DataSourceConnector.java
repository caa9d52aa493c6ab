/*
 * Builds JDBC connection pools and direct connections from data source configurations.
 * connectDataSource picks DBCP, Druid or another DataSource class by the configured class name and
 * feeds it properties from getProps. getProps merges the free-text props with the user, decrypted
 * password, url and driver. At startup, connectInitDataSource asks RdbDataSource for each enabled
 * RDB pool, which also caches it, and borrows one connection as a test. If the test fails, it
 * removes and closes that pool. getDriverConnection skips pools and uses DriverManager.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据源的连接
 */
public class DataSourceConnector {

	/**
	 * 启动时连接初始化的数据源: 启用(state为1)的关系数据库链接池。平台的Mongo连接已在此前建立
	 */
	public static void connectInitDataSource() {
		LogUtil.info("提示:平台数据源已连接(" + MongoDataSource.getClientMap().keySet() + ")");
		try {
			// The DAO comes from BeanFactory, so its bean must already be registered; a missing
			// bean or a failed query lands in the outer catch and ends the loop.
			for (P_DataSourceConfig config : BeanFactory.getBean(IDataSourceConfigDao.class).listByConfigType("RDB")) {
				if ("1".equals(config.getState())) {
					// try-with-resources hands the test connection back to the pool right away.
					try (Connection conn = RdbDataSource.getDataSource(config.getConfigId()).getConnection()) {
						LogUtil.info("提示:数据源(" + config.getConfigId() + ")已连接");
					} catch (Exception e) {
						// Removing the failed pool makes the next getDataSource call build a fresh
						// one from the current configuration.
						closeDataSource(RdbDataSource.dsMap.remove(config.getConfigId()));
						LogUtil.info("提示:数据源(" + config.getConfigId() + ")连接失败:" + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}

	/** 关闭链接池,释放其线程与已建立的连接 */
	private static void closeDataSource(Object ds) {
		try {
			// Pools that are AutoCloseable close through that interface; BasicDataSource is
			// checked separately, and a null argument matches neither.
			if (ds instanceof AutoCloseable) {
				((AutoCloseable) ds).close();
			} else if (ds instanceof BasicDataSource) {
				((BasicDataSource) ds).close();
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}

	/**
	 * 按配置创建关系数据库(configType为RDB)的链接池: dataSource为链接池的类名,含dbcp时为DBCP,
	 * 其他非druid的类按属性名设置属性,默认为druid;其他类型的数据源为null
	 */
	public static DataSource connectDataSource(P_DataSourceConfig config) throws Exception {
		if (!"RDB".equalsIgnoreCase(config.getConfigType())) {
			return null;
		}
		Properties prop = getProps(config);
		// A null class name means Druid. Names are matched by substring, so any name containing
		// "dbcp" goes to DBCP.
		String dataSourceClass = StringUtils.defaultString(config.getDataSource(), "druid");
		if (dataSourceClass.contains("dbcp")) {
			return BasicDataSourceFactory.createDataSource(prop);
		}
		if (!dataSourceClass.contains("druid")) {
			// The named class needs a public no-argument constructor and is configured only
			// through its bean setters.
			DataSource dataSource = (DataSource) Class.forName(dataSourceClass).getDeclaredConstructor().newInstance();
			prop.put("user", config.getUserId());
			prop.put("jdbcUrl", config.getJdbcUrl());
			prop.put("driverClass", config.getDriverClass());
			// populate sets each key that has a matching writable property and skips the rest. The
			// added user, jdbcUrl and driverClass keys serve pools whose setters use those names
			// instead of username, url and driverClassName.
			BeanUtils.populate(dataSource, new HashMap<String, Object>((Map) prop));
			return dataSource;
		}
		// The Druid factory reads keys such as url, username, password and driverClassName from
		// these properties.
		DruidDataSource dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(prop);
		if (!config.getReConnectionFlag()) {
			// 链接失败不重试,等待链接的立即失败
			dataSource.setConnectionErrorRetryAttempts(0);
			dataSource.setBreakAfterAcquireFailure(true);
			dataSource.setFailFast(true);
		}
		return dataSource;
	}

	/**
	 * 数据源的JDBC短链接
	 */
	public static Connection getDriverConnection(P_DataSourceConfig config) throws Exception {
		Class.forName(config.getDriverClass());
		Properties prop = getProps(config);
		// DriverManager expects user rather than username. url and driverClassName are dropped
		// because the url is passed separately and the driver is already loaded above.
		prop.put("user", prop.remove("username"));
		prop.remove("url");
		prop.remove("driverClassName");
		return DriverManager.getConnection(config.getJdbcUrl(), prop);
	}

	/** 链接属性(props中每行一个key=value)及用户名、解密后的密码、url、驱动类 */
	private static Properties getProps(P_DataSourceConfig config) throws Exception {
		Properties prop = new Properties();
		// Lines with no "=", or with "=" first, are skipped. "maxActive = 20" becomes key
		// maxActive with value 20. Only the first "=" splits, so values may contain more, and trim
		// also strips a trailing carriage return.
		for (String item : StringUtils.split(StringUtils.defaultString(config.getProps()), "\n")) {
			int spos = item.indexOf("=");
			if (spos > 0) {
				prop.put(item.substring(0, spos).trim(), item.substring(spos + 1).trim());
			}
		}
		// These fixed keys are written last, so they override the same keys given in props.
		prop.put("username", StringUtils.defaultString(config.getUserId()));
		prop.put("password", StringUtils.defaultString(DesUtil.decrypt(config.getPassword())));
		prop.put("url", config.getJdbcUrl());
		prop.put("driverClassName", config.getDriverClass());
		return prop;
	}
}
