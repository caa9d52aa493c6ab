/*
 * Caches model configurations in two regions, one keyed by modelId and one by document id, so
 * either key returns the same object. Adding writes both regions and skips null; removing clears
 * both keys of the given config.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

/**
 * 数据模型配置的缓存,按modelId和文档id
 */
public class DataModelConfigCacheUtil {

	private static final String BY_MODELID = "DataModelConfigCache.modelId";
	private static final String BY_ID = "DataModelConfigCache.id";

	public static P_ModelConfigEntry getModelConfigCacheByModelId(String modelId) {
		return (P_ModelConfigEntry) CacheFactory.get(BY_MODELID, modelId);
	}

	public static P_ModelConfigEntry getModelConfigCacheById(String id) {
		return (P_ModelConfigEntry) CacheFactory.get(BY_ID, id);
	}

	/** 放入缓存,为null时不放 */
	public static void addModelConfigToCache(P_ModelConfigEntry modelConfig) {
		if (modelConfig != null) {
			CacheFactory.put(BY_MODELID, modelConfig.getModelId(), modelConfig);
			CacheFactory.put(BY_ID, modelConfig.getId(), modelConfig);
		}
	}

	/** 移出缓存,包括这个id原先缓存的modelId */
	public static void removeModelConfigCache(P_ModelConfigEntry modelConfig) {
		// The cached copy may carry an older modelId than the argument, e.g. cached as A and now
		// B, so both A and B are evicted.
		P_ModelConfigEntry cached = getModelConfigCacheById(modelConfig.getId());
		if (cached != null) {
			CacheFactory.remove(BY_MODELID, cached.getModelId());
		}
		CacheFactory.remove(BY_MODELID, modelConfig.getModelId());
		CacheFactory.remove(BY_ID, modelConfig.getId());
	}
}
