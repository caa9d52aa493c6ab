/*
 * Serves two POST endpoints for a MongoDB read node, each opening a collection from a data-source
 * id, database name and collection name taken from the request. One builds a column list from the
 * keys of sampled documents. The other runs a paged, filtered and sorted query and returns the
 * rows with a column list and a total count. Filter text goes through variable substitution before
 * it is parsed as JSON, and column configuration, when supplied, names the returned columns and
 * may reformat the rows.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDB读取数据节点服务
 */
@BeanConfig(appId = "etl", beanId = "ETLMongoDBReadNodeRest", beanName = "MongoDB读取数据节点服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/mongodbreadnode")
public class ETLMongoDBReadNodeRest {

	/**
	 * Each key of each returned document yields one column entry whose id, colId and colName are
	 * all the key itself.
	 */
	@RestConfig(configName = "根据表名获取字段列表", method = "POST", url = "/table/fields")
	@Params(value = { @Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "tableName", name = "数据库表名", required = true, enCode = 3),
			@Param(id = "mongoDbName", name = "数据库名", required = true, enCode = 3) })
	public DocAndView getFieldsFromTableName() throws Exception {
		String dbConnId = RequestUtil.getString("dbConnId");
		String mongoDbName = RequestUtil.getString("mongoDbName");
		String tableName = RequestUtil.getString("tableName");
		MongoCollection<Document> mc = MongoUtil
				.getCollection(MongoUtil.getMongoClient(dbConnId), mongoDbName, tableName);
		// The field list depends entirely on the documents this call returns; if none come back,
		// an empty list is returned.
		List<Document> docs = MongoUtil.listTopDocs(mc, "", -1, null, 1);
		List<Document> columenDocs = new ArrayList<Document>();
		for (Document doc : docs) {
			Iterator<String> docsIt = doc.keySet().iterator();
			while (docsIt.hasNext()) {
				String key = docsIt.next();
				if ((key.equals("_id"))) {
					key = "_id";
				}
				Document docItem = new Document();
				docItem.put("id", key);
				docItem.put("colId", key);
				docItem.put("colName", key);
				// Type is the Java simple class name of the sample value, so a value read as an
				// Integer gives "Integer"; a null value cannot be inspected and falls back to
				// "string".
				docItem.put("colType", doc.get(key) == null?"string":doc.get(key).getClass().getSimpleName());
				columenDocs.add(docItem);
			}
		}
		return ViewUtil.getJsonView(columenDocs);
	}

	@RestConfig(configName = "预览数据", method = "POST", url = "/previewdata")
	@Params(value = { @Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "tableName", name = "数据库表名", required = true, enCode = 3),
			@Param(id = "mongoDbName", name = "数据库名", required = true, enCode = 3) })
	public DocAndView previewTableData() throws Exception {
		String dbConnId = RequestUtil.getString("dbConnId");
		String mongoDbName = RequestUtil.getString("mongoDbName");
		String tableName = RequestUtil.getString("tableName");
		String queryFilters = RequestUtil.getString("queryFilters");
		String sortField = RequestUtil.getString("sortField");
		String tableColumns = RequestUtil.getString("tableColumns");
		String initLastEndTime = RequestUtil.getString("initLastEndTime");
		String processId = RequestUtil.getString("processId");
		String nodeId = RequestUtil.getString("nodeId");
		String writeType = RequestUtil.getString("writeType");
		// Variables in the filter text are substituted first, using the process, node and last end
		// time, so the parsed filter sees concrete values.
		queryFilters = ETLProcessNodeCommonUtil.replaceSqlVariant(null, queryFilters, processId, nodeId, initLastEndTime, 0);
		Bson filters = null;
		try{
			if(StringUtils.isNotBlank(queryFilters)) {
				filters = BsonDocument.parse(queryFilters);
			}
		}catch(Exception e) {
			return ViewUtil.getErrorView("查询条件错误必须是JSON格式!\n"+e.getMessage());
		}
		MongoCollection<Document> mc = MongoUtil
				.getCollection(MongoUtil.getMongoClient(dbConnId), mongoDbName, tableName);
		// Paging defaults to page 1 with 10 rows; a non-numeric value makes parseInt throw.
		int pageNo = Integer.parseInt(RequestUtil.getString("pageNo", "1"));
		int pageSize = Integer.parseInt(RequestUtil.getString("pageSize", "10"));
		IBasePageBean<Document> pageBean = new PageBean<Document>();
		pageBean.setPageNo(pageNo);
		pageBean.setPageSize(pageSize);
		pageBean.setFilterBson(filters);
		if(StringUtils.isNotBlank(sortField)) {
			try{				
				pageBean.setSortBson(BsonDocument.parse(sortField));
			}catch(Exception e) {
				return ViewUtil.getErrorView("排序条件错误必须是JSON格式!\n"+e.getMessage());
			}
		}
		// Fills the page bean's rows and total, which everything below reads.
		MongoUtil.listDocsByPage(mc, pageBean);
		List<Document> colDocs = new ArrayList<Document>();
		// Column configuration is used only when the text looks like a JSON array; otherwise
		// columns come from the first returned row.
		if(StringUtils.isNotBlank(tableColumns) && tableColumns.startsWith("[") && tableColumns.endsWith("]")) {
			List<Document> tableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
			Iterator<Document> docsIt = tableColumnsDocs.iterator();
			// At most three configured columns are listed, but the full configured list is still
			// passed to the formatter below.
			for (int i=0;docsIt.hasNext() && i < 3;i++) {//只取前三条数据无需全部
				Document colDocItem = docsIt.next();
				String colId = colDocItem.getString("colId");
				String colName = colDocItem.getString("colName");
				Document colDoc = new Document();
				colDoc.put("colId", colId);
				colDoc.put("colName", colName);
				colDocs.add(colDoc);
			}
			// Rows are reformatted by the column configuration only when no write type is given.
			if(StringUtils.isBlank(writeType)) {
				ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(null, null, tableColumnsDocs, nodeId, pageBean.getPageDocs(), true);
			}
		}else {
			if(pageBean.getPageDocs().size() > 0) {
				for(String key : pageBean.getPageDocs().get(0).keySet()) {
					Document colDoc = new Document();
					colDoc.put("colId", key);
					colDoc.put("colName", key);
					colDocs.add(colDoc);
				}
			}
		}
		for(Document doc:pageBean.getPageDocs()) {
			// Rows without an id get the string form of _id, so a row whose _id is an ObjectId
			// gets its hex text as id.
			if(!doc.containsKey("id") && doc.containsKey("_id")) {
				doc.put("id", String.valueOf(doc.get("_id")));
			}
		}
		Document returnDoc = new Document();
		returnDoc.put("rowsData", pageBean.getPageDocs());
		returnDoc.put("columns", colDocs);
		returnDoc.put("total", pageBean.getTotal());
		return ViewUtil.getJsonView(returnDoc);
	}
}
