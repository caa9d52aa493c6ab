/*
 * Registers API entries that route a URL and HTTP method to a bean method, for a data model's
 * standard operations, for business views and for each SQL configuration of an app. Every public
 * method builds an entry with getModelServiceConfig and passes it to createServiceUrl, which skips
 * it when the same URL and method already exist, or else gives it a new serial-number config id
 * and saves it. The int returned counts the entries created, so callers can sum counts across
 * calls.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

import org.apache.commons.lang3.StringUtils;

/**
 * 为数据模型、业务视图和SQL配置生成API(P_ActionUrlConfig): API由JavaBean(beanId)的方法beanMethodName处理;
 * 数据模型的API的url为/rest/应用id/模型id/操作,SQL配置的为/rest/应用id/sql/配置id;url与请求方法相同的API已存在时不生成
 */
public class GenerateServiceUrl {

	private static IActionUrlConfigDao getDao() {
		return BeanFactory.getBean(IActionUrlConfigDao.class);
	}

	/** 生成一个API,返回生成的个数(0或1) */
	private static int createServiceUrl(P_ActionUrlConfigEntry serviceConfig) throws Exception {
		// Existence is checked on URL plus method, so GET and POST on the same URL are separate
		// entries, and running a generator twice creates nothing the second time.
		if (getDao().isExistByMapUrlAndMethodType(serviceConfig.getMapUrl(), serviceConfig.getMethodType())) {
			return 0;
		}
		// A config id is drawn only for new entries, so skipped duplicates take no serial number.
		serviceConfig.setConfigId(SerialNumberUtil.getNewSerialNumber(serviceConfig.getAppId(), "API"));
		getDao().save(serviceConfig, "新增", "自动生成");
		return 1;
	}

	private static P_ActionUrlConfigEntry getModelServiceConfig(String modelId, String appId, String methodType, String mapUrl, String configName,
			String beanId, String beanMethodName) {
		P_ActionUrlConfigEntry serviceConfig = new P_ActionUrlConfigEntry();
		serviceConfig.setAppId(appId);
		serviceConfig.setModelId(modelId);
		// Methods are stored upper-case, so post and POST count as the same for the duplicate
		// check.
		serviceConfig.setMethodType(methodType.toUpperCase());
		serviceConfig.setMapUrl(mapUrl);
		serviceConfig.setConfigName(configName);
		serviceConfig.setBeanId(beanId);
		serviceConfig.setBeanMethodName(beanMethodName);
		return serviceConfig;
	}

	private static String getModelName(String modelId) {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		// Display names are this name plus an action label; a missing model falls back to its id
		// so a name still results.
		return modelConfig == null ? modelId : modelConfig.getModelName();
	}

	private static int createModelServiceUrl(String modelId, String appId, String methodType, String action, String actionName, String beanId,
			String beanMethodName) throws Exception {
		// URLs follow /rest/appId/modelId/action, e.g. app crm, model Customer and action get give
		// /rest/crm/Customer/get.
		return createServiceUrl(getModelServiceConfig(modelId, appId, methodType, "/rest/" + appId + "/" + modelId + "/" + action,
				getModelName(modelId) + actionName, beanId, beanMethodName));
	}

	/** 应用的每个SQL配置一个API: 查询语句为selectList,insert、update、delete语句为同名方法,其它(脚本)为executeJsCode */
	public static int createExecuteSqlConfigServiceUrl(String appId, String beanId) throws Exception {
		int count = 0;
		for (P_RdbSqlConfigEntry sqlConfig : BeanFactory.getBean(IRdbSqlConfigDao.class).listByAppId(appId)) {
			// Trimmed and lower-cased so the keyword is recognised regardless of case or leading
			// spaces; a null sql becomes empty and maps to executeJsCode.
			String sql = StringUtils.trimToEmpty(sqlConfig.getSql()).toLowerCase();
			String beanMethodName = "executeJsCode";
			for (String statement : new String[] { "insert", "update", "delete" }) {
				if (sql.startsWith(statement)) {
					beanMethodName = statement;
				}
			}
			// Checked last, so a statement starting with select or with maps to selectList and
			// becomes a GET; every other method is a POST.
			if (sql.startsWith("select") || sql.startsWith("with")) {
				beanMethodName = "selectList";
			}
			P_ActionUrlConfigEntry serviceConfig = getModelServiceConfig(sqlConfig.getModelId(), appId, beanMethodName.equals("selectList") ? "GET" : "POST",
					"/rest/" + appId + "/sql/" + sqlConfig.getConfigId(), sqlConfig.getConfigName(), beanId, beanMethodName);
			// The SQL config id is recorded on the entry as well as in its URL
			// /rest/appId/sql/configId.
			serviceConfig.setSqlConfigId(sqlConfig.getConfigId());
			count += createServiceUrl(serviceConfig);
		}
		return count;
	}

	public static int createViewServiceUrl(String modelId, String appId, String methodType, String serviceUrl, String serviceName, String beanId,
			String beanMethodName) throws Exception {
		P_ActionUrlConfigEntry serviceConfig = getModelServiceConfig(modelId, appId, methodType, serviceUrl, serviceName, beanId, beanMethodName);
		serviceConfig.setViewId(modelId);
		return createServiceUrl(serviceConfig);
	}

	/** 保存数据: 请求体为JSON对象、JSON数组或键值对 */
	public static int createSaveServiceUrl(String modelId, String appId, String beanId) throws Exception {
		P_ActionUrlConfigEntry serviceConfig = getModelServiceConfig(modelId, appId, "POST", "/rest/" + appId + "/" + modelId + "/save",
				getModelName(modelId) + "保存数据", beanId, "saveRequestBody");
		// Marks the entry as taking the request body.
		serviceConfig.setRequestBodyFlag(true);
		return createServiceUrl(serviceConfig);
	}

	public static int createDeleteServiceUrl(String modelId, String appId, String beanId, String beanMethodName) throws Exception {
		return createModelServiceUrl(modelId, appId, "POST", "delete", "删除数据", beanId, beanMethodName);
	}

	public static int createListByPageService(String modelId, String appId, String methodType, String serviceUrl, String serviceName, String beanId,
			String beanMethodName) throws Exception {
		// Unlike the other model operations, the URL and name come from the caller instead of the
		// /rest pattern.
		return createServiceUrl(getModelServiceConfig(modelId, appId, methodType, serviceUrl, serviceName, beanId, beanMethodName));
	}

	public static int createQueryByIdServiceUrl(String modelId, String appId, String beanId, String beanMethodName) throws Exception {
		return createModelServiceUrl(modelId, appId, "GET", "get", "按主键查询", beanId, beanMethodName);
	}

	public static int createListAllDataServiceUrl(String modelId, String appId, String beanId, String beanMethodName) throws Exception {
		return createModelServiceUrl(modelId, appId, "GET", "list", "列出数据", beanId, beanMethodName);
	}

	public static int createDeleteByConditionServiceUrl(String modelId, String appId, String beanId, String beanMethodName) throws Exception {
		return createModelServiceUrl(modelId, appId, "POST", "deleteByCondition", "按条件删除数据", beanId, beanMethodName);
	}
}
