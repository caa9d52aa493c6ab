/*
 * Names the cache that holds multi-language tags by tag id and evicts one tag's entry through
 * CacheFactory after the tag changes.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.cache.CacheFactory;

/**
 * 多语言标签
 */
public class LangUtil {

	/** 多语言标签的缓存,按标签id保存 */
	public static final String LANG_CACHE = "AppLangCache";

	/** 标签修改后移除其缓存 */
	public static void removeCache(String tagId) {
		CacheFactory.remove(LANG_CACHE, tagId);
	}
}
