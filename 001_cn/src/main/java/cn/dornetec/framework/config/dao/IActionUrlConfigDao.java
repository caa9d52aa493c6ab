/*
 * Declares storage of API (REST service) configurations. It covers lookups by id, filter, tag,
 * app, process and linked model, view or SQL config, and counts by those keys. It also covers page
 * listings, the parameter and response sub-configs of one API, and deletes by ids, by process or
 * by model. Saving takes a change type and a remark along with the entry.
 */
package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * API(REST服务)配置Dao
 */
public interface IActionUrlConfigDao extends IBaseDao<P_ActionUrlConfigEntry> {

	P_ActionUrlConfigEntry getRestById(String id) throws Exception;

	/**
	 * Returns one matching entry for a Mongo filter built by the caller.
	 */
	P_ActionUrlConfigEntry getConfigByFilters(Bson filters) throws Exception;

	List<P_ActionUrlConfigEntry> listRestsByIds(String ids) throws Exception;

	/** appId为空时为所有应用的API */
	List<P_ActionUrlConfigEntry> listAllRestsByAppId(String appId) throws Exception;

	/**
	 * Returns entries whose tags contain tagName as one whole item of their tag list.
	 */
	List<P_ActionUrlConfigEntry> listRestsByTagName(String tagName) throws Exception;

	/** 分页列出API,filters为null时不过滤 */
	IBasePageBean<Document> listDocsByPage(Bson filters) throws Exception;

	long getCountByAppId(String appId) throws Exception;

	/** appId为*时不分应用 */
	long getCountByBeanId(String appId, String beanId) throws Exception;

	long getCountByCategoryId(String appId, String categoryId) throws Exception;

	int getCountByFilters(Bson filters) throws Exception;

	/**
	 * Both sub-config lists are read from the API entry that has this id.
	 */
	List<P_ActionUrlParamsConfigEntry> listUrlParamsConfigs(String id) throws Exception;

	List<P_ServiceResponseConfigEntry> listResponseConfigs(String id) throws Exception;

	/**
	 * 保存API配置并记录修改的类型和说明
	 */
	Document save(P_ActionUrlConfigEntry obj, String changeType, String changeRemark) throws Exception;

	int deleteByIds(String ids) throws Exception;

	/** 绑定流程(processId)的API */
	List<P_ActionUrlConfigEntry> listAllApisByProcessId(String processId) throws Exception;

	int getCountByProcessId(String processId) throws Exception;

	int deleteByProcessId(String processId) throws Exception;

	/** url和请求方法(不分大小写)相同的API是否已存在 */
	boolean isExistByMapUrlAndMethodType(String mapUrl, String methodType) throws Exception;

	/** 数据模型(modelId)的API个数 */
	long getCountByModelId(String modelId) throws Exception;

	/** 业务视图(viewId)的API个数 */
	long getCountByViewId(String viewId) throws Exception;

	/** 执行SQL配置(sqlConfigId)的API个数 */
	long getCountBySqlConfigId(String sqlConfigId) throws Exception;

	/** 删除数据模型(modelId)的API */
	int deleteByModelId(String modelId) throws Exception;
}
