/*
 * Builds the category menu and the category setting lists from the two platform Daos. The menu is
 * built depth-first from the root parent id. Setting listings strip values that are stored
 * encrypted. getCustomCategory looks up the custom category and creates and saves it on first use.
 */
package cn.dornetec.framework.setting.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigCategoryDao;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;
import cn.dornetec.framework.setting.service.IPlatformConfigCategoryService;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 平台配置分类服务的实现类
 */
@BeanConfig(appId = "core", beanId = "PlatformConfigCategoryService", beanName = "平台配置分类服务", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class PlatformConfigCategoryServiceImpl implements IPlatformConfigCategoryService {

	/**
	 * The categoryId of the category that holds user-defined settings.
	 */
	public static final String CUSTOM_CATEGORY_ID = "custom";

	/**
	 * Neither Dao is assigned in this class, and every method dereferences one of them, so both
	 * must be set before any call.
	 */
	private IPlatformConfigCategoryDao categoryDao;
	private IPlatformConfigDao configDao;

	@Override
	public List<Document> listLeftCategoryMenu() throws Exception {
		return listSubCategoryMenu("root");
	}

	/**
	 * Recursion builds each child's subtree before its own node, so isLeaf is known when the node
	 * is written. It assumes parentId links form a tree, since there is no depth limit.
	 */
	private List<Document> listSubCategoryMenu(String parentId) throws Exception {
		List<Document> docs = new ArrayList<Document>();
		for (PlatformConfigCategoryEntry category : categoryDao.listSubCategorys(parentId)) {
			List<Document> children = listSubCategoryMenu(category.getCategoryId());
			Document doc = new Document();
			doc.put("label", category.getCategoryName());
			doc.put("nodeId", category.getCategoryId());
			// Example: a category with no children gets isLeaf true and no children key; one with
			// two children gets isLeaf false and a two-element list.
			doc.put("isLeaf", children.isEmpty());
			// The document id from BaseEntry, distinct from nodeId, which carries categoryId.
			doc.put("id", category.getId());
			if (!children.isEmpty()) {
				doc.put("children", children);
			}
			docs.add(doc);
		}
		return docs;
	}

	@Override
	public List<Document> listDefaultConfig(String nodeId) throws Exception {
		List<Document> docs = new ArrayList<Document>();
		for (P_PlatformConfigEntry config : configDao.listByCategoryId(nodeId)) {
			Document doc = DocumentUtil.bean2Doc(config);
			// Removes the value of entries flagged as encrypted so the listing never carries the
			// stored encrypted form; other fields stay.
			if (config.getPasswordValue()) {
				doc.remove("configValue");
			}
			docs.add(doc);
		}
		return docs;
	}

	@Override
	public List<P_PlatformConfigEntry> listDefaultConfigDetail(String nodeId) throws Exception {
		// Returns the Dao list unchanged, with encrypted values still present.
		return configDao.listByCategoryId(nodeId);
	}

	/**
	 * Synchronized so that two concurrent first calls on this instance do not both see null and
	 * save two custom categories. The lock covers only this instance.
	 */
	@Override
	public synchronized PlatformConfigCategoryEntry getCustomCategory() throws Exception {
		PlatformConfigCategoryEntry category = categoryDao.getByCategoryId(CUSTOM_CATEGORY_ID);
		if (category == null) {
			category = new PlatformConfigCategoryEntry();
			category.setCategoryId(CUSTOM_CATEGORY_ID);
			category.setCategoryName("自定义配置");
			// The saved Document is ignored; the caller receives the in-memory entry, with
			// parentId root and sort 0.
			categoryDao.save(category);
		}
		return category;
	}
}
