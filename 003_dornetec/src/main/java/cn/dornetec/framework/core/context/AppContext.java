package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.Document;

/**
 * 应用上下文: 全局的上下文Map,以及每个请求线程的请求、用户和请求数据
 */
public class AppContext {

	private static final Map<String, Object> contextMap = new ConcurrentHashMap<String, Object>();
	private static final ThreadLocal<HashMap<String, Object>> threadContext = ThreadLocal.withInitial(HashMap::new);

	public static Map<String, Object> getContextMap() {
		return contextMap;
	}

	/** 平台数据的存放位置: mongo(默认),json或rdb */
	private static String getDataLocation() {
		return ConfigUtil.getLocalConfig("platform.data.location", "mongo");
	}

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

	static Object get(String key) {
		return threadContext.get().get(key);
	}

	static void put(String key, Object value) {
		threadContext.get().put(key, value);
	}

	static void clear() {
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
		put("userContext", userId == null ? null : new UserContext(userId));
	}

	public static UserContext getUserContext() {
		return (UserContext) get("userContext");
	}

	/** 请求的参数及JSON请求体合并后的文档 */
	public static Document getContextDocument() {
		Document doc = (Document) get("contextDocument");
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
		return Boolean.TRUE.equals(get("debug"));
	}

	public static void setDebug(boolean debug) {
		put("debug", debug);
	}

	public static void setThreadLogFileName(String fileName) {
		put("threadLogFileName", fileName);
	}

	public static void setTransaction(boolean transaction) {
		put("transaction", transaction);
	}
}
