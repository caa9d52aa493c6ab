package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

/**
 * 数据模型的配置
 */
public class ModelDaoFactory {

	/** 模型id为modelId的数据模型配置,没有时为null */
	public static P_ModelConfigEntry getModelConfig(String modelId) {
		return MongoUtil.getBean(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), MongoBaseDao.getTableName(P_ModelConfigEntry.class)),
				Filters.eq("modelId", modelId), P_ModelConfigEntry.class);
	}

	/** 模型id为modelId的数据模型的所有字段 */
	public static List<P_ModelColumnConfigEntry> getModelColumnConfigsByModelId(String modelId) {
		return MongoUtil.listBeans(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), MongoBaseDao.getTableName(P_ModelColumnConfigEntry.class)),
				Filters.eq("modelId", modelId), P_ModelColumnConfigEntry.class);
	}
}
