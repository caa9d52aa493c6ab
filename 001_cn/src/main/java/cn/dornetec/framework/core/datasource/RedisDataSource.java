/*
 * Builds and caches Jedis pools by configId. getPool creates a pool on first use from the
 * configuration fetched through RdbDataSource. getJedis or getShardedJedis borrow a connection
 * from it, and closeJedis or closeShardedJedis give it back. createPool turns props into pool
 * settings and a timeout, and builds a single JedisPool or a ShardedJedisPool depending on the
 * cluster flag. removeRedisConnect closes a pool so the next call rebuilds it.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.util.Pool;

/**
 * Redis数据源的链接池,按数据源的configId保存: 单机模式为JedisPool,分片模式(clusterFlag)为ShardedJedisPool。
 * 数据源的jdbcUrl为ip:port,分片模式为多个ip:port[:name]用逗号分隔;props中可配置链接池的属性
 */
public class RedisDataSource {

	/** 未指定数据源时使用的configId */
	public static final String DEFAULT_CONFIG_ID = "redis";

	private static final Map<String, Pool<?>> poolMap = new ConcurrentHashMap<String, Pool<?>>();

	public static Jedis getJedis() throws Exception {
		return getJedis(DEFAULT_CONFIG_ID);
	}

	public static Jedis getJedis(String configId) throws Exception {
		// The cast needs a non-cluster configuration, whose pool hands out Jedis.
		return (Jedis) getPool(configId).getResource();
	}

	public static ShardedJedis getShardedJedis() throws Exception {
		return getShardedJedis(DEFAULT_CONFIG_ID);
	}

	public static ShardedJedis getShardedJedis(String configId) throws Exception {
		// The cast needs a cluster configuration, whose pool hands out ShardedJedis.
		return (ShardedJedis) getPool(configId).getResource();
	}

	public static void closeJedis(Jedis jedis) {
		if (jedis != null) {
			// For a Jedis taken from a pool, close returns it to the pool.
			jedis.close();
		}
	}

	public static void closeShardedJedis(ShardedJedis shardedJedis) {
		if (shardedJedis != null) {
			shardedJedis.close();
		}
	}

	/** 关闭并移除数据源的链接池,下次使用时按新的配置重新创建 */
	public static void removeRedisConnect(String configId) {
		Pool<?> pool = poolMap.remove(configId);
		if (pool != null) {
			// Closing the pool releases the connections it holds; a later getPool builds a new
			// one.
			pool.close();
		}
	}

	/** 已链接的数据源的configId */
	public static Set<String> getRedisConfigIds() {
		return new HashSet<String>(poolMap.keySet());
	}

	/**
	 * Synchronized so concurrent first calls for one configId build only one pool.
	 */
	private static synchronized Pool<?> getPool(String configId) throws Exception {
		Pool<?> pool = poolMap.get(configId);
		if (pool == null) {
			// A missing configuration throws from getDataSourceConfig, and nothing is cached.
			pool = createPool(RdbDataSource.getDataSourceConfig(configId));
			poolMap.put(configId, pool);
		}
		return pool;
	}

	private static Pool<?> createPool(P_DataSourceConfig config) throws Exception {
		Properties prop = new Properties();
		// Same key=value line parsing as DataSourceConnector: lines without "=", or starting with
		// it, are skipped.
		for (String item : StringUtils.split(StringUtils.defaultString(config.getProps()), "\n")) {
			int spos = item.indexOf("=");
			if (spos > 0) {
				prop.put(item.substring(0, spos).trim(), item.substring(spos + 1).trim());
			}
		}
		String password = DesUtil.decrypt(config.getPassword());
		// Timeout in milliseconds; 30000 when the key is absent or not a number.
		int timeout = NumberUtils.toInt(prop.getProperty("timeout"), 30000);
		String[] servers = config.getJdbcUrl().split(",");
		if (!config.getClusterFlag()) {
			// Only the first address is used in single mode: "host1:6379,host2:6379" connects to
			// host1 on port 6379.
			String[] ipAndPort = servers[0].split(":");
			if (ipAndPort.length < 2) {
				throw new Exception("Redis服务器地址格式配置错误:" + config.getJdbcUrl() + " 正确格式为：IP:port");
			}
			return new JedisPool(setPoolConfig(new GenericObjectPoolConfig<Jedis>(), prop), ipAndPort[0], Integer.parseInt(ipAndPort[1]), timeout,
					StringUtils.isBlank(password) ? null : password);
		}
		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
		for (String server : servers) {
			String[] info = server.split(":");
			// A third part names the shard, as in "host2:6380:b"; two parts give an unnamed shard.
			JedisShardInfo shard = info.length > 2 ? new JedisShardInfo(info[0], Integer.parseInt(info[1]), info[2]) : new JedisShardInfo(info[0], Integer.parseInt(info[1]));
			if (StringUtils.isNotBlank(password)) {
				shard.setPassword(password);
			}
			shards.add(shard);
		}
		return new ShardedJedisPool(setPoolConfig(new GenericObjectPoolConfig<ShardedJedis>(), prop), shards);
	}

	/** props中配置的链接池属性:maxActive,maxIdle,minIdle,maxWait,testOnBorrow,testOnReturn */
	private static <T> GenericObjectPoolConfig<T> setPoolConfig(GenericObjectPoolConfig<T> poolConfig, Properties prop) {
		// A missing or non-numeric value keeps the GenericObjectPoolConfig default.
		poolConfig.setMaxTotal(NumberUtils.toInt(prop.getProperty("maxActive"), poolConfig.getMaxTotal()));
		poolConfig.setMaxIdle(NumberUtils.toInt(prop.getProperty("maxIdle"), poolConfig.getMaxIdle()));
		poolConfig.setMinIdle(NumberUtils.toInt(prop.getProperty("minIdle"), poolConfig.getMinIdle()));
		poolConfig.setMaxWaitMillis(NumberUtils.toLong(prop.getProperty("maxWait"), poolConfig.getMaxWaitMillis()));
		// parseBoolean gives false for a missing key, so both tests stay off unless set to true.
		poolConfig.setTestOnBorrow(Boolean.parseBoolean(prop.getProperty("testOnBorrow")));
		poolConfig.setTestOnReturn(Boolean.parseBoolean(prop.getProperty("testOnReturn")));
		return poolConfig;
	}
}
