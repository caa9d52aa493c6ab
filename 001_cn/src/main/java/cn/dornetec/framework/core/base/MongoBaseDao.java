/*
 * Gives each entity Dao its Mongo collection and common operations. It reads the entity class from
 * the subclass's generic type argument and then reads the annotations on that class. getClazz
 * feeds getTableName, getDbName and getCollection, and each delete, count and save goes through
 * getCollection, so connection, database and collection are resolved again on every call. The two
 * page queries build a PageBean from MongoPageParams and hand it to MongoUtil, and listByPage then
 * converts the documents into beans.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Mongo Dao基类: 实体T的集合名取@Table(未标注时为类名去掉Entry),库名取@DBName(未标注时为系统库),
 * 连接取@DBConn(未标注时为平台主连接)
 */
public abstract class MongoBaseDao<T> implements IBaseDao<T> {

	/** 分页查询默认的每页条数 */
	public static final int DEFAULT_PAGESIZE = 20;

	@SuppressWarnings("unchecked")
	public Class<T> getClazz() {
		// Walks up from the runtime class so that a Dao extending another Dao still works. The
		// first superclass whose type argument is a concrete class wins, so UserDao extends
		// MongoBaseDao<UserEntry> yields UserEntry. The method returns null when no level names a
		// concrete class.
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (arg instanceof Class) {
					return (Class<T>) arg;
				}
			}
		}
		return null;
	}

	public static String getTableName(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		// The regex is anchored with $, so only a trailing "Entry" goes: P_ServiceNameEntry
		// becomes P_ServiceName, while EntryLog stays EntryLog.
		return table != null ? table.name() : clazz.getSimpleName().replaceAll("Entry$", "");
	}

	/** 实体所在的表名 */
	public String getTableName() {
		return getTableName(getClazz());
	}

	@Override
	public MongoCollection<Document> getCollection() {
		Class<T> clazz = getClazz();
		DBConn dbConn = clazz.getAnnotation(DBConn.class);
		String dbName;
		try {
			// getDbName can be overridden and declares Exception, but getCollection cannot throw
			// checked exceptions, so a failure is rewrapped as IllegalStateException with the
			// cause kept.
			dbName = getDbName();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return MongoUtil.getCollection(MongoDataSource.getMongoClient(dbConn == null ? MongoDataSource.MAINCLIENT : dbConn.value()),
				dbName, getTableName(clazz));
	}

	public int deleteByIds(String ids) throws Exception {
		return MongoUtil.deleteByIds(getCollection(), ids);
	}

	/** 实体所在的库: @DBName,未标注时为系统库;子类可按请求改写 */
	public String getDbName() throws Exception {
		DBName dbName = getClazz().getAnnotation(DBName.class);
		return dbName == null ? AppContext.getSystemMongoDbName() : dbName.name();
	}

	/** 按实体的id删除 */
	public int delete(T obj) throws Exception {
		return MongoUtil.deleteByBean(getCollection(), obj);
	}

	/** 删除集合中的所有记录 */
	public void deleteAll() throws Exception {
		// An empty Document matches every record, which is how this filter selects all of them.
		MongoUtil.deleteByFilters(getCollection(), new Document());
	}

	/**
	 * 保存实体: 新增时记录创建者和创建时间(修改时保留原值),每次保存记录修改者和修改时间
	 */
	protected Document saveBean(T obj) throws Exception {
		return MongoUtil.save(getCollection(), obj);
	}

	/** 字段fieldName为fieldValue的记录是否已存在,id不为空时不算这条记录自己 */
	public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception {
		// With id "a1", field code and value X, the filter becomes code == X AND id != a1, so
		// re-saving record a1 with its own code is not counted; a blank id checks every record.
		Bson filters = Filters.eq(fieldName, fieldValue);
		if (StringUtils.isNotBlank(id)) {
			filters = Filters.and(filters, Filters.ne("id", id));
		}
		// Counts instead of fetching documents; any count above zero means the value is already
		// taken.
		return MongoUtil.getCount(getCollection(), filters) > 0;
	}

	/** 实体所在的Mongo连接: @DBConn,未标注时为平台主连接 */
	public MongoClient getMongoClient() {
		DBConn dbConn = getClazz().getAnnotation(DBConn.class);
		return MongoDataSource.getMongoClient(dbConn == null ? MongoDataSource.MAINCLIENT : dbConn.value());
	}

	/**
	 * 按分页参数查询集合中的一页文档: 有排序字段时按其排序(方向为DESC时倒序),每页条数为0时为默认条数
	 */
	public IBasePageBean<Document> listDocsByPage(MongoPageParams pageParams) throws Exception {
		PageBean<Document> pageBean = new PageBean<Document>();
		pageBean.setFilterBson(pageParams.getFilters());
		pageBean.setSqlFields(pageParams.getProjection());
		if (StringUtils.isNotBlank(pageParams.getOrderBy())) {
			// Direction is matched case-insensitively; anything other than DESC, including null,
			// sorts ascending (1).
			pageBean.setSortBson(new BasicDBObject(pageParams.getOrderBy(), "DESC".equalsIgnoreCase(pageParams.getSortDirection()) ? -1 : 1));
		}
		pageBean.setPageNo(pageParams.getPageNo());
		// Only exactly 0 is replaced by DEFAULT_PAGESIZE (20); any other value, negative included,
		// is passed through unchanged.
		pageBean.setPageSize(pageParams.getPageSize() == 0 ? DEFAULT_PAGESIZE : pageParams.getPageSize());
		// The collection comes from pageParams, not from getCollection, so this method can page
		// any collection.
		return MongoUtil.listDocsByPage(pageParams.getCollection(), pageBean);
	}

	/** 按分页参数(集合、过滤条件、排序、页码和每页条数)查询的一页,每个文档转为clazz的JavaBean */
	public IBasePageBean<T> listByPage(MongoPageParams pageParams, Class<T> clazz) throws Exception {
		PageBean<Document> docsPage = new PageBean<Document>();
		docsPage.setFilterBson(pageParams.getFilters());
		if (StringUtils.isNotBlank(pageParams.getOrderBy())) {
			// Same direction rule as listDocsByPage, but built as a Document instead of a
			// BasicDBObject.
			docsPage.setSortBson(new Document(pageParams.getOrderBy(), "DESC".equalsIgnoreCase(pageParams.getSortDirection()) ? -1 : 1));
		}
		docsPage.setPageNo(pageParams.getPageNo());
		docsPage.setPageSize(pageParams.getPageSize());
		// Its return value is not used; the lines below read total and pageDocs back from
		// docsPage, so this call must fill them in place.
		MongoUtil.listDocsByPage(pageParams.getCollection(), docsPage);
		// A second PageBean carries the typed rows. Its pageDocs stay empty, so getRows returns
		// the beans whenever there are any.
		PageBean<T> pageBean = new PageBean<T>();
		pageBean.setTotal(docsPage.getTotal());
		pageBean.setPageNo(docsPage.getPageNo());
		pageBean.setPageSize(docsPage.getPageSize());
		pageBean.setPageBeans(DocumentUtil.docs2Beans(docsPage.getPageDocs(), clazz));
		return pageBean;
	}
}
