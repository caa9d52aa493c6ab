/*
 * Two stores: contextMap, shared by all threads, and a per-thread HashMap reached only through the
 * package-private get, put and clear. The public accessors are typed wrappers around fixed string
 * keys of the thread map. Some create their value on first read, so callers can add to it at once.
 * clear drops the whole map of the calling thread, and the next access starts from an empty one.
 * The remaining methods read the platform data location from local config and return fixed
 * database names.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 应用上下文: 全局的上下文Map,以及每个请求线程的请求、用户和请求数据
 */
public class AppContext {

	/**
	 * Shared by every thread, so it uses a concurrent map.
	 */
	private static final Map<String, Object> contextMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Each thread gets its own HashMap on first access; only that thread ever touches it.
	 */
	private static final ThreadLocal<HashMap<String, Object>> threadContext = ThreadLocal.withInitial(HashMap::new);

	public static Map<String, Object> getContextMap() {
		return contextMap;
	}

	/** 平台数据的存放位置: mongo(默认),json或rdb */
	private static String getDataLocation() {
		// Reads platform.data.location from local config and falls back to "mongo".
		return ConfigUtil.getLocalConfig("platform.data.location", "mongo");
	}

	/**
	 * Compared ignoring case; a value other than mongo, json or rdb makes all three checks false.
	 */
	public static boolean getDataInMongo() {
		return getDataLocation().equalsIgnoreCase("mongo");
	}

	public static boolean getDataInLocalJsonFile() {
		return getDataLocation().equalsIgnoreCase("json");
	}

	public static boolean getDataInRdb() {
		return getDataLocation().equalsIgnoreCase("rdb");
	}

	public static String getSystemMongoDbName() {
		return "SYSDB";
	}

	/** 上传文件(GridFS)所在的库 */
	public static String getSystemFileDbName() {
		return "FILEDB";
	}

	/** 日志连接中ETL流程运行日志所在的库 */
	public static String getSystemLogDbName() {
		return "ETLDB";
	}

	public static String getSystemTesterDbName() {
		return "TESTERDB";
	}

	/** 平台数据所在数据源的id: 平台数据只存放在MongoDB中,为平台主连接 */
	public static String getPlatformConfigDataSourceId() {
		return MongoDataSource.MAINCLIENT;
	}

	/**
	 * 平台数据存放在关系数据库中时的连接: 设置platform.rdb.datasource所指的数据源,每个线程一个,AppThreadManager.close()时关闭
	 */
	public static Connection getPlatformConnection() throws Exception {
		// The connection is cached per thread under "platformConnection", so later calls in the
		// same thread reuse it.
		Connection conn = (Connection) get("platformConnection");
		if (conn == null) {
			String configId = ConfigUtil.getConfig("platform.rdb.datasource");
			// A blank or missing platform.rdb.datasource throws before any connection is opened.
			if (StringUtils.isBlank(configId)) {
				throw new UnsupportedOperationException("没有设置平台数据所在的关系数据库数据源(platform.rdb.datasource)");
			}
			conn = RdbUtil.getConnection(configId);
			put("platformConnection", conn);
		}
		return conn;
	}

	static Object get(String key) {
		return threadContext.get().get(key);
	}

	static void put(String key, Object value) {
		threadContext.get().put(key, value);
	}

	/** 线程上下文中的值,没有时放入supplier创建的值 */
	@SuppressWarnings("unchecked")
	private static <T> T getOrPut(String key, Supplier<T> supplier) {
		// The cast is unchecked, so asking for the wrong type fails with ClassCastException at the
		// caller.
		return (T) threadContext.get().computeIfAbsent(key, k -> supplier.get());
	}

	static void clear() {
		// Removes the thread's entire map; withInitial gives the next access a new empty one.
		threadContext.remove();
	}

	public static HttpServletRequest getRequest() {
		return (HttpServletRequest) get("request");
	}

	public static void setRequest(HttpServletRequest request) {
		put("request", request);
	}

	public static HttpServletResponse getResponse() {
		return (HttpServletResponse) get("response");
	}

	public static void setResponse(HttpServletResponse response) {
		put("response", response);
	}

	public static String getUserId() {
		return (String) get("userId");
	}

	public static void setUserId(String userId) {
		put("userId", userId);
		// userContext is replaced on each call, so it always belongs to the current userId.
		put("userContext", new UserContext(userId));
	}

	public static UserContext getUserContext() {
		return (UserContext) get("userContext");
	}

	public static String getUserName() throws Exception {
		// Returns null when no user has been set in this thread.
		return getUserContext() == null ? null : getUserContext().getUserName();
	}

	/** 当前请求所调用的服务的配置 */
	public static P_ActionUrlConfigEntry getServiceConfig() {
		return (P_ActionUrlConfigEntry) get("serviceConfig");
	}

	public static void setServiceConfig(P_ActionUrlConfigEntry serviceConfig) {
		put("serviceConfig", serviceConfig);
	}

	public static String getAppId() {
		return (String) get("appId");
	}

	public static void setAppId(String appId) {
		put("appId", appId);
	}

	public static String getTraceId() {
		return (String) get("traceId");
	}

	public static void setTraceId(String traceId) {
		put("traceId", traceId);
	}

	/** 服务返回的数据在结果文档中的字段名,未设置时为data */
	public static String getResponseDataKey() {
		String key = (String) get("responseDataKey");
		// A null or empty key falls back to "data".
		return key == null || key.isEmpty() ? "data" : key;
	}

	public static void setResponseDataKey(String responseDataKey) {
		put("responseDataKey", responseDataKey);
	}

	/** 请求url中的参数 */
	public static HashMap<String, String> getInGetParamsMap() {
		// Created empty on first read; the setter below replaces the map as a whole.
		return getOrPut("inGetParamsMap", HashMap::new);
	}

	public static void setInGetParamsMap(HashMap<String, String> inGetParamsMap) {
		put("inGetParamsMap", inGetParamsMap);
	}

	/** 请求体中的表单参数 */
	public static HashMap<String, String> getInPostParamsMap() {
		return getOrPut("inPostParamsMap", HashMap::new);
	}

	public static void setInPostParamsMap(HashMap<String, String> inPostParamsMap) {
		put("inPostParamsMap", inPostParamsMap);
	}

	/** 请求中上传的文件 */
	public static List<FileItem> getInFileParamsList() {
		return getOrPut("inFileParamsList", ArrayList::new);
	}

	/** 当前线程中记录的异常信息 */
	public static List<String> getExceptionLog() {
		return getOrPut("exceptionLog", ArrayList::new);
	}

	/** 请求的参数及JSON请求体合并后的文档 */
	public static Document getContextDocument() {
		Document doc = (Document) get("contextDocument");
		// The same create-on-first-read pattern as getOrPut, written out.
		if (doc == null) {
			doc = new Document();
			put("contextDocument", doc);
		}
		return doc;
	}

	public static void setContextDocument(Document doc) {
		put("contextDocument", doc);
	}

	public static String getRequestBody() {
		return (String) get("requestBody");
	}

	public static void setRequestBody(String requestBody) {
		put("requestBody", requestBody);
	}

	public static byte[] getRequestBodyByte() {
		return (byte[]) get("requestBodyByte");
	}

	public static void setRequestBodyByte(byte[] requestBodyByte) {
		put("requestBodyByte", requestBodyByte);
	}

	public static boolean getDebug() {
		// false when debug was never set in this thread.
		return Boolean.TRUE.equals(get("debug"));
	}

	public static void setDebug(boolean debug) {
		put("debug", debug);
	}

	public static void setThreadLogFileName(String fileName) {
		put("threadLogFileName", fileName);
	}

	/** 当前线程的日志文件名,没有设置时为null */
	public static String getThreadLogFileName() {
		return (String) get("threadLogFileName");
	}

	public static void setTransaction(boolean transaction) {
		put("transaction", transaction);
	}

	public static void setRollBack(boolean rollBack) {
		put("rollBack", rollBack);
	}

	/** 当前线程的处理是否要回滚 */
	public static boolean getRollBack() {
		// false unless setRollBack(true) was called in this thread.
		return Boolean.TRUE.equals(get("rollBack"));
	}

	/** 当前线程从链接池取得的数据库连接,线程的上下文关闭时提交(要回滚时回滚)并关闭 */
	public static List<Connection> getThreadConnections() {
		// Created empty on first read, so connections can be added to it directly.
		return getOrPut("threadConnections", ArrayList::new);
	}

	/** 当前请求所匹配的网关路由 */
	public static P_GatewayRouterConfig getGatewayRouterConfig() {
		return (P_GatewayRouterConfig) get("gatewayRouterConfig");
	}

	public static void setGatewayRouterConfig(P_GatewayRouterConfig gatewayRouterConfig) {
		put("gatewayRouterConfig", gatewayRouterConfig);
	}
}
