/*
 * Static helpers that run Redis commands through Jedis connections obtained from RedisDataSource,
 * by data source id or with no id. Each method that borrows a connection does the same steps. It
 * optionally switches to a numbered database given as a string, runs one or a few commands,
 * rethrows any exception unchanged and returns the connection in a finally block. Values take
 * three forms: Document JSON text, byte arrays from SerializeUtil stored under the key's bytes, or
 * native Redis lists, hashes and sets. Readers must match their writer: getObject/getList read
 * what setObject/setList/appendToList wrote, newGetList reads newSetListByDbindex output, and
 * getHash/getSet read setHashByDbindex/setSetByDbindex output.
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
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import redis.clients.jedis.Jedis;

/**
 * (redis转换工具类)
 */
public class JRedisUtil {
    /**
     * Borrows a connection for the given data source id. Every method below that takes a
     * connection pairs this with close in a finally block.
     */
    public static Jedis getJedis(String datasourceId) throws Exception {
        return RedisDataSource.getJedis(datasourceId);
    }

    public static Jedis getJedis() throws Exception {
        return RedisDataSource.getJedis();
    }

    /**
     * Hands the connection back through RedisDataSource. It is called in finally blocks, so it
     * runs even when the command threw.
     */
    public static void close(Jedis jedis) {
        RedisDataSource.closeJedis(jedis);
    }

    /**
     * 设置缓存
     * @param key
     * @param doc
     * @return
     * @throws Exception
     */
    public static String set(String key,Document doc) throws Exception {
        // Encodes with Document.toJson. The datasource-specific expiring overload below uses
        // JsonUtil.doc2Json instead, so the two Document paths do not share one encoder.
        String value =doc.toJson();
        return set(null,"",key,value);
    }
    public static String set(String datasourceId,String key,Document doc) throws Exception {
        String value =doc.toJson();
        return set(datasourceId,"", key,value);
    }
    public static String set(String key,String value) throws Exception {
        return set(null,"",key,value);
    }
    public static String set(String datasourceId,String key,String value) throws Exception {
        return set(datasourceId,"", key,value);
    }
    /**
     * A blank dbindex skips SELECT and the command runs on whatever database the borrowed
     * connection already uses. A non-numeric dbindex throws NumberFormatException before anything
     * is written, and the finally still returns the connection. The result is the Jedis reply to
     * SET.
     */
    public static String set(String datasourceId,String dbindex,String key,String value) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result=null;
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                // SELECT changes the database for this connection, so it must come before the SET
                // for the value to land in that database.
                jedis.select(Integer.parseInt(dbindex));
            }
            result =jedis.set(key, value);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 设置缓存并制定缓存失效时间
     * @param key ：key
     * @param doc ：json对象*
     * @param expire:过期时间(秒)
     * @return
     * @throws Exception
     */
    public static String set(String key,Document doc,int expire) throws Exception {
        String value =doc.toJson();
        return set(null,key, value,expire);
    }
    public static String set(String datasourceId,String key,Document doc,int expire) throws Exception {
        String value =JsonUtil.doc2Json(doc);
        return set(datasourceId, key,value,expire);
    }
    public static String set(String key,String value,int expire) throws Exception {
        return set(null,key, value,expire);
    }
    /**
     * Expiry is in seconds and is applied by a second EXPIRE command after the SET on the same
     * connection. None of the expiring overloads take a dbindex, so no SELECT is issued here.
     */
    public static String set(String datasourceId,String key,String value,int expire) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result=null;
        try {
            result =jedis.set(key, value);
            jedis.expire(key,expire);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * Goes through get, so a missing key raises an exception instead of reaching Document.parse.
     */
    public static Document getDocument(String datasourceId,String key) throws Exception {
        String json =get(datasourceId,"",key);
        return Document.parse(json);
    }
    public static Document getDocument(String key) throws Exception {
        String json =get(null,"",key);
        return Document.parse(json);
    }
    /**
     * 获取缓存
     * @param key
     * @throws Exception
     */
    public static String get(String key) throws Exception {
        return get(null,"", key);
    }
    /**
     * The first String here is a database index, not a data source id. By contrast,
     * getDocument(String,String) treats its first argument as the data source id. The data source
     * argument passed on is null.
     */
    public static String get(String dbindex,String key) throws Exception {
        return get(null,dbindex, key);
    }
    /**
     * A missing key is reported by throwing a plain Exception, never by returning null. EXISTS and
     * GET are two separate commands on the same connection and database.
     */
    public static String get(String datasourceId,String dbindex,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result=null;
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }
            result=jedis.get(key);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 增加缓存值
     * @param datasourceId
     * @param key
     * @throws Exception
     */
    public static long incr(String datasourceId,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result=jedis.incr(key);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 设置失效标志
     * @param key
     * @param seconds
     * @return
     * @throws Exception
     */
    public static long expire(String key, int seconds) throws Exception {
        return expire(null,key,seconds);
    }
    /**
     * Returns the Redis EXPIRE reply: 1 when the timeout was set and 0 when the key does not
     * exist.
     */
    public static long expire(String datasourceId,String key, int seconds) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result=jedis.expire(key,seconds);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 检查某个缓存key是否存在
     *
     * @param key
     * @return
     */
    public static boolean exists(String key) throws Exception {
        return exists(null,key);
    }
    public static boolean exists(String datasourceId,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        boolean result=false;
        try {
            result=jedis.exists(key);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 删除
     * @param key
     * @return
     */
    public static long del(String key) throws Exception {
        return del(null,key);
    }

    /**
     * Returns how many keys Redis removed, so 0 means the key was already absent.
     */
    public static long del(String datasourceId,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result=jedis.del(key);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 如果缓存不存在，则设置值 返回值1代表执行了赋值操作，如果返回值0，表示键已经存在，没有执行赋值操作
     * @param key
     * @param value
     * @return
     */
    public static long setnx(String key, String value) throws Exception {
            return setnx(null,key,value);
    }
    public static long setnx(String key, Document doc) throws Exception {
        String value =doc.toJson();
        return setnx(null, key,value);
    }
    public static long setnx(String datasourceId, String key, Document doc) throws Exception {
        return setnx(datasourceId, key, doc.toJson());
    }
    /**
     * Returns the raw SETNX reply: 1 when the value was written, 0 when the key already existed
     * and was left unchanged.
     */
    public static long setnx(String datasourceId, String key, String value) throws Exception {
        long result=0;
        Jedis jedis = getJedis(datasourceId);
        try {
            result =jedis.setnx(key, value);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 如果key在不存在的时候才set值，并在缓存制定缓存失效时间
     *
     * @param key
     * @param value
     * @param expire
     * @return
     */
    public static long setnx(String key, String value,int expire) throws Exception {
        return setnx(null,key,value,expire);
    }
    /**
     * 如果key在不存在的时候才set值，并在缓存制定缓存失效时间
     *
     * @param key
     * @param doc
     * @param expire
     * @return
     */
    public static long setnx(String key, Document doc,int expire) throws Exception {
        return setnx(null,key, doc.toJson(),expire);
    }
    public static long setnx(String datasourceId,String key,Document doc,int expire) throws Exception {
        return setnx(datasourceId,key, doc.toJson(),expire);
    }
    /**
     * The timeout is set only when SETNX returned 1. If the key already existed, both its value
     * and its existing TTL stay untouched.
     */
    public static long setnx(String datasourceId, String key, String value,int expire) throws Exception {
        long result=0;
        Jedis jedis = getJedis(datasourceId);
        try {
            result =jedis.setnx(key, value);
            if (result == 1) {
                jedis.expire(key,expire);
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * Redis pushes each value onto the head in turn, so lpush(id, k, "a", "b") leaves the list as
     * b, a. The return value is the list length after the push.
     */
    public static long lpush(String datasourceId, String key, String ...values) throws Exception {
        long result=0;
        Jedis jedis = getJedis(datasourceId);
        try {
            result =jedis.lpush(key, values);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * Values are appended at the tail in the order given. The return value is the new list length.
     */
    public static long rpush(String datasourceId, String key, String...values) throws Exception {
        long result=0;
        Jedis jedis = getJedis(datasourceId);
        try {
            result =jedis.rpush(key, values);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * start and end are inclusive Redis indexes, and negatives count from the tail. For example, 0
     * and -1 return the whole list.
     */
    public static List<String> lrange(String datasourceId,String key,long start,long end) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        List<String> result =null;

        try {
            result =jedis.lrange(key,start,end);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * List.toString joins elements as "[e1, e2]". If every element is JSON object text, that
     * string is a JSON array, e.g. {"a":1} and {"a":2} become [{"a":1}, {"a":2}]. That array is
     * then mapped to clazz. An empty or missing list yields a new empty ArrayList, never null.
     */
    public static <T> List<T> range(String datasourceId, String key, long start, long end,Class<T> clazz) throws Exception {
        List<String> dataList =lrange(datasourceId,key,start,end);
        if(CollectionUtils.isEmpty(dataList)){
            return new ArrayList<>();
        }
        return JsonUtil.jsonArray2BeanArray(dataList.toString(),clazz);
    }

    public static long llen(String key) throws Exception {
        return llen(null,key);
    }
    public static long llen(String datasourceId,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result =jedis.llen(key);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * Follows Redis LREM: count > 0 removes matches from the head, count < 0 from the tail, and 0
     * removes all. The return value is how many elements were removed.
     */
    public static long lrem(String datasourceId,String key,long count,String value) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result =jedis.lrem(key,count,value);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * Keeps only elements from start to end inclusive and returns the Redis status reply.
     */
    public static String ltrim(String datasourceId,String key,long start,long end) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result="";
        try {
            result =jedis.ltrim(key,start,end);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 设置单个值
     *
     * @param key
     * @param obj
     * @return
     */
    public static<T> String setObject(String key, T obj) throws Exception {
        return setObject(null,key, obj);
    }
    public static<T> String setObject(String datasourceId,String key, T obj) throws Exception {
        return setObject(datasourceId,"",key, obj);
    }

    /***
     * 以Hash类型设置值 todo
     */
    public static<T> String setHash(String datasourceId,String key, List<T> list) throws Exception {
        return null;
    }

    /***
     * 以Set类型设置值 todo
     */
    public static<T> String setSet(String datasourceId,String key, List<T> list) throws Exception {
        return null;
    }

    /**
     * 设置单个值
     *
     * @param key
     * @param obj
     * @return
     */
    public static<T> String setObject(String datasourceId,String dbindex,String key, T obj) throws Exception {
        // The object becomes bytes through SerializeUtil and is stored under key.getBytes(), which
        // uses the platform default charset. getObject reads the key the same way, so the two stay
        // compatible.
        Jedis jedis = getJedis(datasourceId);
        String result = null;
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            byte[] data =SerializeUtil.serialize(obj);
            result = jedis.set(key.getBytes(), data);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 按指定库以Hash类型设置值
     *
     * @param key
     * @param dataList
     * @return
     */
    public static <T> String setHashByDbindex(String datasourceId,String dbindex, String key, List<T> dataList) throws Exception {
        // Each element is turned into JSON, and its top-level fields are copied into one shared
        // map. When two elements share a field name, the later element's value wins. An empty or
        // null list writes nothing and leaves the key as it was. The return value is always null.
        Jedis jedis = getJedis(datasourceId);
        String result=null;
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if(CollectionUtils.isNotEmpty(dataList)){
                Map<String,String> map = new HashMap<>();
                for(Object data:dataList){
                    // Each element must be a Document. Numbers and booleans are stored as their
                    // text, nested objects as JSON.
                    String dataStr = DocumentUtil.doc2Json((Document) data);
                    JSONObject dataStrJSONObject = JSONObject.parseObject(dataStr);
                    Set<Map.Entry<String, Object>> set = dataStrJSONObject.entrySet();
                    for (Map.Entry<String, Object> stringStringEntry : set) {
                        map.put(stringStringEntry.getKey(), dataStrJSONObject.getString(stringStringEntry.getKey()));
                    }
                    // The map is never cleared between elements, so each HMSET re-sends every
                    // field gathered so far plus the current element's fields.
                    jedis.hmset(key, map);
                }

            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 按指定库以Set类型设置值
     * @param datasourceId
     * @param dbindex
     * @param key
     * @param dataList
     * @param <T>
     * @return
     * @throws Exception
     */
    public static <T> String setSetByDbindex(String datasourceId,String dbindex, String key, List<T> dataList) throws Exception {
        // Each element's JSON text becomes one set member, so elements with identical JSON
        // collapse into a single member. An empty or null list adds the empty string as a member,
        // so the key still exists and getSet later returns a set holding "".
        Jedis jedis = getJedis(datasourceId);
        String result=null;
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if(CollectionUtils.isNotEmpty(dataList)){
                for(Object data:dataList){
                    String dataStr = DocumentUtil.doc2Json((Document) data);
                    jedis.sadd(key, dataStr);
                }
            } else {
                jedis.sadd(key, "");
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    public static<T> T getObject(String key) throws Exception {
        return getObject(null,"",key);
    }
    public static<T> T getObject(String datasourceId,String key) throws Exception {
        return getObject(datasourceId,"",key);
    }

    /**
     * 获取单个值
     * @param datasourceId
     * @param dbindex
     * @param key
     * @return
     */
    public static<T> T getObject(String datasourceId,String dbindex,String key) throws Exception {
        // Unlike get, a missing key or a zero-length value returns null instead of throwing.
        // setList and appendToList write zero-length values for empty lists, so those also read
        // back as null. The cast to T is unchecked, so a wrong T only fails where the caller uses
        // the result.
        Jedis jedis = getJedis(datasourceId);
        T result =null;

        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            byte[] data =jedis.get(key.getBytes());
            if (null != data && data.length > 0) {
                //反序列化对象
                result=(T)SerializeUtil.unserialize(data);
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 按指定库获取Hash值
     * @param key
     * @return
     */
    public static<T> T getHash(String datasourceId,String dbindex,String key) throws Exception {
        // Throws when the key is missing. Otherwise it returns the HGETALL map (String to String)
        // cast to T, or null if that map is empty.
        Jedis jedis = getJedis(datasourceId);
        T result =null;

        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }

            Map<String, String> hashMap = jedis.hgetAll(key);
            if (Objects.nonNull(hashMap) && !hashMap.isEmpty()) {
                result = (T) hashMap;
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 按指定库获取Set值
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
    public static<T> T getSet(String datasourceId,String dbindex,String key) throws Exception {
        // Throws when the key is missing. Otherwise it returns the SMEMBERS result as a Set of
        // String cast to T, or null if the set is empty.
        Jedis jedis = getJedis(datasourceId);
        T result =null;

        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }

            Set<String> set = jedis.smembers(key);
            if (Objects.nonNull(set) && !set.isEmpty()) {
                result = (T) set;
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 设置多个值
     * @param key
     * @param dataList
     * @return
     */
    public static  synchronized <T> T setList(String key, List<T> dataList) throws Exception {
        return setList(null,key, dataList);
    }

    public static synchronized <T> T appendToList(String key, List<T> dataList) throws Exception {
        return appendToList(null,key, dataList);
    }

    /**
     * 将已有列表合并到传入的列表后保存
     * @param datasourceId
     * @param key
     * @param dataList
     * @param <T>
     * @return
     * @throws Exception
     */
    public static synchronized <T> T appendToList(String datasourceId,String key, List<T> dataList) throws Exception {
        // Works on the database the connection starts on, since no dbindex is taken. The caller's
        // list is modified in place: stored items are appended after the new ones. For example,
        // stored [a, b] plus passed [c] saves [c, a, b]. The list passed in must therefore be
        // mutable. The return value is always null.
        Jedis jedis = getJedis(datasourceId);
        T result =null;
        //先获取
        try {
            // getList borrows a second connection while this one is still held, and reads with a
            // blank dbindex from the same data source.
            List<T> list =getList(datasourceId,key);
            if(CollectionUtils.isNotEmpty(list)){
                dataList.addAll(list);
            }
            if(CollectionUtils.isNotEmpty(dataList)){
                byte[] data =SerializeUtil.serializeList(dataList);
                jedis.set(key.getBytes(), data);
            } else {
                // When both the new and the stored lists are empty, a zero-length value is written
                // rather than deleting the key. Readers then see null.
                jedis.set(key.getBytes(), "".getBytes());
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * 设置多个值
     * @param key
     * @param dataList
     * @return
     */
    public static  synchronized <T> T setList(String datasourceId,String key, List<T> dataList) throws Exception {
        return setList(datasourceId,"", key, dataList);
    }

    /**
     * 设置多个值 todo
     * @param key
     * @param dataList
     * @return
     * @throws Exception
     */
    public static  synchronized <T> T newSetList(String datasourceId,String key, List<T> dataList) throws Exception {
        return null;
    }

    /**
     * 设置多个值
     * @param key
     * @param dataList
     * @return
     */
    public static  synchronized <T> T setList(String datasourceId,String dbindex,String key, List<T> dataList) throws Exception {
        // The whole list is written as one serialized byte value, replacing anything under the
        // key. A null or empty list stores zero bytes instead of deleting the key. getList and
        // getObject then return null, while EXISTS still reports the key. The return value is
        // always null.
        Jedis jedis = getJedis(datasourceId);
        T result =null;
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if(CollectionUtils.isNotEmpty(dataList)){
                byte[] data =SerializeUtil.serializeList(dataList);
                jedis.set(key.getBytes(), data);
            } else {
                jedis.set(key.getBytes(), "".getBytes());
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 按指定库以List类型设置多个值
     * @param datasourceId
     * @param dbindex ：数据库
     * @param key ：key
     * @param dataList
     * @param <T>
     * @return
     * @throws Exception
     */
    public static  synchronized <T> T newSetListByDbindex(String datasourceId, String dbindex, String key, List<T> dataList) throws Exception {
        // Pushes each Document's JSON onto the head one at a time, so the Redis list ends up in
        // reverse input order. It adds to any existing list rather than replacing it. An empty or
        // null list pushes one empty-string element. The return value is always null.
        Jedis jedis = getJedis(datasourceId);
        T result =null;
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if(CollectionUtils.isNotEmpty(dataList)){
                for(Object data:dataList){
                    String dataStr = DocumentUtil.doc2Json((Document) data);
                    jedis.lpush(key, dataStr);
                }
            } else {
                jedis.lpush(key, "");
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * 获取多个值,
     * @param key
     * @return
     */
    public static <T> List<T> getList(String key) throws Exception {
        return getList(null,"",key);
    }

    public static <T> List<T> getList(String datasourceId,String key) throws Exception {
        return getList(datasourceId,"",key);
    }

    /**
     * 获取多个值
     * @param datasourceId
     * @param key
     * @param <T>
     * @return
     */
    public static <T> List<T> getList(String datasourceId,String dbindex,String key) throws Exception {
        // Returns null, not an empty list, when the key is missing or holds zero bytes. The bytes
        // must come from SerializeUtil.serializeList, as written by setList or appendToList.
        Jedis jedis = getJedis(datasourceId);
        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            byte[] data =jedis.get(key.getBytes());
            if (null != data && data.length > 0) {
                //反序列化对象
                return (List<T>)SerializeUtil.unserializeList(data);
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return null;
    }

    /**
     * Reads a native Redis list, from index 0 through -1 (the last element), and throws when the
     * key is missing. Lists built by newSetListByDbindex come back in reverse of the order they
     * were passed in.
     */
    public static <T> List<T> newGetList(String datasourceId,String dbindex,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);

        try {
            if(StringUtils.isNotBlank(dbindex)) {
                jedis.select(Integer.parseInt(dbindex));
            }
            if (!jedis.exists(key)) {
                throw new Exception("KEY不存在!");
            }

            List<String> list = jedis.lrange(key, 0, -1L);
            if (Objects.nonNull(list) && !list.isEmpty()) {
                return (List<T>) list;
            }
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return null;
    }


    public static long hset(String key, String field,String value) throws Exception {
        return hset(null,key,field,value);
    }
    /**
     * Returns the HSET reply: 1 when the field is new, 0 when an existing field was overwritten.
     */
    public static long hset(String datasourceId,String key,String field,String value) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result=jedis .hset(key, field,value);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    public static String hget(String key,String field) throws Exception {
        return hget(null,key,field);
    }

    /**
     * Returns null when either the key or the field is missing.
     */
    public static String hget(String datasourceId,String key,String field) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        String result=null;
        try {
            result=jedis.hget(key,field);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    public static Map<String,String> hgetAll(String key) throws Exception {
        return hgetAll(null,key);
    }

    /**
     * The empty HashMap created first is replaced by whatever Jedis returns. For a missing key,
     * HGETALL gives an empty result.
     */
    public static Map<String,String> hgetAll(String datasourceId,String key) throws Exception {
        Map<String,String> map = new HashMap<>();
        Jedis jedis = getJedis(datasourceId);
        try {
            map=jedis.hgetAll(key);

        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return map;
    }

    public static Boolean hexists(String key,String field) throws Exception {
        return hexists(null,key,field);
    }
    /**
     * The return is inside the try block, so the finally still returns the connection after the
     * value is computed.
     */
    public static Boolean hexists(String datasourceId,String key,String field) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            return jedis .hexists(key, field);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
    }

    public static Set<String> hkeys(String key) throws Exception {
        return hkeys(null,key);
    }
    public static Set<String> hkeys(String datasourceId,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            return jedis .hkeys(key);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
    }

    public static List<String> hvals(String key) throws Exception {
        return hvals(null, key);
    }
    public static List<String> hvals(String datasourceId,String key) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            return jedis.hvals(key);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
    }
    public static long hdel(String key,String ...fields) throws Exception {
        return hdel(null,key,fields);

    }
    /**
     * Returns how many of the given fields were present and removed. Fields that were not there
     * are not counted.
     */
    public static long hdel(String datasourceId,String key,String ...fields) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        try {
            return jedis.hdel(key,fields);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
    }

    /**
     * Returns the number of members actually removed. Values that were not in the set are ignored.
     */
    public static Long srem(String datasourceId,String key,String ...values) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result=jedis .srem(key, values);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * Returns the number of members newly added. Values already in the set, or repeated within the
     * call, count once or not at all.
     */
    public static Long sadd(String datasourceId,String key,String ...values) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result=jedis.sadd(key, values);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }
    /**
     * Returns 1 when the member is new, and 0 when it already existed and only its score was
     * updated.
     */
    public static Long zadd(String datasourceId,String key,double score,String member) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        long result=0;
        try {
            result=jedis.zadd(key,score,member);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

    /**
     * max and min are passed as strings, so Redis range syntax such as "+inf" or "(5" for
     * exclusive bounds can be used. Members come back highest score first, and offset/count page
     * through them: offset 10 with count 10 returns the 11th to 20th matches.
     */
    public static LinkedHashSet<String> zrevrangebyscore(String datasourceId,String key,String max,String min,int offset,int count) throws Exception {
        Jedis jedis = getJedis(datasourceId);
        LinkedHashSet<String> result =null;
        try {
            result=(LinkedHashSet<String>)jedis.zrevrangeByScore(key,max,min,offset,count);
        } catch (Exception e) {
            throw e;
        }finally {
            close(jedis);
        }
        return result;
    }

}
