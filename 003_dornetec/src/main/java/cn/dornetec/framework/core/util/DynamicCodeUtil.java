/*
 * Runs JavaScript snippets through the JDK JavaScript script engine obtained by the name
 * "JavaScript". Every entry point puts a shared import preamble ahead of the snippet and evaluates
 * the result. Two entry points then call a named top-level function. The menu-event path instead
 * reads its result from a Document bound into the engine. Engines are either created fresh for one
 * call or kept in a map under an engine id, so functions and globals evaluated in a cached engine
 * remain there for later calls with the same id.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoDataModelUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbDataModelUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMapperUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.core.util.db.rdb.SqlConfigUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.mqbus.util.kafka.KafkaProducerUtils;
import cn.dornetec.mqbus.util.rabbitmq.RabbitmqUtil;

import com.alibaba.fastjson.JSONPath;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * DynamicCodeUtil 动态代码工具类，通过JavaScript脚本引擎解释执行javascript
 */
public class DynamicCodeUtil {

    /**
     * One manager is shared by every method here. Each getEngineByName call on it yields the
     * engine used either for a single call or for a cache entry.
     */
    private static ScriptEngineManager mgr = new ScriptEngineManager();
    /**
     * Maps an engine id to its engine. Only getEngine adds entries, and no method in this class
     * removes any, so a cached engine and everything evaluated in it stay for the life of the
     * class.
     */
    private static ConcurrentMap<String, ScriptEngine> engineCache = new ConcurrentHashMap<>();

    /**
     * The preamble is built once when the class initializes. Callers append it to a new
     * StringBuilder, so the script text they run is a copy and this builder is not extended.
     */
    private static StringBuilder IMPORTCLASS = getDynamicImportClass();

    private static StringBuilder getIMPORTCLASS() {
        return IMPORTCLASS;
    }

    /**
     * Looks up the engine for engineId and, on a miss, creates one and stores it. The same id
     * therefore returns the same engine on later calls.
     */
    private static ScriptEngine getEngine(String engineId) {
        ScriptEngine engine = engineCache.get(engineId);
        if (engine == null) {
            engine = mgr.getEngineByName("JavaScript");
            engineCache.put(engineId, engine);
        }
        return engine;
    }

    /**
     * Evaluates preamble plus code in the given engine, then calls the top-level function
     * methodName with params as its arguments and returns its result. On ScriptException or
     * NoSuchMethodException it logs the code and a hint, then rethrows the same exception. For
     * example, methodName "parseDoc" with params (doc, "age") logs "function parseDoc([doc,
     * age])方法". Other exceptions pass through without this logging.
     */
    public static Object invoke(ScriptEngine engine, String code, String methodName, Object... params)
            throws Exception {
        try {
            StringBuilder runCode = new StringBuilder().append(getIMPORTCLASS()).append(code);
            engine.eval(runCode.toString());
            Invocable jsInvoke = (Invocable) engine;
            return jsInvoke.invokeFunction(methodName, params);
        } catch (ScriptException | NoSuchMethodException e) {
            LogUtil.info(code);
            if (params.length > 0) {
                LogUtil.info("脚本代码中必须包含 function " + methodName + "("
                        + Arrays.deepToString(params) + ")方法");
            } else {
                LogUtil.info("脚本代码中必须包含 function " + methodName + "()方法");
            }
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * Same steps as the engine overload, but the engine comes from the cache. Each call
     * re-evaluates the preamble and code in that engine, so the function is redefined before it is
     * invoked.
     */
    public static Object invoke(String engineId, String code, String methodName, Object... params)
            throws Exception {
        try {
            ScriptEngine engine = getEngine(engineId);
            StringBuilder runCode = new StringBuilder().append(getIMPORTCLASS()).append(code);
            engine.eval(runCode.toString());
            Invocable jsInvoke = (Invocable) engine;
            return jsInvoke.invokeFunction(methodName, params);
        } catch (ScriptException | NoSuchMethodException e) {
            LogUtil.info(code);
            if (params.length > 0) {
                LogUtil.info("脚本代码中必须包含 function " + methodName + "("
                        + Arrays.deepToString(params) + ")方法");
            } else {
                LogUtil.info("脚本代码中必须包含 function " + methodName + "()方法");
            }
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * 获取根据 mongodb过滤语句，替换变量后生成的查询条件
     */
    public static Bson getBsonByFilters(Document doc, String filter) throws Exception {
        // The filter text, after DocumentUtil.replaceParams with doc, becomes the right-hand side
        // of "var bson=". It must therefore begin with an expression, such as a Filters call,
        // since Filters is imported by the preamble.
        filter = "var bson=" + DocumentUtil.replaceParams(filter, doc);
        // The wrapper's two parameters receive doc and the current user id from AppContext, so the
        // filter text can refer to both.
        StringBuilder code = new StringBuilder().append("function parseBsonByFilters(doc,uesrId) {\n");
        code.append(filter);
        code.append("\n return bson;");
        code.append("\n}");
        // A fresh engine per call means nothing from an earlier filter is visible.
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        // The script's bson value is cast to Bson, so a filter that yields any other type ends in
        // a ClassCastException.
        return (Bson) invoke(engine, code.toString(), "parseBsonByFilters", doc, AppContext.getUserId());
    }

    public static void runDataModelEventCode(P_ModelConfigEntry modelConfigEntry,
                                             P_ModelColumnConfigEntry modelColumnConfig, Document rowDoc, String colId, String eventCode)
            throws Exception {
        // eventCode becomes the body of parseDoc(doc, fieldId). The function's return value is
        // discarded by the caller, so an event takes effect only by changing rowDoc or through
        // calls it makes.
        StringBuilder code = new StringBuilder().append("function parseDoc(doc,fieldId) {\n");
        code.append(eventCode);
        code.append("\n}");

        // The engine id joins model id and column id, e.g. "M01" and "age" give "M01_age". Each
        // model column thus gets its own cached engine, while fieldId receives the separate colId
        // argument.
        String engineId = modelConfigEntry.getModelId() + "_" + modelColumnConfig.getColId();
        invoke(engineId, code.toString(), "parseDoc", rowDoc, colId);
    }

    /**
     * 执行应用中的菜单扩展函数
     */
    public static Document executeApplicationMenuEvent(Document paramDoc, String code) throws Exception {
        // A fresh engine is used. returnDoc and paramDoc are bound as globals before evaluation,
        // so the script reads its input from paramDoc and reports by filling returnDoc. The value
        // of eval itself is ignored.
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        Document returnDoc = new Document();
        engine.put("returnDoc", returnDoc);
        engine.put("paramDoc", paramDoc);

        StringBuilder runCode = new StringBuilder().append(IMPORTCLASS);
        runCode.append(code);
        try {
            engine.eval(runCode.toString());
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw new Exception("JavaScript代码运行时出错:" + code);
        }
        return returnDoc;
    }


    /**
     * Builds the preamble as one importClass(Packages.<fully qualified name>) statement per class,
     * so scripts can use simple class names. The trailing newline makes user code start on its own
     * line. Each call returns a new builder.
     */
    public static StringBuilder getDynamicImportClass() {

        StringBuilder importCode = new StringBuilder();
        // This load must come first, because the compatibility script is what defines importClass
        // for the statements that follow.
        importCode.append("load(\"nashorn:mozilla_compat.js\");");
        importCode.append("importClass(Packages.").append(AppContext.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(BeanEngine.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(BeanFactory.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(Document.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RequestUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(PrintUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(CommonUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RdbUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(MongoUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RdbMapperUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RdbDataModelUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(SqlConfigUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(MongoDataModelUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(JsonUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(DocumentUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(DateTimeUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RestClient.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(ClientResponseEntry.class.getName())
                .append(");");
        importCode.append("importClass(Packages.").append(ClientRequestEntry.class.getName())
                .append(");");

        // JDK and library classes such as List, ArrayList, HashMap, Bson and Filters are imported
        // alongside the framework classes.
        importCode.append("importClass(Packages.").append(java.util.List.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(Bson.class.getName()).append(");");

        importCode.append("importClass(Packages.").append(Filters.class.getName()).append(");");

        importCode.append("importClass(Packages.").append(ArrayList.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(StringUtils.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(HashMap.class.getName()).append(");");

        importCode.append("importClass(Packages.").append(KafkaProducerUtils.class.getName())
                .append(");");
        importCode.append("importClass(Packages.").append(JRedisUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RedisUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RabbitmqUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(JSONPath.class.getName()).append(");");
        importCode.append("\n");

        return importCode;
    }
}
