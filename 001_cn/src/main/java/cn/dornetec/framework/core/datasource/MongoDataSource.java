package cn.dornetec.framework.core.datasource;

import com.mongodb.MongoClient;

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

	/** 没有这个id的连接时使用平台主连接 */
	public static MongoClient getMongoClient(String clientId) {
		MongoClient client = clientMap.get(clientId);
		return client != null ? client : getMongoClient();
	}

	/** 已连接的Mongo连接的id */
	public static Set<String> getMongoClientConfigIds() {
		return new HashSet<String>(clientMap.keySet());
	}

	public static Map<String, MongoClient> getClientMap() {
		return clientMap;
	}
}
