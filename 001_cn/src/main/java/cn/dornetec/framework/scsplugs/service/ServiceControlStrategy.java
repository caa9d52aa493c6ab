/*
 * Runs the plugins linked to a gateway route or API config at one control point; both public entry
 * points pass the config's id as the key for plugin links and the config itself to each plugin.
 */
package cn.dornetec.framework.scsplugs.service;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IRouterPluginMapConfigDao;
import cn.dornetec.gateway.config.model.P_RouterPluginMapConfig;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 服务控制策略(插件)的执行: 与路由或API关联(P_RouterPluginMapConfig,按sortNum)的每个服务控制策略(系统库P_ServiceControlStrategy表),
 * 其controlPoint为空或与本次的控制点(BeforeServiceExecution,AfterServiceExecution)相同且state不为N时,调用其beanId的JavaBean的
 * execute(请求url,路由或API配置,控制点,服务的结果视图,扩展参数)方法;返回错误视图的策略中止请求
 */
public class ServiceControlStrategy {

	public static DocAndView checkGatewayRouterStrategy(String requestUrl, P_GatewayRouterConfig routerConfig, String controlPoint,
			DocAndView serviceRunResultDocAndView, HashMap<String, Object> extParams) throws Exception {
		return check(routerConfig.getId(), requestUrl, routerConfig, controlPoint, serviceRunResultDocAndView, extParams);
	}

	public static DocAndView checkServiceStrategy(String requestUrl, P_ActionUrlConfigEntry actionConfig, String controlPoint,
			DocAndView serviceRunResultDocAndView, HashMap<String, Object> extParams) throws Exception {
		return check(actionConfig.getId(), requestUrl, actionConfig, controlPoint, serviceRunResultDocAndView, extParams);
	}

	/** 策略返回的错误视图;都通过时为服务的结果视图,没有时为成功视图 */
	private static DocAndView check(String configId, String requestUrl, Object config, String controlPoint, DocAndView dv,
			HashMap<String, Object> extParams) throws Exception {
		// A blank id skips every plugin and falls through to the default result.
		if (StringUtils.isNotBlank(configId)) {
			for (P_RouterPluginMapConfig map : BeanFactory.getBean(IRouterPluginMapConfigDao.class).listByRouterId(configId)) {
				// Loaded as a raw Document from the system database by the link's pluginConfigId,
				// not through the strategy Dao.
				Document strategy = MongoUtil.getDocById(AppContext.getSystemMongoDbName(), "P_ServiceControlStrategy", map.getPluginConfigId());
				// Skips a missing strategy, state "N", or a controlPoint that is set and differs;
				// a blank controlPoint defaults to the current point, so it matches either one.
				if (strategy == null || "N".equals(strategy.getString("state"))
						|| !StringUtils.defaultIfBlank(strategy.getString("controlPoint"), controlPoint).equals(controlPoint)) {
					continue;
				}
				// The same dv goes to every plugin, so a non-error view returned by one plugin is
				// neither seen by the next nor returned.
				DocAndView result = (DocAndView) BeanEngine.call(strategy.getString("beanId"), "execute", requestUrl, config, controlPoint, dv, extParams);
				if (result != null && result.getIsError()) {
					return result;
				}
			}
		}
		// Example: no linked plugins and a null dv yield a success view with an empty message.
		return dv != null ? dv : ViewUtil.getSuccessView("");
	}
}
