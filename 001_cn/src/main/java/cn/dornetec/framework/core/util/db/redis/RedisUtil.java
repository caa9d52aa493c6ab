/*
 * Static helpers that run Redis commands through ShardedJedis connections obtained from
 * RedisDataSource, looked up by datasource id. The overloads without an id pass null, which the
 * method comments describe as the default Redis. Each operation gets a connection, runs one or a
 * few commands, and releases it in a finally block through close, then rethrows any exception
 * unchanged. Values are stored in one of three forms: plain strings, JSON text made from BSON
 * Documents, or byte arrays produced by SerializeUtil. setObject/getObject and
 * setList/getList/appendToList share the byte form, while newSetList/newGetList and setSet/getSet
 * use native Redis lists and sets with one JSON string per element.
 */
package cn.dornetec.framework.core.util.db.redis;

import cn.dornetec.framework.core.datasource.RedisDataSource;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;

import redis.clients.jedis.ShardedJedis;

/**
 * Declares no fields, so all state lives in Redis and behind RedisDataSource; every method is
 * static.
 */
public class RedisUtil {

    /**
     * 获取指定datasource的Jedis
     */
    public static ShardedJedis getShardedJedis(String datasourceId) throws Exception {
        // Whatever this returns must later be passed to close, as every helper below does in its
        // finally block.
        return RedisDataSource.getShardedJedis(datasourceId);
    }

    /**
     * No-argument lookup; whether it reaches the same Redis as getShardedJedis(null) is decided
     * inside RedisDataSource.
     */
    public static ShardedJedis getShardedJedis() throws Exception {
        return RedisDataSource.getShardedJedis();
    }

    /**
     * Every helper calls this in finally, so the connection is released whether the command
     * returns normally or throws.
     */
    public static void close(ShardedJedis shardedJedis) {
        RedisDataSource.closeShardedJedis(shardedJedis);
    }

    /**
     * 存入一个对象到默认的redis |由于redis不支持document 的存取，这里的document 仅仅起到承载json 字符串的作用
     */
    public static String set(String key, Document doc) throws Exception {
        // The Document only carries JSON text; getDocument later parses that text back into a
        // Document.
        String value = doc.toJson();
        // A null datasource id is how all the short overloads reach the default Redis.
        return set(null, key, value);
    }

    /**
     * 存入一个对象到指定datasource|由于redis不支持document 的存取，这里的document 仅仅起到承载json 字符串的作用
     */
    public static String set(String datasourceId, String key, Document doc) throws Exception {
        String value = doc.toJson();
        return set(datasourceId, key, value);
    }

    /**
     * 存入一个键值对到默认的redis
     */
    public static String set(String key, String value) throws Exception {
        return set(null, key, value);
    }

    /**
     * 存入一个键值对到指定datasource
     */
    public static String set(String datasourceId, String key, String value) throws Exception {
        // The connection is acquired before the try, so if acquisition throws there is nothing to
        // release.
        ShardedJedis jedis = getShardedJedis(datasourceId);
        String result = null;
        try {
            // Jedis SET returns the status reply, normally "OK", and that string is what the
            // caller receives.
            result = jedis.set(key, value);
        } catch (Exception e) {
            // The exception propagates unchanged, and the finally block releases the connection
            // before it leaves the method.
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 存入一个对象到默认的redis|由于redis不支持document 的存取，这里的document 仅仅起到承载json 字符串的作用 多一个过期时间参数 过期时间
     * 单位秒
     */
    public static String set(String key, Document doc, int expire) throws Exception {
        String value = doc.toJson();
        return set(null, key, value, expire);
    }

    /**
     * 存入一个对象到指定datasource 由于redis不支持document 的存取，这里的document 仅仅起到承载json 字符串的作用
     * 多一个过期时间参数 过期时间单位秒
     */
    public static String set(String datasourceId, String key, Document doc, int expire)
            throws Exception {
        // This overload converts through JsonUtil.doc2Json, while the other Document overloads use
        // Document.toJson.
        String value = JsonUtil.doc2Json(doc);
        return set(datasourceId, key, value, expire);
    }

    /**
     * 存入一个键值对到默认的redis 多一个过期时间参数 过期时间 单位秒
     */
    public static String set(String key, String value, int expire) throws Exception {
        return set(null, key, value, expire);
    }

    /**
     * 存入一个键值对到指定datasource 多一个过期时间参数 过期时间 单位秒
     */
    public static String set(String datasourceId, String key, String value, int expire)
            throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        String result = null;
        try {
            // SET and EXPIRE are separate commands, so the key briefly exists with no TTL. If
            // EXPIRE throws, the value stays stored without expiry while the exception propagates.
            // For example, set("k", "v", 60) stores v and then gives it 60 seconds.
            result = jedis.set(key, value);
            // The EXPIRE reply is ignored, and the method returns only the status of SET.
            jedis.expire(key, expire);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 取出key对应的value并封装并一个Document(期望value是个文档)
     *
     * @param datasourceId
     * @param key
     * @return
     */
    public static Document getDocument(String datasourceId, String key) throws Exception {
        // get throws when the key is absent, so a missing key never reaches Document.parse as
        // null. A stored value that is not JSON makes the parse throw.
        String json = get(datasourceId, key);
        return Document.parse(json);
    }

    /**
     * 取出key对应的value并封装并一个Document(期望value是个文档)
     *
     * @param key
     * @return
     */
    public static Document getDocument(String key) throws Exception {
        String json = get(null, key);
        return Document.parse(json);
    }

    /**
     * 取出某个key对应的value 默认的redis
     */
    public static String get(String key) throws Exception {
        return get(null, key);
    }

    /**
     * 取出某个key对应的value 指定datasource的redis
     */
    public static String get(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        String result = null;
        try {
            // A missing key is reported as an exception rather than a null return. The check and
            // the GET are two commands, so a key that expires between them yields null.
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }
            result = jedis.get(key);

        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * key自增1 指定datasource的redis
     *
     * @param datasourceId
     * @param key
     * @return
     * @throws Exception
     */
    public static long incr(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // INCR treats a missing key as 0, so the first call returns 1. Redis rejects the
            // command if the stored value is not an integer.
            result = jedis.incr(key);

        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 设置key的过期时间(单位:秒) 默认的datasource
     */
    public static long expire(String key, int seconds) throws Exception {
        return expire(null, key, seconds);
    }

    /**
     * 设置key的过期时间(单位:秒) 指定datasource
     */
    public static long expire(String datasourceId, String key, int seconds)
            throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // EXPIRE replies 1 when the timeout was set and 0 when the key does not exist.
            result = jedis.expire(key, seconds);

        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 检查某个key是否存在 默认的redis
     */
    public static boolean exists(String key) throws Exception {
        return exists(null, key);
    }

    /**
     * 检查某个key是否存在 指定datasource的redis
     */
    public static boolean exists(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        boolean result = false;
        try {
            result = jedis.exists(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 删除某个key 默认的datasource
     */
    public static long del(String key) throws Exception {
        return del(null, key);
    }

    /**
     * 删除某个key 指定的datasource
     */
    public static long del(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // DEL replies with the number of keys removed, which here is 1 or 0.
            result = jedis.del(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 默认的datasoruce
     */
    public static long setnx(String key, String value) throws Exception {
        return setnx(null, key, value);
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 默认的datasoruce
     *
     * @param key
     * @param doc
     * @return
     * @throws Exception
     */
    public static long setnx(String key, Document doc) throws Exception {
        String value = doc.toJson();
        return setnx(null, key, value);
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 指定的datasoruce
     *
     * @param datasourceId
     * @param key
     * @param doc
     * @return
     * @throws Exception
     */
    public static long setnx(String datasourceId, String key, Document doc) throws Exception {
        return setnx(datasourceId, key, doc.toJson());
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 指定的datasoruce
     */
    public static long setnx(String datasourceId, String key, String value) throws Exception {
        long result = 0;
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // SETNX replies 1 when it stored the value and 0 when an existing value was left
            // untouched.
            result = jedis.setnx(key, value);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 默认的datasoruce 过期时间(单位妙)
     */
    public static long setnx(String key, String value, int expire) throws Exception {
        return setnx(null, key, value, expire);
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 默认的datasoruce 过期时间(单位妙)
     *
     * @param key
     * @param doc
     * @param expire
     * @return
     * @throws Exception
     */
    public static long setnx(String key, Document doc, int expire) throws Exception {
        return setnx(null, key, doc.toJson(), expire);
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 指定的datasoruce 过期时间(单位妙)
     *
     * @param datasourceId
     * @param key
     * @param doc
     * @param expire
     * @return
     * @throws Exception
     */
    public static long setnx(String datasourceId, String key, Document doc, int expire) throws Exception {
        return setnx(datasourceId, key, doc.toJson(), expire);
    }

    /**
     * 如果键key 不存在，则设置键key对应的字符串值为value 指定的datasoruce 过期时间(单位妙)
     */
    public static long setnx(String datasourceId, String key, String value, int expire)
            throws Exception {
        long result = 0;
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            result = jedis.setnx(key, value);
            // expire runs only when setnx stored the value, so an existing key keeps its
            // lifetime. The return value is 1 when the value was set and 0 when the key
            // already existed.
            if (result == 1) {
                jedis.expire(key, expire);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 将值 values 插入到列表 key 的表头（左侧）
     */
    public static long lpush(String datasourceId, String key, String... values) throws Exception {
        long result = 0;
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // LPUSH inserts the values one by one at the head, so lpush(id, "k", "a", "b") leaves
            // the list as b, a. The reply is the new length of the list.
            result = jedis.lpush(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 将值 values 插入到列表 key 的末尾（右侧）
     */
    public static long rpush(String datasourceId, String key, String... values) throws Exception {
        long result = 0;
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // RPUSH appends the values in argument order, and the reply is the new length of the
            // list.
            result = jedis.rpush(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 讲过起始位置和结束位置，下标从0开始，如果要取全部则将end = -1 获取索引集合
     */
    public static List<String> lrange(String datasourceId, String key, long start, long end)
            throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        List<String> result = null;
        try {
            // Both indexes are inclusive, and negative indexes count from the tail. For example,
            // 0..-1 returns the whole list and 0..1 returns the first two elements.
            result = jedis.lrange(key, start, end);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 讲过起始位置和结束位置，下标从0开始，如果要取全部则将end = -1
     *
     * @param datasourceId
     * @param key
     * @param start
     * @param end
     * @param clazz        返回list 元素类型
     * @param <T>
     * @return
     * @throws Exception
     */
    public static <T> List<T> range(String datasourceId, String key, long start, long end, Class<T> clazz) throws Exception {
        List<String> dataList = lrange(datasourceId, key, start, end);
        // A missing key or an empty range yields a new empty ArrayList rather than null.
        if (CollectionUtils.isEmpty(dataList)) {
            return new ArrayList<>();
        }
        // List.toString joins the elements as "[a, b]", which forms a JSON array only when each
        // element is itself JSON text. For example, elements {"x":1} and {"x":2} give [{"x":1},
        // {"x":2}], which is then mapped to clazz.
        return JsonUtil.jsonArray2BeanArray(dataList.toString(), clazz);
    }

    /**
     * 返回list 列表的长度
     */
    public static long llen(String key) throws Exception {
        return llen(null, key);
    }

    /**
     * 返回list 列表的长度
     */
    public static long llen(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // LLEN returns 0 when the key does not exist.
            result = jedis.llen(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 删除列表key中和value相等的元素 count>0 ：删除等于value的元素，并且从表头开始搜索 count<0 :删除等于value的元素，并且从表尾开始搜索 count=0
     * :删除列表中所有出现的与value相等的元素 如果keyb不存在，默认返回0 如果删除成功，则返回删除数量个数 0
     */
    public static long lrem(String datasourceId, String key, long count, String value)
            throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // Example: for the list a, b, a with count 1, the first a is removed from the head,
            // the list becomes b, a and the reply is 1.
            result = jedis.lrem(key, count, value);

        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * LTRIM list 参数从start 开始 到end结束 保留
     * 示例：LTRIM mlist 1 2 仅仅保留 mlist里面的 index为1 2 的两个元素
     */
    public static String ltrim(String datasourceId, String key, long start, long end)
            throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        String result = "";
        try {
            // The "" start value is replaced by the LTRIM status reply, normally "OK"; the kept
            // range is inclusive at both ends.
            result = jedis.ltrim(key, start, end);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 向redis中存入对象
     */
    public static <T> String setObject(String key, T obj) throws Exception {
        return setObject(null, key, obj);
    }

    /**
     * 向redis中存入对象
     */
    public static <T> String setObject(String datasourceId, String key, T obj) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        String result = null;
        try {
            // The key is turned into bytes with the platform default charset. A binary key
            // therefore matches the string key used by other helpers only when its encoding
            // agrees.
            byte[] data = SerializeUtil.serialize(obj);
            // The value is stored as raw bytes, and getObject reads it back through
            // SerializeUtil.unserialize.
            result = jedis.set(key.getBytes(), data);

        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 向redis中存入一个hash，field与value取自每条数据的字段
     */
    public static <T> String setHash(String datasourceId, String key,List<T> dataList) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        String result = null;
        try {
            // A null or empty list writes nothing to Redis.
            if(CollectionUtils.isNotEmpty(dataList)){
                Map<String,String> map=new HashMap<>();
                for(T data:dataList){
                    // Each element is cast to Document, so a list of any other type fails with
                    // ClassCastException.
                    String dataStr= DocumentUtil.doc2Json((Document) data);
                    // The JSON is parsed with fastjson only to walk its top-level fields.
                    JSONObject dataStrJSONObject=JSONObject.parseObject(dataStr);
                    for(Map.Entry<String,Object> entry:dataStrJSONObject.entrySet()){
                        // Numbers and booleans are stored as their text, nested objects as JSON.
                        map.put(entry.getKey(),dataStrJSONObject.getString(entry.getKey()));
                    }
                    // The map is shared across elements, so each HMSET writes the fields of every
                    // element seen so far. A field name that repeats ends with the last element's
                    // value. For example, [{a:1}, {a:2, b:3}] leaves the hash as a="2", b="3".
                    jedis.hmset(key,map);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }
    public static <T> T getObject(String key) throws Exception {
        return getObject(null, key);
    }

    /**
     * 向redis中取出对象
     */
    public static <T> T getObject(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        T result = null;
        try {
            // A missing key (null) and a zero-length value both leave the result null. setList and
            // appendToList write a zero-length value for an empty list.
            byte[] data = jedis.get(key.getBytes());
            if (data != null && data.length > 0) {
                // The cast is unchecked, so a wrong T only fails with ClassCastException where the
                // caller uses the result.
                result = (T) SerializeUtil.unserialize(data);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 向redis中取出HASH
     */
    public static <T> T getHash(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        T result = null;
        try {
            // A missing key throws. A key holding a type other than a hash makes HGETALL fail with
            // a Redis type error.
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }
            Map<String, String> hashMap = jedis.hgetAll(key);
            if (Objects.nonNull(hashMap) && !hashMap.isEmpty()) {
                // The field map is returned as T without checking, so T must be a type a
                // Map<String, String> can be assigned to.
                result = (T) hashMap;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 向redis中取出SET
     */
    public static <T> T getSet(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        T result = null;
        try {
            // A missing key throws. A key that is not a set makes SMEMBERS fail with a Redis type
            // error.
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }
            Set<String> set = jedis.smembers(key);
            if (Objects.nonNull(set) && !set.isEmpty()) {
                // The member set is returned as T without checking; the members are the stored
                // strings, such as the JSON written by setSet.
                result = (T) set;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * Synchronized static methods lock on RedisUtil.class. setList, appendToList, newSetList and
     * setSet therefore never run at once within one JVM, but other processes and the
     * unsynchronized readers are not covered.
     */
    public static synchronized <T> T setList(String key, List<T> dataList) throws Exception {
        return setList(null, key, dataList);
    }

    /**
     * 将原数据追加到dataList后再存入
     */
    public static synchronized <T> T appendToList(String key, List<T> dataList) throws Exception {
        return appendToList(null, key, dataList);
    }

    /**
     * 将原数据追加到dataList后再存入
     */
    public static synchronized <T> T appendToList(String datasourceId, String key, List<T> dataList) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        T result = null;
        try {
            // getList uses its own connection and decodes the current byte value. The old elements
            // are appended after the new ones, so stored [a, b] plus dataList [c] becomes [c, a,
            // b].
            List<T> list = getList(datasourceId, key);
            if (CollectionUtils.isNotEmpty(list)) {
                // addAll changes the caller's dataList, so the list the caller passed in grows by
                // the old elements.
                dataList.addAll(list);
            }
            if (CollectionUtils.isNotEmpty(dataList)) {
                // The whole list is serialized into one string value, replacing the previous
                // value.
                byte[] data = SerializeUtil.serializeList(dataList);
                jedis.set(key.getBytes(), data);
            } else {
                // An empty result is stored as a zero-length value, which getList and getObject
                // turn into null.
                jedis.set(key.getBytes(), "".getBytes());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 向redis中存入list 可以存储任何对象 起始只是把对象转换成了字节数组
     */
    public static synchronized <T> T setList(String datasourceId, String key, List<T> dataList) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        T result = null;
        try {
            if (CollectionUtils.isNotEmpty(dataList)) {
                // The list is written as a single byte value, which getList reads back with
                // SerializeUtil.unserializeList.
                byte[] data = SerializeUtil.serializeList(dataList);
                jedis.set(key.getBytes(), data);
            } else {
                // An empty or null list is stored as a zero-length value, which getList and
                // getObject later report as null.
                jedis.set(key.getBytes(), "".getBytes());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 向redis中存入list
     */
    public static synchronized <T> T newSetList(String datasourceId, String key, List<T> dataList) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        T result = null;
        try {
            if (CollectionUtils.isNotEmpty(dataList)) {
                for (T data : dataList) {
                    String dataStr = DocumentUtil.doc2Json((Document) data);
                    // Each Document is pushed at the head separately, so [d1, d2] ends up as d2,
                    // d1. Elements already in the Redis list are kept after the new ones.
                    jedis.lpush(key, dataStr);
                }
            } else {
                // Empty input still pushes one "" element, which newGetList will return as part of
                // the list.
                jedis.lpush(key, "");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 向redis中存入set
     */
    public static synchronized <T> T setSet(String datasourceId, String key, List<T> dataList) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        T result = null;
        try {
            if (CollectionUtils.isNotEmpty(dataList)) {
                for (T data : dataList) {
                    String dataStr = DocumentUtil.doc2Json((Document) data);
                    // SADD ignores duplicates, so Documents that serialize to identical JSON are
                    // stored once.
                    jedis.sadd(key, dataStr);
                }
            } else {
                // Empty input adds "" as a member of the set.
                jedis.sadd(key, "");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }
    public static <T> List<T> getList(String key) throws Exception {
        return getList(null, key);
    }

    /**
     * 从redis中取出listv值 这里返回的是objectv对象
     */
    public static <T> List<T> getList(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            byte[] data = jedis.get(key.getBytes());
            if (data != null && data.length > 0) {
                // The decoded object is cast to List<T> without checking its element type.
                return (List<T>) (SerializeUtil.unserializeList(data));
            }
            // null stands both for a missing key and for the zero-length marker written for an
            // empty list.
            return null;
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }
    /**
     *  向redis中取出list
     */
    public static <T> List<T> newGetList(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // A missing key throws. LRANGE 0..-1 then reads the whole list, and the JSON strings
            // are returned as List<T> without conversion.
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }
            List<String> list = jedis.lrange(key,0,-1);
            if (Objects.nonNull(list) && !list.isEmpty()) {
                return (List<T>)list;
            }
            return null;
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }
    /**
     * 存储HASH类型数据
     */
    public static long hset(String key, String field, String value) throws Exception {
        return hset(null, key, field, value);
    }

    public static long hset(String datasourceId, String key, String field, String value) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // HSET replies 1 when the field is new and 0 when an existing field was overwritten.
            result = jedis.hset(key, field, value);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 获取HASH类型数据
     */
    public static String hget(String key, String field) throws Exception {
        return hget(null, key, field);
    }

    public static String hget(String datasourceId, String key, String field) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        String result = null;
        try {
            // HGET yields null when either the key or the field is absent.
            result = jedis.hget(key, field);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 返回key对应的所有数据 默认的redis
     */
    public static Map<String, String> hgetAll(String key) throws Exception {
        return hgetAll(null, key);
    }

    /**
     * 返回key对应的所有数据 指定datasource的redis
     */
    public static Map<String, String> hgetAll(String datasourceId, String key) throws Exception {
        // The empty map is replaced by the Jedis reply; HGETALL on a missing key returns an empty
        // map.
        Map<String, String> map = new HashMap<>();
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            map = jedis.hgetAll(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return map;
    }

    /**
     * 获取hash中的field是否存在
     */
    public static Boolean hexists(String key, String field) throws Exception {
        return hexists(null, key, field);
    }

    public static Boolean hexists(String datasourceId, String key, String field) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // The return happens inside the try, and the finally block still releases the
            // connection before the value reaches the caller.
            return jedis.hexists(key, field);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * 获取hash中所有的field
     */
    public static Set<String> hkeys(String key) throws Exception {
        return hkeys(null, key);
    }

    public static Set<String> hkeys(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // HKEYS on a missing key returns an empty set.
            return jedis.hkeys(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * 获取hash中所有的value
     */
    public static List<String> hvals(String key) throws Exception {
        return hvals(null, key);
    }

    public static List<String> hvals(String datasourceId, String key) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // HVALS on a missing key returns an empty list.
            return jedis.hvals(key);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * 删除hash中的field
     */
    public static long hdel(String key, String... fields) throws Exception {
        return hdel(null, key, fields);
    }

    public static long hdel(String datasourceId, String key, String... fields) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        try {
            // The reply counts only the fields actually removed; names that were not present add
            // nothing.
            return jedis.hdel(key, fields);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * 从集合key中删除values
     */
    public static Long srem(String datasourceId, String key, String... values) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // SREM counts only members that were present and removed.
            result = jedis.srem(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 插入集合key
     */
    public static Long sadd(String datasourceId, String key, String... values) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // SADD counts only newly added members, so re-adding an existing value contributes 0.
            result = jedis.sadd(key, values);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static Long zadd(String datasourceId, String key, double score, String member) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        long result = 0;
        try {
            // ZADD replies 1 for a new member and 0 when only an existing member's score was
            // updated.
            result = jedis.zadd(key, score, member);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }

    public static LinkedHashSet<String> zrevrangebyscore(String datasourceId, String key, String max, String min, int offset, int count) throws Exception {
        ShardedJedis jedis = getShardedJedis(datasourceId);
        LinkedHashSet<String> result = null;
        try {
            // The bounds are strings, so "+inf", "-inf" and exclusive forms such as "(5" are
            // accepted. Members come from the highest score down; offset of them are skipped and
            // at most count are returned.
            result = (LinkedHashSet<String>) jedis.zrevrangeByScore(key, max, min, offset, count);
        } catch (Exception e) {
            throw e;
        } finally {
            close(jedis);
        }
        return result;
    }
}
