/*
 * Reads and writes the records of MongoDB data models. Each public method loads the model
 * configuration, opens the configured collection and runs column event code around the operation.
 * "load" runs on returned documents, "save" before a write, and "delete" on matched documents
 * before removal. Keys other than id use plain equality or in-filters on that field. Filter
 * strings for listByFilters and deleteByFilters are scripts evaluated against the request's
 * context document, while listByPage hands its three filter strings to MongoFiltersUtil.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDB数据模型(dbType为M)中数据的读写: 数据在连接dbConnId(空为平台主连接)的库dbName(空为系统库)中名为tableName的集合,
 * 主键keyId为空或id时按_id;服务中的过滤条件为返回Bson的脚本(见DynamicCodeUtil.getBsonByFilters)
 */
@BeanConfig(appId = "core", beanId = "ModelDocDao.M", beanName = "MongoDB数据模型的数据Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class MongoModelDocDaoImpl implements IModelDocDao {

	/**
	 * Throws with a message naming the model instead of returning null, so every caller can use
	 * the config directly.
	 */
	private P_ModelConfigEntry getModelConfig(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getEntryModelConfig(modelId);
		if (modelConfig == null) {
			throw new Exception("数据模型(" + modelId + ")不存在!");
		}
		return modelConfig;
	}

	private MongoCollection<Document> getCollection(P_ModelConfigEntry modelConfig) {
		// A blank dbName falls back to the system database, and a null connection id is passed as
		// "".
		String dbName = StringUtils.isBlank(modelConfig.getDbName()) ? AppContext.getSystemMongoDbName() : modelConfig.getDbName();
		return MongoUtil.getCollection(MongoUtil.getMongoClient(StringUtils.defaultString(modelConfig.getDbConnId())), dbName, modelConfig.getTableName());
	}

	private static String getKeyId(P_ModelConfigEntry modelConfig) {
		return StringUtils.isBlank(modelConfig.getKeyId()) ? "id" : modelConfig.getKeyId();
	}

	/** 主键值为keyValues(逗号分隔)的过滤条件 */
	private static Bson getKeyFilter(P_ModelConfigEntry modelConfig, String keyValues) {
		String keyId = getKeyId(modelConfig);
		// Example: keyId "code" with keyValues "a,b" gives in("code", [a, b]); with keyId id the
		// whole string goes to MongoUtil.getIdsFilter.
		return keyId.equals("id") ? MongoUtil.getIdsFilter(keyValues) : Filters.in(keyId, CommonUtil.splitAsList(keyValues));
	}

	private static List<Document> loaded(P_ModelConfigEntry modelConfig, List<Document> docs) throws Exception {
		// Event code receives the list itself and may change its documents; the same list is
		// returned.
		ModelDaoFactory.runColumnsEventCode(modelConfig, docs, "load");
		return docs;
	}

	private static Bson getScriptFilters(String filters) throws Exception {
		// A blank script gives an empty Document, which matches every document, so deleteByFilters
		// with a blank filter removes the whole collection's contents.
		return StringUtils.isBlank(filters) ? new Document() : DynamicCodeUtil.getBsonByFilters(RequestUtil.getContextDocument(), filters);
	}


	@Override
	public List<Document> listAll(String modelId, String orderBy, String sortDirection) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// Only "DESC", in any case, sorts descending (-1); anything else, blank included, gives 1.
		return loaded(modelConfig, MongoUtil.listAllDocs(getCollection(modelConfig), orderBy, "DESC".equalsIgnoreCase(sortDirection) ? -1 : 1));
	}

	@Override
	public List<Document> listByFilters(String modelId, String filters) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		return loaded(modelConfig, MongoUtil.listDocs(getCollection(modelConfig), getScriptFilters(filters)));
	}

	@Override
	public IBasePageBean<Document> listByPage(String modelId, String defaultFilters, String filters, String searchFilters, String orderBy,
			String sortDirection, int pageNo, int pageSize) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		PageBean<Document> pageBean = new PageBean<Document>();
		// The request filters, search filters and default filters are combined with AND.
		pageBean.setFilterBson(MongoFiltersUtil.parserPageFiltersToAndBson(filters, searchFilters, defaultFilters));
		if (StringUtils.isNotBlank(orderBy)) {
			// Without orderBy no sort is set and the page keeps MongoDB's natural order.
			pageBean.setSortBson(new Document(orderBy, "DESC".equalsIgnoreCase(sortDirection) ? -1 : 1));
		}
		pageBean.setPageNo(pageNo);
		pageBean.setPageSize(pageSize);
		// listDocsByPage fills the page bean in place; load events then run on that page's
		// documents only.
		MongoUtil.listDocsByPage(getCollection(modelConfig), pageBean);
		loaded(modelConfig, pageBean.getPageDocs());
		return pageBean;
	}

	@Override
	public Document getById(String modelId, String keyValue) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		Document doc = MongoUtil.getDoc(getCollection(modelConfig), getKeyFilter(modelConfig, keyValue));
		// singletonList cannot be resized, so event code may change the document but not the list;
		// element 0 is returned.
		return doc == null ? null : loaded(modelConfig, Collections.singletonList(doc)).get(0);
	}

	@Override
	public Document getByKeyIdValues(String modelId, String keyValues) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// Composite keys pair ids and values by position: keyId "a,b" with keyValues "1" requires
		// a = "1" and b = "", and values beyond the key count are ignored.
		List<String> keyIds = CommonUtil.splitAsList(getKeyId(modelConfig));
		List<String> values = CommonUtil.splitAsList(keyValues);
		List<Bson> filters = new ArrayList<Bson>();
		for (int i = 0; i < keyIds.size(); i++) {
			String value = i < values.size() ? values.get(i) : "";
			filters.add(keyIds.get(i).equals("id") ? MongoUtil.getIdsFilter(value) : Filters.eq(keyIds.get(i), value));
		}
		Document doc = MongoUtil.getDoc(getCollection(modelConfig), MongoFiltersUtil.getAndBsonByBsonArray(filters));
		return doc == null ? null : loaded(modelConfig, Collections.singletonList(doc)).get(0);
	}

	/** 按主键保存: 主键不是id时,已有这个主键值的文档被替换 */
	@Override
	public int save(String modelId, Document doc) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		MongoCollection<Document> collection = getCollection(modelConfig);
		String keyId = getKeyId(modelConfig);
		// For a non-id key with a value, the id of the document already holding that key value is
		// copied in, so that document is the one replaced; without a key value, no lookup is done.
		if (!keyId.equals("id") && doc.get(keyId) != null) {
			Document oldDoc = MongoUtil.getDoc(collection, Filters.eq(keyId, doc.get(keyId)));
			if (oldDoc != null) {
				doc.put("id", oldDoc.getString("id"));
			}
		}
		// Save events run after the id is resolved and before the write, on the caller's document;
		// one document is written, so 1 is returned.
		ModelDaoFactory.runColumnsEventCode(modelConfig, Collections.singletonList(doc), "save");
		MongoUtil.save(collection, doc);
		return 1;
	}


	@Override
	public int deleteByIds(String modelId, String ids) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		return delete(modelConfig, getKeyFilter(modelConfig, ids));
	}

	@Override
	public int deleteByFilters(String modelId, String filters) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		return delete(modelConfig, getScriptFilters(filters));
	}

	private int delete(P_ModelConfigEntry modelConfig, Bson filters) throws Exception {
		MongoCollection<Document> collection = getCollection(modelConfig);
		// Matching documents are fetched first so the delete event code sees them, and the same
		// filter is then used for the removal, whose count is returned.
		ModelDaoFactory.runColumnsEventCode(modelConfig, MongoUtil.listDocs(collection, filters), "delete");
		return MongoUtil.deleteByFilters(collection, filters);
	}

	@Override
	public int getCount(String modelId) throws Exception {
		// Counts the whole collection, ignoring filters and running no event code.
		return MongoUtil.getCount(getCollection(getModelConfig(modelId)));
	}
}
