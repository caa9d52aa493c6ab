/*
 * Reads data model definitions and their columns from the system MongoDB database and picks the
 * per-database document DAO for a model. Query models (type R) with an entryModelId are resolved
 * to that entry model before the DAO is chosen, so reads through a query model use the entry
 * model's database. runColumnsEventCode ties the columns to per-document scripts for load, save
 * and delete.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 数据模型的配置
 */
public class ModelDaoFactory {

	/** 模型id为modelId的数据模型配置,没有时为null */
	public static P_ModelConfigEntry getModelConfig(String modelId) {
		return MongoUtil.getBean(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), MongoBaseDao.getTableName(P_ModelConfigEntry.class)),
				Filters.eq("modelId", modelId), P_ModelConfigEntry.class);
	}

	/** 模型id为modelId的数据模型的所有字段(字段以parentId属于数据模型配置的文档id),按sort排序 */
	public static List<P_ModelColumnConfigEntry> getModelColumnConfigsByModelId(String modelId) {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		return modelConfig == null ? new ArrayList<P_ModelColumnConfigEntry>()
				: MongoUtil.listBeans(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), MongoBaseDao.getTableName(P_ModelColumnConfigEntry.class)),
						Filters.eq("parentId", modelConfig.getId()), "sort", 1, P_ModelColumnConfigEntry.class);
	}

	/** 数据模型所对应的实体模型: 查询模型(R)为其entryModelId的模型,其它为其自身;没有时为null */
	public static P_ModelConfigEntry getEntryModelConfig(String modelId) {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// Only one level is followed: the entry model is returned as found, even if it is itself a
		// query model.
		if (modelConfig != null && "R".equalsIgnoreCase(modelConfig.getModelType()) && StringUtils.isNotBlank(modelConfig.getEntryModelId())) {
			return getModelConfig(modelConfig.getEntryModelId());
		}
		return modelConfig;
	}

	/** 数据模型中数据的Dao(按其实体模型的dbType),数据模型不存在时为null */
	public static IModelDocDao getModelDocDao(String modelId) {
		P_ModelConfigEntry modelConfig = getEntryModelConfig(modelId);
		return modelConfig == null ? null : getModelDocDao(modelConfig);
	}

	public static IModelDocDao getModelDocDao(P_ModelConfigEntry modelConfig) {
		// The bean id is built from the db type, e.g. dbType mongo selects bean ModelDocDao.mongo.
		return BeanFactory.getBean("ModelDocDao." + modelConfig.getDbType());
	}

	public static IModelConfigDao getModelConfigDao() {
		return BeanFactory.getBean(IModelConfigDao.class);
	}

	/**
	 * 对数据模型的数据执行其字段的事件脚本: eventType为load(读出后)、save(保存前)或delete(删除前),
	 * 脚本为字段的loadEventCode、saveEventCode或deleteEventCode(function parseDoc(doc,fieldId)的函数体)
	 */
	public static void runColumnsEventCode(P_ModelConfigEntry modelConfig, List<Document> docs, String eventType) throws Exception {
		for (P_ModelColumnConfigEntry column : getModelColumnConfigsByModelId(modelConfig.getModelId())) {
			// Any eventType other than load or save selects the delete script.
			String code = eventType.equals("load") ? column.getLoadEventCode() : eventType.equals("save") ? column.getSaveEventCode() : column.getDeleteEventCode();
			if (StringUtils.isNotBlank(code)) {
				// Columns are the outer loop, so every document gets one column's script before
				// any document gets the next column's, in column sort order.
				for (Document doc : docs) {
					DynamicCodeUtil.runDataModelEventCode(modelConfig, column, doc, column.getColId(), code);
				}
			}
		}
	}
}
