package cn.dornetec.designer.category.dao.impl;

import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 分类树Dao的Mongo实现类,节点存放在系统库的P_CategoryTree表中
 */
@BeanConfig(appId = "core", beanId = "CategoryTreeDao", beanName = "分类树Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class CategoryTreeDaoImpl implements ICategoryTreeDao {

	public static final String TABLE_NAME = "P_CategoryTree";

	@Override
	public List<Document> listAllNodes(String categoryId, String userId) throws Exception {
		Bson filters = Filters.eq("categoryId", categoryId);
		if (StringUtils.isNotBlank(userId)) {
			filters = Filters.and(filters, Filters.eq("creator", userId));
		}
		return MongoUtil.listDocs(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), TABLE_NAME), filters, "sort", 1);
	}
}
