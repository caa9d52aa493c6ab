/*
 * Supplies the gateway warning triggers with rule lists and side effects. getAllWaringRuleConfig
 * loads the enabled rules of one type once into CacheFactory and returns that cached list. The
 * compute methods remove entries from the list they receive, by URL scope and then by the
 * last-warning times in lastTimeWaringSendCache; this class only reads that map, and its getter
 * exposes it for writing. Matched rules are recorded by saveWaringTriggerHistory and announced by
 * executeWaringEventAPI, while removeAllWaringRuleConfig drops a type's cache after a rule
 * changes.
 */
package cn.dornetec.gateway.waring.service;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.gateway.waring.dao.IGatewayWaringConfigDao;
import cn.dornetec.gateway.waring.dao.IGatewayWaringTriggerHistoryDao;
import cn.dornetec.gateway.waring.model.GatewayWaringConfigEntrys;
import cn.dornetec.gateway.waring.model.GatewayWaringTriggerHistoryEntry;

import com.mongodb.client.model.Filters;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 网关预警规则的工具类: 规则的缓存与匹配、触发历史的记录、预警事件消息的发送
 */
public class WaringRuleConfigServiceUtil {

	/* 缓存启用的预警规则,规则保存或删除时删除对应的key */
	private static final String WaringRuleConfigCacheKey = "WaringRuleConfigCacheKey";

	/* 服务id、URL的hashCode、IP或用户id最近一次预警的时间(毫秒) */
	private static final ConcurrentHashMap<String, String> lastTimeWaringSendCache = new ConcurrentHashMap<String, String>();

	/** 平台自身(应用core)的API不作预警 */
	public static Set<String> getNotWaringAppIds() {
		return CommonUtil.splitAsSet("core");
	}

	/**
	 * Returns the live map rather than a copy, so entries a caller writes are the ones inInterval
	 * reads.
	 */
	public static ConcurrentHashMap<String, String> getLastTiemWaringSendCache() {
		return lastTimeWaringSendCache;
	}

	/** 触发历史的Dao: 平台数据存放在关系数据库中时为关系数据库表的Dao,否则为Mongo的 */
	public static IGatewayWaringTriggerHistoryDao getGatewayWaringTriggerHistoryDao() {
		// The bean name is chosen on each call from AppContext.getDataInRdb(), so it follows the
		// current setting.
		return BeanFactory.getBean(AppContext.getDataInRdb() ? "rdb.GatewayWaringTriggerHistory" : "GatewayWaringTriggerHistory");
	}

	/** 类型为waringType的所有启用的预警规则(绑定了服务器的只在这些服务器上生效) */
	@SuppressWarnings("unchecked")
	public static List<GatewayWaringConfigEntrys> getAllWaringRuleConfig(int waringType) throws Exception {
		String key = "all_" + waringType;
		// Double-checked loading: a cache hit skips the lock; on a miss the class lock lets one
		// thread at a time query the Dao, and the second read inside the lock finds a list that
		// another thread has just stored.
		List<GatewayWaringConfigEntrys> rules = (List<GatewayWaringConfigEntrys>) CacheFactory.get(WaringRuleConfigCacheKey, key);
		if (rules == null) {
			synchronized (WaringRuleConfigServiceUtil.class) {
				rules = (List<GatewayWaringConfigEntrys>) CacheFactory.get(WaringRuleConfigCacheKey, key);
				if (rules == null) {
					rules = BeanFactory.getBean(IGatewayWaringConfigDao.class)
							.listByFilters(Filters.and(Filters.eq("waringType", waringType), Filters.eq("state", "Y")));
					rules.removeIf(rule -> StringUtils.isNotBlank(rule.getBindingServerId())
							&& !rule.getBindingServerId().contains(ServerContext.getCurrentServerId()));
					CacheFactory.put(WaringRuleConfigCacheKey, key, rules);
				}
			}
		}
		return rules;
	}

	/** 删除规则类型的缓存,业务数据规则同时删除其条件代码的Bean */
	public static void removeAllWaringRuleConfig(GatewayWaringConfigEntrys waringConfigEntry) throws Exception {
		// The whole type's list is dropped, not a single rule, so the next getAllWaringRuleConfig
		// call for that type reloads every enabled rule of it.
		CacheFactory.remove(WaringRuleConfigCacheKey, "all_" + waringConfigEntry.getWaringType());
		if (waringConfigEntry.getWaringType() == 4) {
			BeanContainer.remove(getConditoinBeanId(waringConfigEntry));
		}
	}

	/** 业务数据规则的条件代码的BeanId */
	public static String getConditoinBeanId(GatewayWaringConfigEntrys waringConfigEntry) {
		return "WaringRule_" + waringConfigEntry.getId();
	}

	/** 只留下作用范围与请求URL相符的规则: 有exclude的URL是其前缀时去掉,没有contain的URL是其前缀时也去掉 */
	public static void computeMatchedWaringRuleConfigUrlOnly(String key, String requestUrl, List<GatewayWaringConfigEntrys> rules) {
		Iterator<GatewayWaringConfigEntrys> it = rules.iterator();
		while (it.hasNext()) {
			List<Document> scopeItems = it.next().getScopeItems();
			// Exclude takes precedence over contain. Example: with contain "/api" and exclude
			// "/api/health", the rule stays for "/api/user" but is removed for "/api/health/x" and
			// for "/web".
			if (matchedScope(scopeItems, requestUrl, "exclude") || !matchedScope(scopeItems, requestUrl, "contain")) {
				it.remove();
			}
		}
	}

	/** 与请求URL相符,且服务或URL(key)上次预警已过了规则的间隔时间的规则 */
	public static void computeMatchedWaringRuleConfig(String key, String requestUrl, List<GatewayWaringConfigEntrys> rules) {
		computeMatchedWaringRuleConfigUrlOnly(key, requestUrl, rules);
		// After scope filtering, a rule is removed while its interval since the last warning
		// recorded under key is still running.
		rules.removeIf(rule -> inInterval(rule, key));
	}

	/** 请求速率规则: 按规则的统计类型(second为服务或URL,ip,userId,requestUrl)的上次预警时间判断间隔 */
	public static void computeMatchedWaringRuleConfigBySpeed(String key, String requestUrl, List<GatewayWaringConfigEntrys> rules) {
		computeMatchedWaringRuleConfigUrlOnly(key, requestUrl, rules);
		// The interval key depends on condition: "ip" uses the caller's address, "userId" the
		// context user, "requestUrl" the URL's hashCode as a string, and any other value, such as
		// "second", the key passed in. A null key counts as not in interval, so the rule stays.
		rules.removeIf(rule -> inInterval(rule, rule.getCondition().equals("ip") ? RequestUtil.getRemoteAddr()
				: rule.getCondition().equals("userId") ? AppContext.getUserId()
				: rule.getCondition().equals("requestUrl") ? String.valueOf(requestUrl.hashCode()) : key));
	}

	private static boolean matchedScope(List<Document> scopeItems, String requestUrl, String action) {
		for (Document scopeDoc : scopeItems) {
			// A scope item without action counts as contain, and the url is tested as a plain
			// string prefix, so "/api" matches "/api/user".
			if (DocumentUtil.getString(scopeDoc, "action", "contain").equals(action) && requestUrl.startsWith(scopeDoc.getString("url"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean inInterval(GatewayWaringConfigEntrys rule, String sendKey) {
		String lastTime = sendKey == null ? null : lastTimeWaringSendCache.get(sendKey);
		// True only while a positive intervalTime has not yet elapsed since the stored time.
		// Example: intervalTime 60 and a warning 30000 ms ago give 30000 < 60000, so the rule is
		// removed; with intervalTime 0 or no stored time it stays. A stored value must be decimal
		// milliseconds, or parseLong throws.
		return rule.getIntervalTime() > 0 && lastTime != null && System.currentTimeMillis() - Long.parseLong(lastTime) < rule.getIntervalTime() * 1000L;
	}

	/** 记录规则parentId的一次触发 */
	public static void saveWaringTriggerHistory(String parentId, String waringName, long responseTime, int responseCode, String qps) throws Exception {
		GatewayWaringTriggerHistoryEntry history = new GatewayWaringTriggerHistoryEntry();
		history.setParentId(parentId);
		history.setWaringName(waringName);
		history.setResponseTime(responseTime);
		history.setResponseCode(responseCode);
		history.setQps(qps);
		// reqdate keeps only the day, while the creator is the user id from the thread's
		// AppContext.
		history.setReqdate(DateTimeUtil.getNow("yyyy-MM-dd"));
		history.setCreator(AppContext.getUserId());
		history.setCreateTime(DateTimeUtil.getNow());
		getGatewayWaringTriggerHistoryDao().save(history);
	}

	/** 预警消息msg(JSON)POST到规则的eventUrl,没有配置时不发送;发送失败只记录日志 */
	public static void executeWaringEventAPI(GatewayWaringConfigEntrys waringConfigEntry, String msg, String requestUrl) {
		if (StringUtils.isBlank(waringConfigEntry.getEventUrl())) {
			return;
		}
		try {
			// Sent without a platform token and with msg as the raw body. The response body is
			// only logged, so its content does not change anything the caller sees.
			String responseBody = RestClient.getInstance().setUrl(waringConfigEntry.getEventUrl())
					.addHeaders("Content-Type", "application/json;charset=utf-8").setRequestBody(true).setRequestBodyStr(msg)
					.addToken(false).post().getResponseBody();
			LogUtil.info("预警(" + waringConfigEntry.getWaringName() + ")事件" + requestUrl + "的发送结果:" + responseBody);
		} catch (Exception e) {
			LogUtil.info("预警(" + waringConfigEntry.getWaringName() + ")事件发送失败:" + e.getMessage());
		}
	}
}
