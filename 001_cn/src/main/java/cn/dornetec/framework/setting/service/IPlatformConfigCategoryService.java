/*
 * Declares the service behind the platform settings screen: the category tree as menu Documents,
 * the settings in a category with or without their encrypted values, and the custom category.
 */
package cn.dornetec.framework.setting.service;

import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * 平台配置分类服务
 */
public interface IPlatformConfigCategoryService {

	/** 分类树,每个节点为{label,nodeId,isLeaf,id,children} */
	List<Document> listLeftCategoryMenu() throws Exception;

	/** 分类下的配置,加密保存的配置不含其值 */
	List<Document> listDefaultConfig(String nodeId) throws Exception;

	/**
	 * Unlike listDefaultConfig, returns the entries as stored, including encrypted values.
	 */
	List<P_PlatformConfigEntry> listDefaultConfigDetail(String nodeId) throws Exception;

	/** 用户自定义配置的分类(categoryId为custom),没有时新建 */
	PlatformConfigCategoryEntry getCustomCategory() throws Exception;
}
