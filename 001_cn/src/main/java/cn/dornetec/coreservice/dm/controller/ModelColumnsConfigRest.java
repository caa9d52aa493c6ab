/*
 * REST handlers for the column configuration of data models: they read and save single column
 * entries, list a model's stored columns in several JSON shapes, and derive candidate columns from
 * a database table or from a row that a model's SQL returns. Most handlers first turn a modelId
 * into a model config through ModelDaoFactory, and that config's getId() is the parentId under
 * which columns are stored. Table metadata comes from a bean chosen by database type. Every
 * handler shares the single dao field, and the batch save deletes stale columns before it inserts
 * or updates the submitted grid rows.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.dao.ITableColumnsDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ModelColumnsConfigRest", beanName = "数据模型列配置服务类",
        beanType = "Controller",autowired = true,singleton = true,hotMode = true)
public class ModelColumnsConfigRest {

	/**
	 * Never assigned in this class; the bean annotation marks it autowired, so the container
	 * supplies it.
	 */
	private IModelColumnConfigDao dao;

	/**
	 * 根据id查询数据模型列的配置数据
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "根据id查询数据模型列的配置数据",method = "GET",url = "/rest/core/modelconfigs/columns/ids/{id}")
	public DocAndView getById(@GetParam("id") String id) throws Exception {
		// An unknown id produces an error view that names the id, not an exception.
		P_ModelColumnConfigEntry columnObj = dao.getColumnsById(id);
		DocAndView dv;
		if(columnObj==null){
			dv  = ViewUtil.getErrorView("Can't found the data by "+id);
		}else {
			dv = ViewUtil.getJsonView(columnObj);
		}
		return dv;
	}

	/**
	 * 保存对数据模型列的配置数据
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "保存单个数据模型列的配置",method = "POST",url = "/rest/core/modelconfigs/columns/save")
	public DocAndView saveById() throws Exception {
		P_ModelColumnConfigEntry columnObj = RequestUtil.getBean(P_ModelColumnConfigEntry.class);
		// The request body is bound to a column entry, and a null document from the DAO is
		// reported as a failed save.
		Document doc = dao.save(columnObj);
		if (doc != null) {
			return ViewUtil.getSuccessView("保存成功");
		} else {
			return ViewUtil.getErrorView("保存失败");
		}
	}

	/**
	 * 根据数据模型列出其数据库表的所有字段和类型
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "列出数据库表的所有字段和类型",method = "GET",url = "/rest/core/modelconfigs/columns/getTableColumns")
	@Params(@Param(id = "modelId", name = "数据模型ModelId",required = true))
	public DocAndView listAllColumnsFromTable() throws Exception {
		String modelId = RequestUtil.getString("modelId");
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		if(modelConfig==null){
			return ViewUtil.getErrorView("数据模型id不存在:"+modelId);
		}
		String dbType = modelConfig.getDbType();
		// The DAO bean name is built from the model's database type; for example, dbType "R"
		// resolves "TableColumnsDao.R".
		ITableColumnsDao tableColumnsDao = (ITableColumnsDao) BeanFactory.getBean("TableColumnsDao."+dbType);
		String jsonStr = tableColumnsDao.getTableColumnsByModelId(modelId);
		return ViewUtil.getJsonView(jsonStr);
	}

	@RestConfig(configName = "分析SQL语句获取字段列表",method = "GET",url = "/rest/core/modelconfigs/columns/parsesql")
	@Params(@Param(id = "modelId", name = "数据模型ModelId",required = true))
	public DocAndView getColumnsFromSql(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		// The connection comes from the model's connection id and is closed in the finally block
		// on every path, including the early error return.
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
		String sql = modelConfig.getFilters();
		// The model's filters value is executed as SQL, and only the returned document is
		// inspected; null means no data, so the caller is told to analyse the table instead.
		Document doc = RdbUtil.getDoc(conn, sql);
		if(doc==null){
			return ViewUtil.getErrorView("SQL语句执行时未发现数据，请从数据库表中分析字段!");
		}
		StringBuilder jsonStr = new StringBuilder();
		int i = 1;
		// Each key becomes one entry, numbered from 1 in key order; colType is the value's simple
		// class name, so an Integer value gives "Integer" and a null value keeps the default
		// "String", while colLength stays empty because a value carries no length.
		for(String fdName:doc.keySet()){
			if(jsonStr.length()>0){
				jsonStr.append(",");
			}
			String colType = "String";
			if(doc.containsKey(fdName)){
				Object obj = doc.get(fdName);
				if(obj!=null){
					colType = obj.getClass().getSimpleName();
				}
			}
			// escapeJava escapes quotes and backslashes in the field name so it can sit inside a
			// JSON string literal.
			jsonStr.append("{\"id\":"+i+",\"colId\":\""+StringEscapeUtils.escapeJava(fdName)+"\",\"colName\":\""+StringEscapeUtils.escapeJava(fdName)+"\",\"colType\":\""+colType+"\",\"colLength\":\"\"}");
			i++;
		}
		// The brackets are added after the loop, so a document with no keys still yields "[]".
		jsonStr.insert(0,"[").append("]");
		return ViewUtil.getJsonView(jsonStr);
		} finally {
			conn.close();
		}
	}

	/**
	 * 根据数据源数据库名表名获取所有字段列表
	 * 用于配置数据模型列时根据数据库表选择列
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "根据数据源数据库名表名获取所有字段列表",method = "POST",url = "/rest/core/modelconfigs/columns/getColumnsByTableName")
	@Params({@Param(id = "dbType", name = "数据库类型",required = true,sampleValue = "R表示关系数据库M表示MonogDB",defaultValue = "R"),
			 @Param(id = "connId", name = "数据源链接id",required = true),
			 @Param(id = "dbName", name = "数据库名(关系数据库不用传因为链接中已经指明的库名)",required = false),
			 @Param(id = "tableName", name = "数据库表名",required = true)})
	public DocAndView listAllColumnsByTableName(String dbType,String connId,String dbName,String tableName) throws Exception {
		// This is the same type-based bean lookup, but dbType comes straight from the request;
		// dbName may be omitted for relational sources, whose connection already names the
		// database.
		ITableColumnsDao tableColumnsDao = (ITableColumnsDao) BeanFactory.getBean("TableColumnsDao."+dbType);
		String jsonStr = tableColumnsDao.getTableColumnsByTableName(connId,dbName,tableName);
		return ViewUtil.getJsonView(jsonStr);
	}
	
	@RestConfig(configName = "列出数据模型的所有列",method = "GET",url = "/rest/core/modelconfigs/columns/{parentId}")
	@Params(@Param(id = "parentId", name = "数据模型唯一id",required = true))
	public DocAndView listAllColumns() throws Exception {
		// The path value is used directly as the column parent key, unlike listByModelId, which
		// first resolves a modelId to its config id.
		String parnetId = RequestUtil.getString("parentId");
		List<P_ModelColumnConfigEntry> paramsList = dao.listAllColumns(parnetId);
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append(JsonUtil.beans2Json(paramsList));
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "列出数据模型的所有列",method = "GET",url = "/rest/core/modelconfigs/columns/listByModelId")
	@Params(@Param(id = "modelId", name = "数据模型唯一modelId",required = true))
	public DocAndView listByModelId(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		if(modelConfig==null){
			return ViewUtil.getErrorView("数据模型("+modelId+")不存在!");
		}
		// Columns are stored under the config's getId(), not under the modelId the caller passed.
		List<P_ModelColumnConfigEntry> paramsList = dao.listAllColumns(modelConfig.getId());
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append(JsonUtil.beans2Json(paramsList));
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "列出业务模型绑定的实体模型的所有列",method = "GET",url = "/rest/core/modelconfigs/columns/loadFromEntryModel")
	@Params(@Param(id = "modelId", name = "业务模型ModelId",required = true))
	public DocAndView listEntryModelColumnsByBusinessModeId() throws Exception {
		String businessModelId = RequestUtil.getString("modelId");
		//获取业务模型
		P_ModelConfigEntry busModelConfig = ModelDaoFactory.getModelConfig(businessModelId);
		if(busModelConfig==null){
			return ViewUtil.getErrorView("业务模型("+businessModelId+")不存在!");
		}
		//获取实例模型
		String entryModelId = busModelConfig.getEntryModelId();
		// The business model only refers to its entity model through entryModelId, which is
		// resolved with a separate lookup.
		P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(entryModelId);
		if(entryModelConfig==null){
			return ViewUtil.getErrorView("实例模型不存在!");
		}
		List<P_ModelColumnConfigEntry> paramsList = dao.listAllColumns(entryModelConfig.getId());
		//获取的字段需要设置成新的ID因为是复制的对象
		for(P_ModelColumnConfigEntry obj:paramsList){
			// Each column gets a fresh document id, so saving these copies adds new rows and does
			// not overwrite the entity model's own column entries.
			obj.setId(DocumentUtil.getNewDocumentId());
		}
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append(JsonUtil.beans2Json(paramsList));
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "列出数据模型的所有列",method = "GET",url = "/rest/core/modelconfigs/columns/select/{modelId}")
	@Params(@Param(id = "modelId", name = "数据模型ModelId",required = true))
	public DocAndView listAllColumnsByModelId() throws Exception {
		String modelId = RequestUtil.getString("modelId");
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		if(modelConfig==null){
			return ViewUtil.getErrorView("数据模型id不存在:"+modelId);
		}
		List<P_ModelColumnConfigEntry> paramsList = dao.listAllColumns(modelConfig.getId());
		StringBuilder jsonStr = new StringBuilder();
		for(P_ModelColumnConfigEntry cfgObj:paramsList){
			if(jsonStr.length()>0){
				jsonStr.append(",");
			}
			// Builds select options with text "colId|colName" and value colId; for example, colId
			// "age" with colName "Age" gives text "age|Age" and value "age".
			jsonStr.append("{\"text\":\""+cfgObj.getColId()+"|"+StringEscapeUtils.escapeJava(cfgObj.getColName())+"\",\"value\":\""+cfgObj.getColId()+"\"}");
		}
		jsonStr.insert(0,"[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "批量保存或更新数据模型的列",method = "POST",url = "/rest/core/modelconfigs/columns/save/{parentId}")
	@Params(@Param(id = "parentId", name = "数据模型唯一id",required = true))
	public DocAndView save() throws Exception {
		String parentId = RequestUtil.getString("parentId");
		String appId = RequestUtil.getString("appId");
		String gridJsonData = RequestUtil.getString("GridData");

		// GridData is parsed as a JSON array, and its colIds are collected into a set for the
		// stale-column check below.
		List<P_ModelColumnConfigEntry> newColumnConfigList = JsonUtil.jsonArray2Beans(gridJsonData, P_ModelColumnConfigEntry[].class);
		Set<String> allColIds = new HashSet<String>();
		for(P_ModelColumnConfigEntry newColumnConfig:newColumnConfigList){
			allColIds.add(newColumnConfig.getColId());
		}
		
		//删除已经不存在的旧列
		List<P_ModelColumnConfigEntry> oldColumnConfigList = dao.listAllColumns(parentId);
		// Stored columns whose colId no longer appears in the grid are deleted first, so removing
		// a row in the grid removes it from storage.
		for(P_ModelColumnConfigEntry oldColumnConfig:oldColumnConfigList){
			if(!allColIds.contains(oldColumnConfig.getColId())){
				dao.delete(oldColumnConfig);
			}
		}
		
		// 检查是新增还是更新
		int r=0;
		for (P_ModelColumnConfigEntry obj : newColumnConfigList) {
			r++;
			String colId = obj.getColId();
			// An existing column is matched by parent and colId; a new row is saved with an empty
			// id, while a matched row keeps its stored id.
			P_ModelColumnConfigEntry oldConfig = dao.getColumnsByColId(parentId, colId);
			if(oldConfig==null){
				obj.setId("");
				obj.setParentId(parentId);
				obj.setAppId(appId);
			}else {
				obj.setId(oldConfig.getId());
				obj.setParentId(parentId);
				obj.setAppId(appId);
				//以下因为前端界面不提供这些配置因此保存时需要读取出来重新赋值保存否则会丢失在前端界面中设置的这些参数
				obj.setLoadEventCode(oldConfig.getLoadEventCode());
				obj.setDeleteEventCode(oldConfig.getDeleteEventCode());
				obj.setSaveEventCode(oldConfig.getSaveEventCode());
			}
			// Sort is assigned after the insert-or-update choice, so reordering the grid rewrites
			// the sort of every saved row.
			obj.setSort(r);
			// Rows with a blank colId are counted in the sort but never saved.
			if(StringUtils.isNotBlank(colId)){
				dao.save(obj);
			}
		}
		
		// The response always reports state true and msg 1; it does not inspect the result of any
		// single save or delete.
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state",true);
		docAndView.getDoc().put("msg",1);
		return docAndView;
	}

}
