/*
 * Lets a user preview the rows of a relational table, either by naming a data source and a table
 * or by naming a metadata model that holds both. Each endpoint opens a connection in
 * try-with-resources, runs a count query and a row fetch capped at topNum, and builds a column
 * list from the keys of the first fetched row. The JSON result always has the same three keys:
 * rowsData, columns and total.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**  
 * Description: 数据库中的数据管理接口<br/>
 */
@BeanConfig(appId = "etl", beanId = "ETLRdbTableDataMgrRest", beanName = "数据库中的数据管理", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url="/rest/etl/tabledata")
public class ETLRdbTableDataMgrRest {
	
	/**
	 * Used only by previewMeataData to turn a model config id into a connection id and table name.
	 * No code in this class assigns it, so it has to be filled in from outside before that
	 * endpoint is called.
	 */
	private IModelConfigDao modelConfigDao;
	
	@RestConfig(configName = "根据数据库表预览数据", method = "POST", url = "/preview")
	@Params(value = {
			@Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "tableName", name = "数据库表名", required = true, enCode = 3),
			@Param(id = "topNum", name = "显示多少条数据", defaultValue = "100", required = false)
		})
	public DocAndView previewSqlData(String dbConnId,String tableName) throws Exception{
		// topNum is read from the request rather than taken as a method parameter. A non-numeric
		// value throws NumberFormatException before any connection is opened.
		int topNum = Integer.valueOf(RequestUtil.getString("topNum"));
		// The connection is closed on every return path, including the early error views below.
		try (Connection conn = RdbUtil.getConnection(dbConnId)) {
		
		String symbol = RequestUtil.getString("symbol");
		//表名须是数据源中已有的表
		if(!ETLRdbMetaDataUtil.isExistTable(conn, tableName, "")){
			return ViewUtil.getErrorView("数据库表(" + tableName + ")不存在!");
		}

		//包含逗号时，逗号前后分别是包围表名的起始符号和结束符号，各为一个字符
		String startSymbol = "";
		String endSymbol = "";
		// The existence check above runs on the bare name, and only then is the name wrapped. For
		// example, symbol "[,]" with table orders gives startSymbol "[", endSymbol "]" and the
		// query target "[orders]". A symbol with no comma leaves the name as it is.
		if(symbol.contains(",")){
			startSymbol = org.apache.commons.lang3.StringUtils.substringBefore(symbol, ",");
			endSymbol = org.apache.commons.lang3.StringUtils.substringAfter(symbol, ",");
			// Empty sides pass this check, so a symbol of just "," yields two empty strings and
			// leaves the table name unchanged.
			if(startSymbol.length() > 1 || endSymbol.length() > 1){
				return ViewUtil.getErrorView("包围表名的符号(" + symbol + ")只能各为一个字符!");
			}
			tableName =  startSymbol + tableName + endSymbol;
		}
		
		String total = "0";
		String sql = "select * from "+tableName;
		String countSql = "select count(*) as total from "+tableName;
		total=RdbUtil.getColumnValue(conn, countSql, new Object[] {});
		total=ETLRdbUtil.getColumnValue(conn, countSql, new Object[] {});
		// total counts the whole table while rowsData is capped at topNum, so total can be larger
		// than the number of rows returned.
		List<Document> docs=ETLRdbUtil.listTopDocs(conn,sql,topNum);
		List<Document> colDocs=new ArrayList<>();
		//获取列字段信息.
		if(docs.size()>0){
			// Column ids and names both come from the first row's keys in that row's order. An
			// empty table gives an empty columns list.
			for(String fdName:docs.get(0).keySet()){
				Document colDoc=new Document();
				colDocs.add(colDoc);
				colDoc.put("colId", fdName);
				colDoc.put("colName", fdName);
			}
		}
		Document returnDoc = new Document();
		returnDoc.put("rowsData", docs);
		returnDoc.put("columns", colDocs);
		// total arrives as a string and is parsed to long. A value that is not a number makes
		// parseLong throw.
		returnDoc.put("total",Long.parseLong(total));
		return ViewUtil.getJsonView(returnDoc);
		}
	}
	
	@RestConfig(configName = "根据元数据模型表预览数据", method = "POST", url = "/metadata/preview")
	@Params(value = {
			@Param(id = "metaDataConfigId", name = "元数据模型的configId", required = true),
			@Param(id = "topNum", name = "显示多少条数据", defaultValue = "100", required = false)
		})
	public DocAndView previewMeataData(String metaDataConfigId,int topNum) throws Exception{
		P_ModelConfigEntry modelConfigEntry = modelConfigDao.getModelByModelId(metaDataConfigId);
		if(modelConfigEntry == null) {
			// A missing model is raised as an exception here, unlike the error view that the table
			// endpoint returns.
			throw new Exception("元数据模型("+metaDataConfigId+")不存在!");
		}
		String dataSourceId = modelConfigEntry.getDbConnId();
		String tableName = modelConfigEntry.getTableName();
		// The table name stored in the model is used as it is, with no existence check and no
		// wrapping symbols.
		try (Connection conn = RdbUtil.getConnection(dataSourceId)) {
		String countSql = "select count(*) as total from "+tableName;
		String total=RdbUtil.getColumnValue(conn, countSql, new Object[] {});

		String sql = "select * from "+tableName;
		List<Document> docs=ETLRdbUtil.listTopDocs(conn,sql,topNum);
		List<Document> colDocs=new ArrayList<>();
		//获取列字段信息.
		if(docs.size()>0){
			for(String fdName:docs.get(0).keySet()){
				Document colDoc=new Document();
				colDocs.add(colDoc);
				colDoc.put("colId", fdName);
				colDoc.put("colName", fdName);
			}
		}
		Document returnDoc = new Document();
		returnDoc.put("rowsData", docs);
		returnDoc.put("columns", colDocs);
		returnDoc.put("total",Long.parseLong(total));
		return ViewUtil.getJsonView(returnDoc);
		}
	}

}
