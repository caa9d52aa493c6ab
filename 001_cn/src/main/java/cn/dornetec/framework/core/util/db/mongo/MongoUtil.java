/*
 * Wraps the MongoDB Java driver as static helpers. It resolves a client through MongoDataSource
 * and opens a collection by database and table name. On that collection it can save, insert,
 * update, find, page, count and delete documents or JavaBeans, and it can also store and remove
 * GridFS files. Every write path runs through putDocId, so _id and the string field id hold the
 * same value. Reads and deletes by id go through getIdsFilter, which turns valid ObjectId strings
 * back into ObjectId. The overloads that take only database and table names use the platform main
 * client, and bean conversion goes through DocumentUtil.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.base.BaseEntry;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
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

	/** 这个id的Mongo连接,没有时(如default)为平台主连接 */
	public static MongoClient getMongoClient(String configId) {
		return MongoDataSource.getMongoClient(configId);
	}

	public static MongoClient getLogMongoClient() {
		// The log client is the data source registered under MongoDataSource.LOGCLIENT, not a
		// separate connection setup.
		return MongoDataSource.getMongoClient(MongoDataSource.LOGCLIENT);
	}

	/** 库的名称: @DBName中的库名即MongoDB中的库名 */
	public static String getDbName(String dbName) {
		// Returns its argument unchanged, so callers can already pass the database name as written
		// in @DBName.
		return dbName;
	}

	public static List<String> getAllDBNames(MongoClient mongoClient) {
		// The whole name cursor is drained into a new list before returning.
		return mongoClient.listDatabaseNames().into(new ArrayList<String>());
	}

	/** 库中所有的表,每个表为一个文档,表名在tableName中 */
	public static List<Document> listAllTables(MongoClient mongoClient, String dbName) {
		List<Document> tables = new ArrayList<Document>();
		for (String tableName : mongoClient.getDatabase(dbName).listCollectionNames()) {
			tables.add(new Document("tableName", tableName));
		}
		return tables;
	}

	/**
	 * Uses the platform main client; pass a client explicitly to list tables on another data
	 * source.
	 */
	public static List<Document> listAllTables(String dbName) {
		return listAllTables(getMongoClient(), dbName);
	}

	public static MongoCollection<Document> getCollection(MongoClient mongoClient, String dbName, String tableName) {
		return mongoClient.getDatabase(dbName).getCollection(tableName);
	}

	/**
	 * Always the main client; for another configId, get the client first and use the
	 * three-argument overload.
	 */
	public static MongoCollection<Document> getCollection(String dbName, String tableName) {
		return getCollection(getMongoClient(), dbName, tableName);
	}

	/**
	 * 新增或按_id整体替换文档,没有id时生成新的id
	 */
	public static Document save(MongoCollection<Document> collection, Document doc) {
		// putDocId writes _id and id into doc before the call, so the filter and the stored
		// document carry the same _id, and the caller's doc comes back with them set.
		Object docId = putDocId(doc);
		// replaceOne swaps the whole stored document, so fields missing from doc are dropped; with
		// upsert, a missing _id inserts doc instead.
		collection.replaceOne(Filters.eq("_id", docId), doc, new ReplaceOptions().upsert(true));
		return doc;
	}

	/** 文档的_id按id(没有id时按_id,都没有时新生成),ObjectId形式的字符串转为ObjectId;id为_id的字符串形式 */
	private static Object putDocId(Document doc) {
		// A non-empty id wins over _id; when id is null or "", the existing _id (possibly null) is
		// used.
		Object docId = doc.get("id") == null || doc.get("id").toString().isEmpty() ? doc.get("_id") : doc.get("id").toString();
		// A 24-hex-digit string becomes an ObjectId, any other string or non-string value is kept
		// as is, and when both id and _id are absent a new ObjectId is generated.
		docId = docId == null ? new ObjectId() : docId instanceof String && ObjectId.isValid((String) docId) ? new ObjectId((String) docId) : docId;
		doc.put("_id", docId);
		// id is docId.toString(), so for an ObjectId it is its hex form and for a plain string it
		// is that string.
		doc.put("id", docId.toString());
		return docId;
	}

	/** 新增文档,id的处理同save */
	public static Document insert(MongoCollection<Document> collection, Document doc) {
		putDocId(doc);
		// insertOne does not upsert, so an _id that already exists in the collection makes the
		// driver raise a duplicate-key error.
		collection.insertOne(doc);
		return doc;
	}

	public static int batchInsert(MongoCollection<Document> collection, List<Document> docs) {
		// The driver rejects insertMany with an empty list, so the empty case returns 0 before any
		// call.
		if (docs.isEmpty()) {
			return 0;
		}
		for (Document doc : docs) {
			// Each document gets its _id and id before the batch, so the driver does not have to
			// assign _id and id always matches it.
			putDocId(doc);
		}
		collection.insertMany(docs);
		// The result is the size of the input list, not a count reported by the server.
		return docs.size();
	}

	public static int batchInsert(MongoClient mongoClient, String dbName, String tableName, List<Document> docs) {
		return batchInsert(getCollection(mongoClient, dbName, tableName), docs);
	}

	/**
	 * 修改符合条件的文档中doc的字段,返回修改的个数
	 * @param upsert 为true且没有符合条件的文档时新增,_id取doc的id
	 */
	public static int updateByFilters(MongoCollection<Document> collection, Bson filters, Document doc, boolean upsert) {
		// The shallow copy keeps the caller's doc intact, and removing _id stops $set from writing
		// to the immutable _id of matched documents.
		Document setDoc = new Document(doc);
		setDoc.remove("_id");
		Document update = new Document("$set", setDoc);
		if (upsert) {
			Object id = setDoc.get("id");
			Object docId = id instanceof String && ObjectId.isValid((String) id) ? new ObjectId((String) id) : id;
			// Without an id in doc, the inserted document gets a new ObjectId. Otherwise id
			// (converted to ObjectId when valid) becomes _id.
			Document insertDoc = new Document("_id", docId == null || docId.toString().isEmpty() ? new ObjectId() : docId);
			if (docId == null || docId.toString().isEmpty()) {
				// In that case id is moved from $set to $setOnInsert, because MongoDB rejects an
				// update that sets the same field in both operators.
				setDoc.remove("id");
				insertDoc.put("id", insertDoc.get("_id").toString());
			}
			update.put("$setOnInsert", insertDoc);
		}
		// updateMany applies the same $set to every matching document, not only the first.
		UpdateResult result = collection.updateMany(filters, update, new UpdateOptions().upsert(upsert));
		// Counts matched rather than modified documents, plus one for an upsert. For example, 3
		// matches gives 3, and no match with upsert gives 0 + 1 = 1.
		return (int) result.getMatchedCount() + (result.getUpsertedId() == null ? 0 : 1);
	}

	public static int updateByFilters(MongoCollection<Document> collection, Bson filters, Document doc) {
		return updateByFilters(collection, filters, doc, false);
	}

	/** 不保存默认字段(创建者、创建时间、修改者、修改时间)的值 */
	public static void setNotSaveDefaultFieldValues(Document doc) {
		// After removal, updateByFilters leaves these four stored fields untouched, since $set
		// only writes keys that are present; a full save would drop them.
		for (String field : new String[] {"creator", "createTime", "editor", "editTime"}) {
			doc.remove(field);
		}
	}

	public static Document save(String dbName, String tableName, Document doc) {
		return save(getCollection(dbName, tableName), doc);
	}

	/** 保存JavaBean,新增时把生成的id写回JavaBean;BaseEntry新增时记下创建者和创建时间,每次记下修改者和修改时间 */
	public static Document save(MongoCollection<Document> collection, Object bean) throws Exception {
		if (bean instanceof BaseEntry) {
			BaseEntry entry = (BaseEntry) bean;
			String now = DateTimeUtil.getNow();
			// The stored document is read only when the bean has an id and no createTime. New
			// beans and beans that already carry createTime skip the lookup.
			Document oldDoc = StringUtils.isBlank(entry.getId()) || StringUtils.isNotBlank(entry.getCreateTime()) ? null : getDocById(collection, entry.getId());
			if (oldDoc != null && StringUtils.isBlank(entry.getCreateTime())) {
				// The original creator and createTime are copied back because save replaces the
				// whole document and would otherwise lose them.
				entry.setCreator(oldDoc.getString("creator"));
				entry.setCreateTime(oldDoc.getString("createTime"));
			}
			// Covers new beans and stored documents that lack createTime; both get the current
			// user and now as creator and createTime.
			if (StringUtils.isBlank(entry.getCreateTime())) {
				entry.setCreator(AppContext.getUserId());
				entry.setCreateTime(now);
			}
			entry.setEditor(AppContext.getUserId());
			entry.setEditTime(now);
		}
		Document doc = save(collection, DocumentUtil.bean2Doc(bean));
		try {
			// Writes back the id chosen by putDocId. Beans with no setId(String) are left as they
			// are, while other reflection errors propagate.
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
			// Valid ObjectId strings are converted and any other id stays a string, so documents
			// saved with non-ObjectId string ids still match.
			idList.add(ObjectId.isValid(id) ? new ObjectId(id) : id);
		}
		return Filters.in("_id", idList);
	}

	public static Document getDoc(MongoCollection<Document> collection, Bson filters) {
		// Returns null when nothing matches; with several matches and no sort, which one comes
		// first is up to the server.
		return collection.find(filters).first();
	}

	public static Document getDoc(String dbName, String tableName, Bson filters) {
		return getDoc(getCollection(dbName, tableName), filters);
	}

	public static Document getDocById(MongoCollection<Document> collection, String id) {
		// A single id still goes through the $in filter of getIdsFilter.
		return getDoc(collection, getIdsFilter(id));
	}

	public static Document getDocById(String dbName, String tableName, String id) {
		return getDocById(getCollection(dbName, tableName), id);
	}

	/** 排序后的前topNum个文档 */
	public static List<Document> listTopDocs(MongoCollection<Document> collection, String sortField, int sortDirection, Bson filters, int topNum) {
		// A null filter matches all documents; in MongoDB a limit of 0 means no limit.
		return collection.find(filters == null ? new Document() : filters).sort(getSort(sortField, sortDirection)).limit(topNum).into(new ArrayList<Document>());
	}

	/** 按字段排序,1为升序,-1为降序,字段为空时不排序 */
	private static Bson getSort(String sortField, int sortDirection) {
		// An empty sort document makes the driver apply no ordering.
		return sortField == null || sortField.isEmpty() ? new Document() : new Document(sortField, sortDirection);
	}

	public static List<Document> listDocs(MongoCollection<Document> collection, Bson filters) {
		// Unlike listTopDocs, a null filter is passed through unchanged.
		return collection.find(filters).into(new ArrayList<Document>());
	}

	public static List<Document> listDocs(String dbName, String tableName, Bson filters) {
		return listDocs(getCollection(dbName, tableName), filters);
	}

	public static List<Document> listDocs(MongoCollection<Document> collection, Bson filters, String sortField, int sortDirection) {
		return collection.find(filters).sort(getSort(sortField, sortDirection)).into(new ArrayList<Document>());
	}

	/** 只取逗号分隔的fields字段 */
	public static List<Document> listDocs(MongoCollection<Document> collection, Bson filters, String fields) {
		// MongoDB still returns _id with an include projection unless it is excluded.
		return collection.find(filters).projection(Projections.include(CommonUtil.splitAsList(fields))).into(new ArrayList<Document>());
	}

	public static List<Document> listAllDocs(MongoCollection<Document> collection) {
		return listDocs(collection, new Document());
	}

	public static List<Document> listAllDocs(MongoCollection<Document> collection, String sortField, int sortDirection) {
		return listDocs(collection, new Document(), sortField, sortDirection);
	}

	public static List<Document> listAllDocs(String dbName, String tableName) {
		return listAllDocs(getCollection(dbName, tableName));
	}

	public static List<Document> listDocsByIds(MongoCollection<Document> collection, String ids) {
		return listDocs(collection, getIdsFilter(ids));
	}

	public static List<Document> listDocsByIds(String dbName, String tableName, String ids) {
		return listDocsByIds(getCollection(dbName, tableName), ids);
	}

	/** 按页码和每页条数(及pageBean的过滤条件和排序)分页查询,结果放入pageBean */
	public static IBasePageBean<Document> listDocsByPage(MongoCollection<Document> collection, IBasePageBean<Document> pageBean) {
		Bson filters = pageBean.getFilterBson() == null ? new Document() : pageBean.getFilterBson();
		// The total is counted with the same filter as the page. These are two separate calls, so
		// writes in between can make the total and the page disagree.
		pageBean.setTotal(collection.countDocuments(filters));
		FindIterable<Document> find = collection.find(filters);
		if (pageBean.getSortBson() != null) {
			find = find.sort(pageBean.getSortBson());
		}
		// A pageNo below 1 counts as 1. For example, pageNo 3 with pageSize 20 skips 40 documents
		// and returns at most 20.
		pageBean.setPageDocs(find.skip((Math.max(1, pageBean.getPageNo()) - 1) * pageBean.getPageSize())
				.limit(pageBean.getPageSize()).into(new ArrayList<Document>()));
		return pageBean;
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

	public static <T> List<T> listBeans(MongoCollection<Document> collection, Bson filters, String sortField, int sortDirection, Class<T> clazz) {
		List<T> beans = new ArrayList<T>();
		for (Document doc : listDocs(collection, filters, sortField, sortDirection)) {
			beans.add(DocumentUtil.doc2Bean(doc, clazz));
		}
		return beans;
	}

	public static <T> List<T> listAllBeans(MongoCollection<Document> collection, Class<T> clazz) {
		return listBeans(collection, new Document(), clazz);
	}

	public static <T> List<T> listAllBeans(MongoCollection<Document> collection, String sortField, int sortDirection, Class<T> clazz) {
		return listBeans(collection, new Document(), sortField, sortDirection, clazz);
	}

	public static <T> List<T> listBeansByIds(MongoCollection<Document> collection, String ids, Class<T> clazz) {
		return listBeans(collection, getIdsFilter(ids), clazz);
	}

	public static int deleteByFilters(MongoCollection<Document> collection, Bson filters) {
		return (int) collection.deleteMany(filters).getDeletedCount();
	}

	public static int deleteByFilters(String dbName, String tableName, Bson filters) {
		return deleteByFilters(getCollection(dbName, tableName), filters);
	}

	public static int deleteByIds(MongoCollection<Document> collection, String ids) {
		return deleteByFilters(collection, getIdsFilter(ids));
	}

	public static int deleteById(MongoCollection<Document> collection, String id) {
		return deleteByIds(collection, id);
	}

	/** 按JavaBean的id删除 */
	public static int deleteByBean(MongoCollection<Document> collection, Object bean) throws Exception {
		// The bean needs a public getId() that returns a String; the value goes through deleteById
		// and getIdsFilter.
		return deleteById(collection, (String) bean.getClass().getMethod("getId").invoke(bean));
	}

	/** 删除这个文档(按其_id) */
	public static int deleteByDoc(String dbName, String tableName, Document doc) {
		// The stored _id is used as is, without the string-to-ObjectId conversion of getIdsFilter,
		// so doc must hold the _id value as read from the collection.
		return deleteByFilters(getCollection(dbName, tableName), Filters.eq("_id", doc.get("_id")));
	}

	public static int getCount(String dbName, String tableName) {
		return getCount(getCollection(dbName, tableName));
	}

	public static int getCount(MongoCollection<Document> collection) {
		// The server-side count is narrowed to int.
		return (int) collection.countDocuments();
	}

	public static int getCount(MongoCollection<Document> collection, Bson filters) {
		return (int) collection.countDocuments(filters);
	}

	/** GridFS中文件名为fileName的文件,没有时为null */
	public static GridFSDBFile getFile(String dbName, String fileName) {
		// When several files share the name, findOne returns just one of them.
		return getGridFS(dbName).findOne(fileName);
	}

	/** 把流存入GridFS,文件名为fileName */
	public static void saveFile(String dbName, String fileName, InputStream stream) {
		// The legacy GridFS API does not deduplicate by name, so saving the same fileName twice
		// stores two files.
		getGridFS(dbName).createFile(stream, fileName).save();
	}

	public static void deleteFile(String dbName, String fileName) {
		// The legacy remove(String) deletes every file with that name.
		getGridFS(dbName).remove(fileName);
	}

	@SuppressWarnings("deprecation")
	private static GridFS getGridFS(String dbName) {
		// A new wrapper is built over the legacy DB object on each call, always on the main client
		// and the default GridFS bucket.
		return new GridFS(getMongoClient().getDB(dbName));
	}
}
