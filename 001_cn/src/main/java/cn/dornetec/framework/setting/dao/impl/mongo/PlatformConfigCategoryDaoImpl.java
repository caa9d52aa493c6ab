/*
 * Mongo-backed implementation of the category Dao. It looks up one category by categoryId and
 * lists the children of a parent in sort order. The category service walks that list recursively
 * to build its tree.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigCategoryDao;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 平台配置分类Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "PlatformConfigCategoryDao", beanName = "平台配置分类Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PlatformConfigCategoryDaoImpl extends MongoBaseDao<PlatformConfigCategoryEntry> implements IPlatformConfigCategoryDao {

	@Override
	public PlatformConfigCategoryEntry getByCategoryId(String categoryId) throws Exception {
		// Matches the categoryId field, not the document id; the service uses this to find the
		// custom category.
		return MongoUtil.getBean(getCollection(), Filters.eq("categoryId", categoryId), PlatformConfigCategoryEntry.class);
	}

	@Override
	public List<PlatformConfigCategoryEntry> listSubCategorys(String parentId) throws Exception {
		// Sorting by sort ascending fixes the order of sibling nodes in the menu tree.
		return MongoUtil.listBeans(getCollection(), Filters.eq("parentId", parentId), "sort", 1, PlatformConfigCategoryEntry.class);
	}

	@Override
	public Document save(PlatformConfigCategoryEntry obj) throws Exception {
		// Saving goes through the inherited saveBean, and its Document is returned unchanged.
		return saveBean(obj);
	}
}
