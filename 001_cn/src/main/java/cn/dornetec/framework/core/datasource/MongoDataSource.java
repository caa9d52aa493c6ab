/*
 * Keeps MongoClient instances in a concurrent map by id. setMongoClient stores the main client
 * under MAINCLIENT. getMongoClient(clientId) looks up another id; on a miss it connects the
 * MongoDB data source whose configId equals that id, and otherwise falls back to the main client.
 * init clears the map without closing the clients.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 平台的Mongo连接,按连接id保存
 */
public class MongoDataSource {

	public static final String MAINCLIENT = "mainClient";
	public static final String LOGCLIENT = "logClient";
	/** ETL流程数据传输日志所在的库 */
	public static final String MOGODB_CORE_ETLTRANSDBNAME = "ETLTRANSDB";

	private static final Map<String, MongoClient> clientMap = new ConcurrentHashMap<String, MongoClient>();

	public static void init() {
		clientMap.clear();
	}

	public static void setMongoClient(MongoClient mongoClient) {
		setMongoClient(MAINCLIENT, mongoClient);
	}

	public static void setMongoClient(String clientId, MongoClient mongoClient) {
		clientMap.put(clientId, mongoClient);
	}

	public static MongoClient getMongoClient() {
		return clientMap.get(MAINCLIENT);
	}

	/** 没有这个id的连接时按configId为这个id的MongoDB数据源的jdbcUrl连接,没有这个MongoDB数据源时使用平台主连接 */
	public static MongoClient getMongoClient(String clientId) {
		MongoClient client = clientMap.get(clientId);
		// No connection is attempted for a null or empty id, or before the main client is set.
		if (client == null && clientId != null && !clientId.isEmpty() && getMongoClient() != null) {
			client = connect(clientId);
		}
		return client != null ? client : getMongoClient();
	}

	/**
	 * Synchronized so two threads missing the same id do not each open a client; computeIfAbsent
	 * also keeps any existing entry.
	 */
	private static synchronized MongoClient connect(String configId) {
		P_DataSourceConfig config;
		try {
			config = BeanFactory.getBean(IDataSourceConfigDao.class).getByConfigId(configId);
		} catch (Exception e) {
			// DAO failures are rethrown unchecked because getMongoClient declares no exception.
			throw new IllegalStateException(e);
		}
		// A missing or non-Mongo configuration returns null, so the caller falls back to the main
		// client.
		if (config == null || !"MongoDB".equalsIgnoreCase(config.getConfigType())) {
			return null;
		}
		// jdbcUrl must be a MongoDB connection string that MongoClientURI can parse.
		return clientMap.computeIfAbsent(configId, id -> new MongoClient(new MongoClientURI(config.getJdbcUrl())));
	}

	/** 已连接的Mongo连接的id */
	public static Set<String> getMongoClientConfigIds() {
		// Returns a copy, so the caller's set does not change as clients are added.
		return new HashSet<String>(clientMap.keySet());
	}

	public static Map<String, MongoClient> getClientMap() {
		return clientMap;
	}
}
