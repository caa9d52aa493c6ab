/*
 * Infers the columns of a MongoDB collection from the documents MongoUtil.listTopDocs returns for
 * it, capped at 100, and serialises them as JSON. The first loop merges every field name except
 * _id into one ordered map of name to Java type name. The second loop turns each entry into a
 * column document. Nothing is cached, so each call reconnects through MongoUtil and rescans.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.ITableColumnsDao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * MongoDB集合的字段: 集合中前100个文档的字段(_id除外),colType为字段值的类型名,值都为null时为String
 */
@BeanConfig(appId = "core", beanId = "TableColumnsDao.M", beanName = "MongoDB集合的字段Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class MongoTableColumnsDaoImpl implements ITableColumnsDao {

	@Override
	public String getTableColumnsByTableName(String connId, String dbName, String tableName) throws Exception {
		dbName = StringUtils.isBlank(dbName) ? AppContext.getSystemMongoDbName() : dbName;
		// Insertion order keeps each field at the position where it was first met, so the columns
		// are listed in that order.
		Map<String, String> colTypes = new LinkedHashMap<String, String>();
		for (Document doc : MongoUtil.listTopDocs(MongoUtil.getCollection(MongoUtil.getMongoClient(StringUtils.defaultString(connId)), dbName, tableName), "", 1, null, 100)) {
			for (Map.Entry<String, Object> item : doc.entrySet()) {
				// A non-null value overwrites the entry, while a null only fills in String for a
				// field not yet seen. For example, {a:null} then {a:5} gives Integer, and {a:5}
				// then {a:null} also keeps Integer. If a field has two different non-null types,
				// the later document decides.
				if (!item.getKey().equals("_id") && (item.getValue() != null || !colTypes.containsKey(item.getKey()))) {
					colTypes.put(item.getKey(), item.getValue() == null ? "String" : item.getValue().getClass().getSimpleName());
				}
			}
		}
		List<Document> columns = new ArrayList<Document>();
		for (Map.Entry<String, String> colType : colTypes.entrySet()) {
			// colLength is left empty because documents carry no length.
			columns.add(new Document("colId", colType.getKey()).append("colName", colType.getKey()).append("colType", colType.getValue()).append("colLength", ""));
		}
		return JsonUtil.docs2Json(columns);
	}
}
