package cn.dornetec.etl.process.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Redis write and read nodes against the redis-server that .ci/run starts.
 */
class ETLRedisNodesTest extends ETLDriveTestBase {

	@Test
	void rowsWrittenToRedisAreReadBackIntoMongo() {
		dataSource("ds_redis", "Redis", "jdbcUrl", "127.0.0.1:6379");
		// The write step and the read step name the same key and db, so the read step gets back
		// exactly what the write step stored before the rows go on to the Mongo collection redis.
		String processId = flow(step("redisWriteNode", "dbConnId", "ds_redis", "dataType", "string", "key", "etl:rows", "dbindex", "1"),
				step("redisReadNode", "dbConnId", "ds_redis", "dataType", "string", "key", "etl:rows", "dbindex", "1"), mongoWrite("redis", "id*", "name"));
		runRows(processId, "{id:1,name:'a'}", "{id:2,name:'b'}");
		JSONArray rows = JSON.parseArray("[{id:1,name:'a'},{id:2,name:'b'}]");
		// The direct read checks the write node apart from the read node: both rows must sit under
		// the key as one JSON array string, and select(1) is needed because the steps used dbindex
		// 1.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(1);
			assertEquals(rows, JSON.parseArray(jedis.get("etl:rows")));
		}
		assertEquals(rows, mongoRows("redis"));
	}

	/** a hash holds a row's fields, numbers as their text, on a single server (db 1) and on shards (db 0) */
	@Test
	void hashRowsKeepTheirNumbersAsText() {
		dataSource("ds_redis_hash", "Redis", "jdbcUrl", "127.0.0.1:6379");
		// This source alone sets clusterFlag true, and its write step gives no dbindex; the check
		// below finds its hash in db 0.
		dataSource("ds_redis_shards", "Redis", "jdbcUrl", "127.0.0.1:6379", "clusterFlag", "true");
		// Two connections to the same server: jedis stays on db 0 for the shard source, and jedis1
		// is switched to db 1 for the single-server step.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379); Jedis jedis1 = new Jedis("127.0.0.1", 6379)) {
			jedis1.select(1);
			jedis.del("etl:hash");
			jedis1.del("etl:hash");
			runRows(flow(step("redisWriteNode", "dbConnId", "ds_redis_hash", "dataType", "hash", "key", "etl:hash", "dbindex", "1"),
					step("redisWriteNode", "dbConnId", "ds_redis_shards", "dataType", "hash", "key", "etl:hash")), "{id:1,name:'a'}");
			// The number 1 comes back as the string "1", because a Redis hash holds its fields as
			// text.
			assertEquals(Map.of("id", "1", "name", "a"), jedis1.hgetAll("etl:hash"));
			assertEquals(Map.of("id", "1", "name", "a"), jedis.hgetAll("etl:hash"));
		}
	}

	/** the elements of a list are JSON rows; quotes and backslashes in their values are kept */
	@Test
	void listRowsKeepTheirQuotesAndBackslashes() {
		dataSource("ds_redis_list", "Redis", "jdbcUrl", "127.0.0.1:6379");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(1);
			jedis.del("etl:list");
			// In Java escapes, the first element's name is say "hi" with inner quotes and the
			// second is C:\data with one backslash; the expected rows below parse to the same two
			// values.
			jedis.rpush("etl:list", "{\"id\":1,\"name\":\"say \\\"hi\\\"\"}", "{\"id\":2,\"name\":\"C:\\\\data\"}");
		}
		// With dataType list, each list element is read as one JSON row and handed to the Mongo
		// write.
		runRows(flow(step("redisReadNode", "dbConnId", "ds_redis_list", "dataType", "list", "key", "etl:list", "dbindex", "1"), mongoWrite("redis_list", "id*", "name")));
		assertEquals(JSON.parseArray("[{id:1,name:'say \"hi\"'},{id:2,name:'C:\\\\data'}]"), mongoRows("redis_list"));
	}
}
