/*
 * Mongo implementation that works on raw Documents in the P_CategoryTree table of the system
 * database, with the collection fetched again on each call. Queries match categoryId and then
 * either nodeId for one node or parentNodeId for children, optionally narrowed to a creator. save
 * keeps an existing record's creator and creation time, stamps them on a new one, and forces sort
 * to an int before writing.
 */
package cn.dornetec.designer.category.dao.impl;

import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 分类树Dao的Mongo实现类,节点存放在系统库的P_CategoryTree表中
 */
@BeanConfig(appId = "core", beanId = "CategoryTreeDao", beanName = "分类树Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class CategoryTreeDaoImpl implements ICategoryTreeDao {

	/**
	 * Table name used both by getCollection and by listAllNodes.
	 */
	public static final String TABLE_NAME = "P_CategoryTree";

	@Override
	public List<Document> listAllNodes(String categoryId, String userId) throws Exception {
		Bson filters = Filters.eq("categoryId", categoryId);
		// A null or blank userId adds no creator filter, so every node of the tree is returned.
		if (StringUtils.isNotBlank(userId)) {
			filters = Filters.and(filters, Filters.eq("creator", userId));
		}
		// Builds the same collection as getCollection inline; results sort by sort in ascending
		// order.
		return MongoUtil.listDocs(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), TABLE_NAME), filters, "sort", 1);
	}

	private MongoCollection<Document> getCollection() {
		return MongoUtil.getCollection(AppContext.getSystemMongoDbName(), TABLE_NAME);
	}

	@Override
	public IBasePageBean<Document> listByPage(String categoryId) throws Exception {
		return MongoPageUtil.listDocsByPage(getCollection(), Filters.eq("categoryId", categoryId));
	}

	@Override
	public List<Document> listByIds(String ids) throws Exception {
		return MongoUtil.listDocsByIds(getCollection(), ids);
	}

	@Override
	public Document getById(String id) throws Exception {
		return MongoUtil.getDocById(getCollection(), id);
	}

	@Override
	public Document getByNodeId(String categoryId, String nodeId) throws Exception {
		return MongoUtil.getDoc(getCollection(), Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("nodeId", nodeId)));
	}

	@Override
	public List<Document> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception {
		// An empty userId skips the creator filter, so this lists all children, sorted by sort.
		return listSubNodesByNodeIdByCreator(categoryId, nodeId, "");
	}

	@Override
	public List<Document> listSubNodesByNodeIdByCreator(String categoryId, String nodeId, String userId) throws Exception {
		// For example, (t, n1, u) matches categoryId t, parentNodeId n1 and creator u; a blank
		// user drops the third condition.
		Bson filters = Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId));
		if (StringUtils.isNotBlank(userId)) {
			filters = Filters.and(filters, Filters.eq("creator", userId));
		}
		return MongoUtil.listDocs(getCollection(), filters, "sort", 1);
	}

	@Override
	public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
		// A node with zero children is a leaf, so an unknown nodeId also reports true.
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("parentNodeId", nodeId))) == 0;
	}

	@Override
	public Document save(Document doc) throws Exception {
		// A blank id marks a new record. Otherwise the stored record is read so that its creator
		// and createTime survive the save, and an id not found in the table is handled like a new
		// record.
		Document oldDoc = StringUtils.isBlank(doc.getString("id")) ? null : MongoUtil.getDocById(getCollection(), doc.getString("id"));
		// Whatever creator and createTime the caller put in doc are overwritten in both cases.
		doc.put("creator", oldDoc == null ? AppContext.getUserId() : oldDoc.get("creator"));
		doc.put("createTime", oldDoc == null ? DateTimeUtil.getNow() : oldDoc.get("createTime"));
		// sort is parsed from its string form and falls back to 1001 when it is missing or not an
		// integer. For example, 5 or "5" becomes 5, while null turns into the text "null" and so
		// gives 1001, as does 2.5.
		doc.put("sort", NumberUtils.toInt(String.valueOf(doc.get("sort")), 1001));
		return MongoUtil.save(getCollection(), doc);
	}

	@Override
	public int deleteByNodeId(String categoryId, String nodeId) throws Exception {
		// Matches the node's own nodeId only, so records whose parentNodeId names it are not
		// removed by this call.
		return MongoUtil.deleteByFilters(getCollection(), Filters.and(Filters.eq("categoryId", categoryId), Filters.eq("nodeId", nodeId)));
	}
}
