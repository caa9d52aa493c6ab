/*
 * Lists service instances from cluster server status documents and picks one instance's base URL.
 * Instances come from listServiceNames, one per matching server document. Selection then uses a
 * strategy bean, named either directly by bean id or through a cached load-balance config. It
 * falls back to the first instance when no strategy applies or the strategy returns null.
 */
package cn.dornetec.framework.blance.service;

import cn.dornetec.framework.blance.base.ILoadBlanceStrategy;
import cn.dornetec.framework.blance.model.P_LoadBalanceConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 本地服务名称: 集群中以spring.application.name登记了服务名称的服务器(系统库P_ClusterServerStatus表)即为该服务的实例,
 * 按负载均衡算法选择其中一个的地址
 */
public class LocalServiceNameUtil {

	private static final String CLUSTER_SERVER_TABLE = "P_ClusterServerStatus";

	public static List<P_ServiceNameEntry> getLocalServiceNames(String serviceName) throws Exception {
		return listServiceNames(Filters.eq("currentServiceName", serviceName));
	}

	public static List<P_ServiceNameEntry> getAllLocalServiceNames() throws Exception {
		// Matches servers that have any non-empty currentServiceName, whatever the name.
		return listServiceNames(Filters.and(Filters.exists("currentServiceName"), Filters.ne("currentServiceName", "")));
	}

	private static List<P_ServiceNameEntry> listServiceNames(Bson filters) throws Exception {
		List<P_ServiceNameEntry> serviceNames = new ArrayList<P_ServiceNameEntry>();
		for (Document server : MongoUtil.listDocs(AppContext.getSystemMongoDbName(), CLUSTER_SERVER_TABLE, filters)) {
			P_ServiceNameEntry serviceName = new P_ServiceNameEntry();
			serviceName.setServiceName(server.getString("currentServiceName"));
			serviceName.setServerId(server.getString("serverId"));
			serviceName.setServerIP(server.getString("serverIP"));
			serviceName.setServerPort(server.getString("currentServerPort"));
			serviceName.setServiceBaseUrl(server.getString("serviceBaseUrl"));
			// A missing serverWeight counts as 1, so unweighted servers share load evenly.
			serviceName.setWeight(server.getInteger("serverWeight", 1));
			serviceNames.add(serviceName);
		}
		return serviceNames;
	}

	/** 服务名称的一个实例的地址,没有实例时为空串 */
	public static String getBaseUrlByBalanceConfigId(String serviceName, String key, String loadBalanceConfigId) throws Exception {
		return getBaseUrlByBalanceConfigId(getLocalServiceNames(serviceName), key, loadBalanceConfigId);
	}

	/** 按负载均衡配置选择一个实例的地址;配置不存在时取第一个实例 */
	public static String getBaseUrlByBalanceConfigId(List<P_ServiceNameEntry> serviceNames, String key, String loadBalanceConfigId) throws Exception {
		P_LoadBalanceConfigEntry config = LoadBalanceConfigCacheMgr.getLoadBalanceConfigFromCache(loadBalanceConfigId);
		// An unknown config id yields a null bean id, so select returns the first instance.
		return select(serviceNames, key, config == null ? null : config.getBeanId(), config);
	}

	/** 按负载均衡算法(JavaBean的id)选择服务名称的一个实例的地址 */
	public static String getBaseUrl(String serviceName, String key, String loadBlanceBeanId) throws Exception {
		// No config is passed here, so the strategy receives null for it.
		return select(getLocalServiceNames(serviceName), key, loadBlanceBeanId, null);
	}

	private static String select(List<P_ServiceNameEntry> serviceNames, String key, String beanId, P_LoadBalanceConfigEntry config) throws Exception {
		// No instances gives an empty string rather than null.
		if (serviceNames.isEmpty()) {
			return "";
		}
		P_ServiceNameEntry serviceName = null;
		// With one instance or no bean id, the strategy is skipped. The named bean must implement
		// ILoadBlanceStrategy or the cast fails.
		if (serviceNames.size() > 1 && StringUtils.isNotBlank(beanId)) {
			ILoadBlanceStrategy strategy = (ILoadBlanceStrategy) BeanFactory.getBean(beanId);
			serviceName = strategy == null ? null : strategy.execute(key, config, serviceNames);
		}
		// The fallback is the first instance, in the order the status documents were listed.
		return (serviceName == null ? serviceNames.get(0) : serviceName).getServiceBaseUrl();
	}

	/** 服务的平均响应时间(毫秒):各实例已知的平均响应时间的平均,没有时为-1 */
	public static float getAvgResponseTime(String serviceName) throws Exception {
		float total = 0;
		int count = 0;
		for (P_ServiceNameEntry entry : getLocalServiceNames(serviceName)) {
			// Negative times are skipped: 100, -1 and 200 average to 150.
			if (entry.getAvgResponseTime() >= 0) {
				total += entry.getAvgResponseTime();
				count++;
			}
		}
		return count == 0 ? -1f : total / count;
	}
}
