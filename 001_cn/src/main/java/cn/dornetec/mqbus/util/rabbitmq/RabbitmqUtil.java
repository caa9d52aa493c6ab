/*
 * Keeps one RabbitMQ connection per data source id, created lazily from the data source settings
 * and dropped by removeInstance. getConnection is synchronized, so two first callers do not open
 * two connections. removeInstance takes no lock; the concurrent map's remove hands a given
 * connection to only one caller, who closes it.
 */
package cn.dornetec.mqbus.util.rabbitmq;

import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * RabbitMQ的链接,按数据源id缓存
 */
public class RabbitmqUtil {

	private static final Map<String, Connection> connectionMap = new ConcurrentHashMap<String, Connection>();

	/**
	 * Exposes the live map, not a copy; changes made through it affect what getConnection finds.
	 */
	public static Map<String, Connection> getConnectionMap() {
		return connectionMap;
	}

	/**
	 * 数据源的链接,还没有时按数据源的host、port、用户、密码和virtualHost创建
	 */
	public static synchronized Connection getConnection(String configId) throws Exception {
		Connection connection = connectionMap.get(configId);
		if (connection == null) {
			P_DataSourceConfig config = RdbDataSource.getDataSourceConfig(configId);
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(config.getHost().trim());
			factory.setPort(config.getPort());
			factory.setUsername(config.getUserId());
			// The stored password is decrypted with DesUtil before use.
			factory.setPassword(DesUtil.decrypt(config.getPassword()));
			// A blank virtual host falls back to the default /.
			factory.setVirtualHost(StringUtils.defaultIfBlank(config.getVirtualHost(), "/"));
			// With automatic recovery the client itself reconnects a dropped connection, so the
			// cached object stays in use.
			factory.setAutomaticRecoveryEnabled(true);
			connection = factory.newConnection();
			connectionMap.put(configId, connection);
		}
		return connection;
	}

	/**
	 * 关闭并移除数据源的链接,下次使用时按新的配置重新创建
	 */
	public static void removeInstance(String configId) throws Exception {
		Connection connection = connectionMap.remove(configId);
		// A connection that is already closed is only removed.
		if (connection != null && connection.isOpen()) {
			connection.close();
		}
	}
}
