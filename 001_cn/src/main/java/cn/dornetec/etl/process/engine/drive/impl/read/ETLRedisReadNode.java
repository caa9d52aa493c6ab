/*
 * Reads one Redis key as a process node. Variables in the configured key and dbindex are replaced
 * first. The data source's cluster flag picks RedisUtil (no db index) or JRedisUtil (with
 * dbindex), and the value becomes a list of Documents according to dataType string, hash, list or
 * set. The rows go under DATAKEY in indoc together with state true and the resolved key, and any
 * exception replaces indoc with an error document. The finally block applies the exception
 * assertion and can stop the flow by returning "0"; otherwise endNode saves the instance and
 * routes when gotoNextNodeFlag is set.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.redisReadNode", beanName = "Redis数据读取节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLRedisReadNode extends AbsETLBaseNodeDrive {
    /**
     * Used only to fetch the data source config whose cluster flag chooses the Redis client.
     */
    private IDataSourceConfigDao dataSourceConfigDao;

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String dbConnId = modelNodeDoc.getString("dbConnId"); // 获取Redis服务器连接id
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dataType = modelNodeDoc.getString("dataType"); // 获取Redis服务器指定数据类型
        String key = modelNodeDoc.getString("key");
        String assertAction = modelNodeDoc.getString("assertAction");
        String dbindex = DocumentUtil.getString(modelNodeDoc, "dbindex");
        // This lookup is outside the try block, so a failure here reaches the caller rather than
        // producing an error document.
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dbConnId);
        boolean clusterFlag = dataSourceConfig.getClusterFlag();
        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        // Key and dbindex are resolved against the same variable document before any read, so the
        // logged and stored key is the substituted one.
        key = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, key, varDoc);
        dbindex = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, dbindex, varDoc);

        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        List<Document> readDocs = new ArrayList<Document>();
        boolean exceptionFlag = false;
        try {
            // "[]" means no rows; an unrecognised dataType leaves it unchanged and yields empty
            // data without an error.
            String jsonValue = "[]";
            if (dataType.equals("string")) { // json字符串
                String jsonStr;
                if (clusterFlag) {
                    jsonStr = RedisUtil.get(dbConnId, key);
                } else {
                    jsonStr = JRedisUtil.get(dbConnId, dbindex, key);
                }
                if (StringUtils.isNotBlank(jsonStr)) {
                    // Array text is used as is; otherwise the value at $.data is taken, so
                    // {"data":[{"a":1}]} yields [{"a":1}]. The cast requires that value to be a
                    // String, and anything else throws and ends in the error document.
                    if (jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
                        jsonValue = jsonStr;
                    } else {
                        jsonValue = (String) JsonPathUtil.readJsonPath(jsonStr, "$.data"); // 解析data字段的jsonArray对象
                    }
                }
            } else if (dataType.equals("hash")) {
                Object obj;
                if (clusterFlag) {
                    obj = RedisUtil.getHash(dbConnId, key);
                } else {
                    obj = JRedisUtil.getHash(dbConnId, dbindex, key);
                }
                if (obj != null) {
                    // A Document result goes straight through engine.getData into readDocs. Any
                    // other object is serialised and wrapped, so it becomes a single row.
                    if (obj instanceof Document) {
                        readDocs = engine.getData((Document) obj);
                    } else {
                        String jsonStr = JsonUtil.bean2Json(obj);
                        jsonValue = "[" + jsonStr + "]";
                    }
                }
            } else if (dataType.equals("list")) {
                List<Object> listObjs = null;
                if (clusterFlag) {
                    listObjs = RedisUtil.newGetList(dbConnId, key);
                } else {
                    listObjs = JRedisUtil.newGetList(dbConnId, dbindex, key);
                }
                if (listObjs != null) {
                    // Elements that are JSON object strings are parsed so they appear as objects,
                    // for example ["{\"a\":1}"] becomes [{"a":1}].
                    jsonValue = toJsonArrayString(listObjs);
                }
            } else if (dataType.equals("set")) {
                Set<Object> setObjs = null;
                if (clusterFlag) {
                    setObjs = (Set<Object>) RedisUtil.getSet(dbConnId, key);
                } else {
                    setObjs = (Set<Object>) JRedisUtil.getSet(dbConnId, dbindex, key);
                }
                if (setObjs != null) {
                    // The set is copied into a list, so row order follows the set's iteration
                    // order.
                    List<Object> listObjs = new ArrayList<Object>(setObjs);
                    jsonValue = toJsonArrayString(listObjs);
                }
            }
            // 解析jsonString为数据对象
            if (StringUtils.isNotBlank(jsonValue) && !jsonValue.equals("[]")) {
                if (jsonValue.startsWith("[") && jsonValue.endsWith("]")) {
                    readDocs = JsonUtil.jsonArray2docs(jsonValue);
                } else {
                    throw new Exception("错误的字段串格式，格式必须为[{data1},{data2}]或者{data:[{data1},{data2}]}");
                }
            }
            ETLDataTagsUtil.addDataSourceTags(nodeId, dbConnId, key, indoc);
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            indoc.put("state", true);
            indoc.put("key", key);
            // The read count is taken by the engine from indoc rather than from readDocs.size().
            insNode.setTotalReadCount(engine.getDataTotalCount(indoc));
            insNode.setResultCode(1);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("nodeId", nodeId);
            // The tips text is the format hint whatever the actual cause; the real cause is in
            // msg.
            indoc.put("tips", "错误的字段串格式，格式必须为[{data1},{data2}]或者{data:[{data1},{data2}]}");
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<Document>());
            insNode.setResultCode(0);
            ETLProcessDebugLogUtil.log(engine, "调试", "Redis消息读取失败:" + indoc.toJson());
        } finally {
            // 执行断言
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            // 判断当前断言是否成立，如果不成立，则判断是否需要终止
            if (assertFlag == 0 && "1".equals(assertAction)) { // 说明终止运行
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // When gotoNextNodeFlag is false the instance is still saved, but "1" is returned without
        // routing; startNode always passes true.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }
        return "1";
    }

    /**
     * Strings that, once trimmed, start with "{" and end with "}" are parsed with fastjson. A
     * value such as " {\"b\":2} " becomes an object, while other strings and non-strings are added
     * unchanged.
     */
    private static String toJsonArrayString(List<Object> objs) {
        JSONArray arr = new JSONArray();
        for (Object o : objs) {
            if (o instanceof String) {
                String s = ((String) o).trim();
                if (s.startsWith("{") && s.endsWith("}")) {
                    arr.add(JSON.parse(s));
                    continue;
                }
            }
            arr.add(o);
        }
        return arr.toString();
    }

    /**
     * 执行断言的逻辑
     * 
     * @param indoc
     * @return 断言结果，1成立，0失败
     * @throws Exception
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        // Gives 0 only when exceptionAssert is "0" and the read failed; every other case holds.
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        }
        return 1;
    }
}
