package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * MongoDB的读写: 文档的_id为ObjectId,其字符串形式同时保存在id字段中
 */
public class MongoUtil {

	public static MongoClient getMongoClient() {
		return MongoDataSource.getMongoClient();
	}

	public static MongoCollection<Document> getCollection(MongoClient mongoClient, String dbName, String tableName) {
		return mongoClient.getDatabase(dbName).getCollection(tableName);
	}

	public static MongoCollection<Document> getCollection(String dbName, String tableName) {
		return getCollection(getMongoClient(), dbName, tableName);
	}

	/**
	 * 新增或按_id整体替换文档,没有id时生成新的id
	 */
	public static Document save(MongoCollection<Document> collection, Document doc) {
		Object docId = doc.get("_id");
		if (docId == null) {
			String id = doc.getString("id");
			docId = id != null && ObjectId.isValid(id) ? new ObjectId(id) : (id == null || id.isEmpty() ? new ObjectId() : id);
			doc.put("_id", docId);
		}
		doc.put("id", docId.toString());
		collection.replaceOne(Filters.eq("_id", docId), doc, new ReplaceOptions().upsert(true));
		return doc;
	}

	public static Document save(String dbName, String tableName, Document doc) {
		return save(getCollection(dbName, tableName), doc);
	}

	/** 保存JavaBean,新增时把生成的id写回JavaBean */
	public static Document save(MongoCollection<Document> collection, Object bean) throws Exception {
		Document doc = save(collection, DocumentUtil.bean2Doc(bean));
		try {
			bean.getClass().getMethod("setId", String.class).invoke(bean, doc.getString("id"));
		} catch (NoSuchMethodException e) {
			// 没有id属性的JavaBean
		}
		return doc;
	}

	/** 逗号分隔的id转为_id过滤条件 */
	public static Bson getIdsFilter(String ids) {
		List<Object> idList = new ArrayList<Object>();
		for (String id : CommonUtil.splitAsList(ids)) {
			idList.add(ObjectId.isValid(id) ? new ObjectId(id) : id);
		}
		return Filters.in("_id", idList);
	}

	public static Document getDoc(MongoCollection<Document> collection, Bson filters) {
		return collection.find(filters).first();
	}

	public static Document getDoc(String dbName, String tableName, Bson filters) {
		return getDoc(getCollection(dbName, tableName), filters);
	}

	public static List<Document> listDocs(MongoCollection<Document> collection, Bson filters) {
		return collection.find(filters).into(new ArrayList<Document>());
	}

	public static List<Document> listDocs(String dbName, String tableName, Bson filters) {
		return listDocs(getCollection(dbName, tableName), filters);
	}

	public static <T> T getBean(MongoCollection<Document> collection, Bson filters, Class<T> clazz) {
		return DocumentUtil.doc2Bean(getDoc(collection, filters), clazz);
	}

	public static <T> T getBeanById(MongoCollection<Document> collection, String id, Class<T> clazz) {
		return getBean(collection, getIdsFilter(id), clazz);
	}

	public static <T> List<T> listBeans(MongoCollection<Document> collection, Bson filters, Class<T> clazz) {
		List<T> beans = new ArrayList<T>();
		for (Document doc : listDocs(collection, filters)) {
			beans.add(DocumentUtil.doc2Bean(doc, clazz));
		}
		return beans;
	}

	public static <T> List<T> listAllBeans(MongoCollection<Document> collection, Class<T> clazz) {
		return listBeans(collection, new Document(), clazz);
	}

	public static <T> List<T> listBeansByIds(MongoCollection<Document> collection, String ids, Class<T> clazz) {
		return listBeans(collection, getIdsFilter(ids), clazz);
	}

	public static int deleteByFilters(MongoCollection<Document> collection, Bson filters) {
		return (int) collection.deleteMany(filters).getDeletedCount();
	}

	public static int deleteByIds(MongoCollection<Document> collection, String ids) {
		return deleteByFilters(collection, getIdsFilter(ids));
	}

	public static int deleteById(MongoCollection<Document> collection, String id) {
		return deleteByIds(collection, id);
	}

	/** 按JavaBean的id删除 */
	public static int deleteByBean(MongoCollection<Document> collection, Object bean) throws Exception {
		return deleteById(collection, (String) bean.getClass().getMethod("getId").invoke(bean));
	}

	public static int getCount(String dbName, String tableName) {
		return (int) getCollection(dbName, tableName).countDocuments();
	}
}
