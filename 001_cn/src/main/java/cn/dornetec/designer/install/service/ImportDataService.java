/*
 * Imports a package of {table: data} documents into the system database table by table, saving
 * each document and counting only the ones written.
 */
package cn.dornetec.designer.install.service;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;

import java.util.Collections;
import java.util.List;

import org.bson.Document;

/**
 * 导入设计数据包(ExportDataService导出的JSON数组): 每个文档为{表名:数据},数据(一个文档或文档的数组)保存到系统库的这个表中
 */
public class ImportDataService {

	/** 安装选项: 覆盖系统库中已存在(同id)的数据;其它选项时已存在的数据保持不变 */
	public static final String OVERWRITE = "1";

	/**
	 * 导入数据包中的文档,返回导入的条数
	 */
	@SuppressWarnings("unchecked")
	public static int importData(String installOption, List<Document> indocs) throws Exception {
		// Counts only the documents actually saved; skipped ones are left out.
		int count = 0;
		for (Document indoc : indocs) {
			for (String tableName : indoc.keySet()) {
				Object value = indoc.get(tableName);
				MongoCollection<Document> collection = MongoUtil.getCollection(AppContext.getSystemMongoDbName(), tableName);
				// A list value is saved item by item. Any other value is cast to a single
				// Document, so a value of another type fails with a ClassCastException.
				for (Document doc : value instanceof List ? (List<Document>) value : Collections.singletonList((Document) value)) {
					String id = DocumentUtil.getString(doc, "id");
					// Without OVERWRITE, a document whose id already exists in the table is
					// skipped and not counted. A document with an empty id is never skipped.
					if (!OVERWRITE.equals(installOption) && !id.isEmpty() && MongoUtil.getDocById(collection, id) != null) {
						continue;
					}
					// Removes the package's _id from the document, so that no _id from the package
					// reaches the save.
					doc.remove("_id");
					MongoUtil.save(collection, doc);
					count++;
				}
			}
		}
		LogUtil.info("提示:共导入(" + count + ")条设计数据");
		return count;
	}
}
