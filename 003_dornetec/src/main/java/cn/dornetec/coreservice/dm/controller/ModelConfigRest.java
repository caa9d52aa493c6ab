/*
 * Exposes REST endpoints for managing data-model registrations. They list models for pickers and
 * for paging, read, save, copy, delete and export model configs, and move model data in and out as
 * JSON, zip and Excel files. Each handler takes input from method parameters declared in @Params
 * or reads it directly through RequestUtil. It does its work through the four injected DAOs and
 * ModelDaoFactory, then wraps the result in a DocAndView built by ViewUtil. Saving a model can
 * pull column definitions from the database dictionary and pass them to
 * autoSaveModelColumnConfigs, which reconciles the stored column list with them. File endpoints
 * build paths under attachment base directories and check them with isInsideDir before writing.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExcelUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.ZipUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.dao.ITableColumnsDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.CaseUtils;
import org.bson.Document;

/**
 * 数据模型本身的服务
 *
 */
@BeanConfig(appId = "core", beanId = "ModelConfigRest", beanName = "数据模型服务提供类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ModelConfigRest {
	//数据模型登记表
	private IModelConfigDao dao;
	//数据模型的字段配置表
	private IModelColumnConfigDao columnDao;
	//活动服务配置表
	private IActionUrlConfigDao serviceDao;
	//数据库方式下的SQL配置表
	private IRdbSqlConfigDao sqlConfigDao;

	/**
	 * 按指定数据模型类型列出数据模型，供选择使用
	 *
	 * @param modelType [E,R,V] E表示实体,R表示查询，V表示视图, 多个用逗号分隔
	 * @param appId     空表示获取所有应用，否则是特定的应用
	 * @return json数组字符串 [{"text":"","value":""},{"text":"","value":""}]
	 * @throws Exception 处理过程中出现的任何错误
	 */
	@RestConfig(configName = "按类型列出数据模型选择用",
			method = "GET",
			url = "/rest/core/modelconfigs/select")
	@Params({
			// modelType is passed through unchanged to dao.listModelsByType, so how "all" or a
			// comma-separated list such as "E,R" is interpreted is decided there.
			@Param(id = "modelType", name = "模型类型E或R多个用逗号分隔", defaultValue = "all"),
			@Param(id = "appId", name = "应用id空表示全部"),
			@Param(id = "dbType", name = "数据库类型M表示MongoDB,R表示关系数据库")
	})
	public DocAndView listModelsByType(String modelType, String appId, String dbType) throws Exception {
		List<P_ModelConfigEntry> configList = dao.listModelsByType(modelType, appId);
		StringBuilder jsonStr = new StringBuilder();
		for (P_ModelConfigEntry cfgObj : configList) {
			// The dbType filter runs in memory, not in the query. A model is skipped only when
			// dbType was given and the model has a non-null dbType that differs ignoring case, so
			// models without a dbType pass every filter.
			if (StringUtils.isNotBlank(dbType) && (cfgObj.getDbType() != null && !cfgObj.getDbType().equalsIgnoreCase(dbType)))
				continue;
			// A comma is written before every item except the first, so the items join into a
			// valid array body.
			if (jsonStr.length() > 0)
				jsonStr.append(",");
			// Model names go through escapeJava so quotes and backslashes stay legal inside the
			// hand-built JSON; the modelId is appended as is. Example: name Order and id EM001
			// give {"text":"Order(EM001)","value":"EM001"}.
			jsonStr.append(new StringBuilder().append("{\"text\":\"").append(StringEscapeUtils.escapeJava(cfgObj.getModelName())).append("(").append(cfgObj.getModelId()).append(")\",\"value\":\"").append(cfgObj.getModelId()).append("\"}").toString());
		}
		// The brackets are added after the loop, so an empty or fully filtered list still yields
		// the valid array [].
		jsonStr.insert(0, "[").append("]");
		DocAndView docAndView = ViewUtil.getJsonView(jsonStr.toString());
		return docAndView;
	}

	/**
	 * Lists entity and query models of one app, or of all apps, for the SQL management screen,
	 * with the number of SQL configs registered for each.
	 */
	@RestConfig(configName = "按应用列出数据模型(SQL管理时用)",
			method = "GET",
			url = "/rest/core/modelconfigs/sqlmgr")
	@Params({
			@Param(id = "appId", name = "应用id空表示全部"),
	})
	public DocAndView listModelsForSqlMgr(String appId) throws Exception {
		List<P_ModelConfigEntry> configList = dao.listModelsByType("E,R", appId);
		StringBuilder jsonStr = new StringBuilder();
		for (P_ModelConfigEntry cfgObj : configList) {
			// Only models whose dbType is R or null pass; any other type, such as M, is skipped.
			if (cfgObj.getDbType() != null && !cfgObj.getDbType().equalsIgnoreCase("R"))
				continue;
			if (jsonStr.length() > 0)
				jsonStr.append(",");
			// This issues one sqlConfigDao query per listed model. The count is written as a JSON
			// string, for example "count":"3".
			int count = this.sqlConfigDao.listByModelId(cfgObj.getModelId()).size();
			jsonStr.append(new StringBuilder().append("{\"label\":\"").append(cfgObj.getModelId()).append("\",\"modelName\":\"").append(StringEscapeUtils.escapeJava(cfgObj.getModelName())).append("\",\"key\":\"").append(cfgObj.getModelId()).append("\",\"count\":\"").append(count).append("\"}").toString());
		}
		jsonStr.insert(0, "[").append("]");
		DocAndView docAndView = ViewUtil.getJsonView(jsonStr.toString());
		return docAndView;
	}

	/**
	 * 分页列出数据模型
	 *
	 * @param countDataNum    是否需要计算数据总数，默认为Y
	 * @param countServiceNum 是否需要计算服务总数，默认为Y
	 * @return 分页数据的Json视图
	 * @throws Exception 执行过程中出现的任何错误
	 */
	@RestConfig(configName = "分页列出数据模型",
			method = "GET",
			url = "/rest/core/modelconfigs")
	@Params({
			@Param(id = "countDataNum", name = "Y表示计算数据模型中的总数,N表示不需要计算", defaultValue = "Y"),
			@Param(id = "countServiceNum", name = "Y表示计算服务总数,N表示不需要计算", defaultValue = "Y")
	})
	public DocAndView listModelsByPage(String countDataNum, String countServiceNum) throws Exception {
		// The paging criteria are not arguments here; listByPage supplies the page, and each entry
		// on it is enriched in place before the whole page bean is serialised.
		IBasePageBean<P_ModelConfigEntry> pageBean = dao.listByPage();
		for (P_ModelConfigEntry modelObj : pageBean.getPageBeans()) {
			// View models (type V) are counted by view id and every other type by model id.
			if (countServiceNum.equalsIgnoreCase("Y")) {
				long count = 0;
				if (modelObj.getModelType().equals("V")) {//视图
					count = serviceDao.getCountByViewId(modelObj.getModelId());
				} else {
					count = serviceDao.getCountByModelId(modelObj.getModelId());
				}
				// The long count is narrowed through its decimal string, so it must fit in an int
				// or parseInt throws.
				modelObj.setServiceCount(Integer.parseInt(String.valueOf(count)));
			}
			// A query model (R) takes its table name from the entity config that ModelDaoFactory
			// resolves for its modelId. When none is found, the stored table name is kept.
			if (modelObj.getModelType().equalsIgnoreCase("R")) {//查询
				P_ModelConfigEntry entryModelObj = ModelDaoFactory.getEntryModelConfig(modelObj.getModelId());
				if (entryModelObj != null)//对应的关系表实体
					modelObj.setTableName(entryModelObj.getTableName());
			}
			// dataCount stays 0 unless all four nested conditions hold: the request asks for
			// counts, the model's countFlag is set, its dbType is M, and it is an R or E model. So
			// relational models always report 0.
			int dataCount = 0;
			if (countDataNum.equalsIgnoreCase("Y"))//需要计算数据模型中的数据总数
				if (modelObj.getCountFlag())//本个模型需要计算数据总数
					if ((modelObj.getDbType() != null) && (modelObj.getDbType().equals("M")))//数据库类型Mongo才会计算数据总数
						if ((modelObj.getModelType().equals("R")) || (modelObj.getModelType().equals("E"))) {//查询或实体
							// A failing count is logged and the model keeps 0, so one unreadable
							// model does not fail the whole page.
							try {
								dataCount = ModelDaoFactory.getModelDocDao(modelObj).getCount(modelObj.getModelId());
							} catch (Exception e) {
								LogUtil.info(new StringBuilder().append("错误:计算数据模型(").append(modelObj.getModelId()).append(")的数据总数时出错!").toString());
								ExceptionUtil.log(e);
							}
						}
			modelObj.setDataCount(dataCount);
		}
		return ViewUtil.getJsonView(pageBean);
	}

	/**
	 * 按指定的模型id删除模型，执行后该模型下的服务也会被删除。
	 * 返回的View的doc中包含了number键
	 *
	 * @return 返回删除的条数
	 * @throws Exception 执行过程中出现的任何错误
	 */
	@RestConfig(configName = "删除数据模型",
			method = "POST",
			url = "/rest/core/modelconfigs/delete")
	public DocAndView deleteModelsById() throws Exception {
		// ids goes to listModelsByIds as one string. Only models actually found are deleted and
		// counted, so unknown ids add nothing to number.
		String ids = RequestUtil.getString("ids");
		int r = 0;
		List<P_ModelConfigEntry> models = dao.listModelsByIds(ids);
		for (P_ModelConfigEntry modelObj : models) {
			// The model record is removed first, then every service registered under its modelId.
			dao.delete(modelObj);//删除模型清单
			serviceDao.deleteByModelId(modelObj.getModelId());//删除该模型下的服务
			r++;
		}
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", Integer.valueOf(r));
		return docAndView;
	}

	/**
	 * 按指定的id查询数据模型配置详情;该模型下的所有字段配置将另外查询
	 *
	 * @param id 模型id
	 * @return 实体对象
	 * @throws Exception 执行过程中出现的任何错误
	 */
	@RestConfig(configName = "根据id查询数据模型",
			method = "GET",
			url = "/rest/core/modelconfigs/{id}")
	@Params({
			@Param(id = "id", name = "数据模型的唯一id", required = true)})
	public DocAndView getById(String id) throws Exception {
		// Lookup is by the stored record id. getByModelId below does the same lookup keyed by
		// modelId instead.
		P_ModelConfigEntry actionConfig = dao.getModelById(id);
		DocAndView dv = null;
		if (actionConfig == null) {
			dv = ViewUtil.getErrorView(new StringBuilder().append("Can't found the data by ").append(id).toString());
		} else
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		return dv;
	}

	/**
	 * 按指定的modelId查询数据模型配置详情
	 *
	 * @param modelId 模型id
	 * @return 实体对象
	 * @throws Exception 执行过程中出现的任何错误
	 */
	@RestConfig(configName = "根据modelId查询数据模型",
			method = "GET",
			url = "/rest/core/modelconfigs/detail/byModelId")
	@Params({
			@Param(id = "modelId", name = "数据模型的modelId", required = true)})
	public DocAndView getByModelId(String modelId) throws Exception {
		P_ModelConfigEntry actionConfig = dao.getModelByModelId(modelId);
		DocAndView dv = null;
		if (actionConfig == null) {
			dv = ViewUtil.getErrorView(new StringBuilder().append("Can't found the data by ").append(modelId).toString());
		} else
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		return dv;
	}

	/**
	 * 批量保存数据模型,在数据模型不存在时创建新的模型，该模型绑定传入的表，对于已经存在的跳过
	 * 数据模型类型为E,数据库类型为关系数据库R，并自动从数据字典读取表的字段
	 *
	 * @param appId      所属应用id
	 * @param dbConnId   数据源id
	 * @param tableName  关系数据库表名，多个用逗号分隔
	 * @param categoryId 所属分类id
	 * @param remark     备注
	 * @param toCamelCase 是否驼峰结构生成别名
	 * @return json格式的反馈信息
	 * @throws Exception 在保存过程中出现的任何错误
	 */
	@RestConfig(configName = "批量保存或更新数据模型",
			method = "POST",
			url = "/rest/core/modelconfigs/batchsave")
	@Params({
			@Param(id = "appId", name = "所属应appId", required = true),
		    @Param(id = "dbConnId", name = "数据源Id", required = true),
		    @Param(id = "tableName", name = "数据库表(多个用逗号分隔)", required = true),
			@Param(id = "categoryId", name = "所属分类Id", required = false),
			@Param(id = "remark", name = "备注", required = false),
	        @Param(id = "toCamelCase",name="是否驼峰结构生成别名(true或者false)", required = false)
	})

    public DocAndView batchSave(String appId,String dbConnId,String tableName,String categoryId,String remark,String toCamelCase) throws Exception {
		// i counts only tables actually imported. Tables that already have a model are logged and
		// skipped without being counted.
		int i = 0;
		List<String> tableNames = CommonUtil.splitAsList(tableName);
		// Only the exact string "true" turns on camel-case aliases.
		boolean toCamelCaseFlag = toCamelCase.equals("true");
		for (String tableNameItem : tableNames) {
			// The table name is passed to the same ModelDaoFactory lookup that other endpoints
			// call with a modelId. A non-null result means the table is treated as already
			// registered.
			P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(tableNameItem);
			if (entryModelConfig!=null){
				LogUtil.info(new StringBuilder().append("数据模型:").append(tableNameItem).append("已经存在!").toString());
				continue;
			}
			//1.保存数据模型
			entryModelConfig = new P_ModelConfigEntry();
			entryModelConfig.setCategoryId(categoryId);
			// The modelId comes from SerialNumberUtil for this app with the EM argument, not from
			// the table name. The table name serves as both model name and table name.
			entryModelConfig.setModelId(SerialNumberUtil.getNewSerialNumber(appId, "EM"));
			entryModelConfig.setModelName(tableNameItem);
			entryModelConfig.setModelType("E");
			entryModelConfig.setDbType("R");
			entryModelConfig.setTableName(tableNameItem);
			entryModelConfig.setDbConnId(dbConnId);
			entryModelConfig.setAppId(appId);
			entryModelConfig.setRemark(remark);
			// applicationId is read straight from the request rather than from a declared
			// parameter.
			entryModelConfig.setApplicationId(RequestUtil.getString("applicationId"));
			String keyId = "";
			String unionKeyIds = "";
			// Primary-key metadata: the column with keySeq 1 becomes keyId, and all other key
			// columns are joined into unionKeyIds in the order returned. Example: keys id(1),
			// org(2), ver(3) give keyId=id and unionKeyIds=org,ver.
			List<Document> keyDocs = RdbMetaDataUtil.getPrimaryKeysInfo(RdbUtil.getConnection(dbConnId), "", tableNameItem, "");
			for (Document keyDoc : keyDocs) {
				String keySeq = DocumentUtil.getString(keyDoc, "keySeq");
				String colId = keyDoc.getString("colId");
				if (keySeq.equals("1"))
					keyId = colId;
				else {
					if (StringUtils.isBlank(unionKeyIds))
						unionKeyIds = colId;
					else
						unionKeyIds += "," + colId;
				}
			}
			entryModelConfig.setKeyId(keyId);
			entryModelConfig.setUnionKeyIds(unionKeyIds);
			// The model must be saved before its columns, because the document id returned here
			// becomes the parentId of every column config.
			Document doc=dao.save(entryModelConfig);
			i++;
			String parentDocId = DocumentUtil.getDocumentId(doc);
			//2.自动保存字段配置
			ITableColumnsDao tableColumnsDao = (ITableColumnsDao) BeanFactory.getBean("TableColumnsDao.R");
			String jsonStr = tableColumnsDao.getTableColumnsByTableName(dbConnId, "", tableNameItem);
			this.autoSaveModelColumnConfigs(appId, parentDocId, jsonStr, toCamelCaseFlag);
		}
		return ViewUtil.getSuccessView(new StringBuilder().append("共成功导入(").append(i).append(")个数据库表!").toString());
	}

	/**
	 * 保存或更新数据模型,在数据模型不存在时创建新的模型
	 *
	 * @return json格式的反馈信息
	 * @throws Exception 在保存过程中出现的任何错误
	 */
	@RestConfig(configName = "保存或更新数据模型",
			method = "POST",
			url = "/rest/core/modelconfigs/save")
	public DocAndView save() throws Exception {
		//1.获取前端传回来的数据
		P_ModelConfigEntry obj = (P_ModelConfigEntry) RequestUtil.getBean(P_ModelConfigEntry.class);
		//2.验证重复
		String id = obj.getId();
		// A blank id means insert, so any existing model with the same modelId is a conflict.
		if (StringUtils.isBlank(id)) {//新增对象
			P_ModelConfigEntry oldModelConfigEntry = dao.getModelByModelId(obj.getModelId());
			if (oldModelConfigEntry != null)
				return ViewUtil.getErrorView(new StringBuilder().append(obj.getModelId()).append("已经存在请更换其他id").toString());
		} else {//已有对象
			// On update the modelId may stay unchanged. It conflicts only when a different record,
			// one with another id, already holds it.
			P_ModelConfigEntry oldModelConfigEntry = dao.getModelByModelId(obj.getModelId());
			if (oldModelConfigEntry != null)
				if (!oldModelConfigEntry.getId().equals(id))
					return ViewUtil.getErrorView(new StringBuilder().append(obj.getModelId()).append("已经存在请更换其他id").toString());
		}
		//3.保存
		Document doc = dao.save(obj);
		// The parentId used for attachments and columns comes from the document save returns, so
		// it is valid for both new and updated models.
		String parentDocId = DocumentUtil.getDocumentId(doc);
		String fileList = RequestUtil.getString("fileList");
		if (StringUtils.isNotBlank(fileList)) {
			// Uploaded attachments listed in fileList are re-parented to this model's document.
			AttachmentUtil.updateParentDocId(fileList, parentDocId);
		}
		// When readColumn is true, the column list is rebuilt from the data dictionary right after
		// the model is saved.
		if (RequestUtil.getString("readColumn").equalsIgnoreCase("true")) {//自动读取并更新字段清单
			boolean toCamelCase = RequestUtil.getString("toCamelCase").equals("true");
			// The TableColumnsDao bean is chosen by the model's dbType. For example, dbType R
			// resolves the bean TableColumnsDao.R.
			ITableColumnsDao tableColumnsDao = (ITableColumnsDao) BeanFactory.getBean(new StringBuilder().append("TableColumnsDao.").append(obj.getDbType()).toString());
			String jsonStr = tableColumnsDao.getTableColumnsByTableName(obj.getDbConnId(), obj.getDbName(), obj.getTableName());
			this.autoSaveModelColumnConfigs(obj.getAppId(), parentDocId, jsonStr, toCamelCase);
		}
		DocAndView docAndView = ViewUtil.getJsonView();
		// The reply carries state true and msg 1 as fixed values, whichever branch ran.
		docAndView.getDoc().put("state", Boolean.valueOf(true));
		docAndView.getDoc().put("msg", Integer.valueOf(1));
		return docAndView;
	}

	/**
	 * 自动根据数据字典中的配置同步字段清单
	 *
	 * @param appId     所属应用id
	 * @param parentId  该表字段配置的父id
	 * @param jsonData  从字典中获得的数据定义，json格式
	 * @param toCamelCase 是否驼峰结构生成别名
	 * @throws Exception 在执行过程中出现的任何错误
	 */
	private void autoSaveModelColumnConfigs(String appId, String parentId, String jsonData, boolean toCamelCase) throws Exception {
		//1.先把新的字段定义转换成对象
		List<P_ModelColumnConfigEntry> newColumnConfigList = JsonUtil.jsonArray2Beans(jsonData, P_ModelColumnConfigEntry[].class);
		//把新的colId收集起来
		Set<String> allColIds = new HashSet<String>();
		// Collecting the new colIds first lets the next loop delete stored columns that are gone
		// from the dictionary. Example: stored A, B, C against new A, B, L removes C.
		for (P_ModelColumnConfigEntry newColumnConfig : newColumnConfigList) {
			allColIds.add(newColumnConfig.getColId());
		}
		//到数据库查询老的
		List<P_ModelColumnConfigEntry> oldColumnConfigList = columnDao.listAllColumns(parentId);
		// Old columns are listed by parentId before any new ones are saved, so only previously
		// stored columns can be deleted here.
		for (P_ModelColumnConfigEntry oldColumnConfig : oldColumnConfigList) {
			//如果老的colId在新的字段清单里不存在，则删除老的
			if (!allColIds.contains(oldColumnConfig.getColId())) {
				columnDao.delete(oldColumnConfig);
			}
		}

		// r becomes the 1-based sort order, following the dictionary order. It also advances for
		// entries with a blank colId, which are not saved, so those leave a gap in the numbering.
		int r = 0;
		for (P_ModelColumnConfigEntry obj : newColumnConfigList) {
			r++;
			// 验证重复
			//比如增加字段L
			//原来只有2个字段A和B，从字典重新读取后是3个A和B和L，那么在逐一保存时，
			//根据colId去查找，对于比如L肯定不会存在，因此是新增走if逻辑。而对于A和B在
			//重新读取之前，系统已经保存过的，因此会存在，因此走else逻辑.
			String colId = obj.getColId();
			P_ModelColumnConfigEntry oldConfig = columnDao.getColumnsByColId(parentId, colId);
			if (oldConfig == null) {//新增加字段(必须清空id,否则save会走更新逻辑)
				// A fresh column gets parentId and appId here. The id and sort values coming from
				// the parsed JSON are replaced, not kept.
				obj.setId("");
				obj.setParentId(parentId);
				obj.setAppId(appId);
			} else {
				//比如增加字段L，从字典读取后得到了A和B和L，对于A和B来说肯定会存在，因此相当于更新，那么必须把他们的id填进去
				//否则save函数默认会走新增逻辑，而不是覆盖逻辑，这样A和B就也会出现2次
				obj.setId(oldConfig.getId());
				obj.setParentId(parentId);
				obj.setAppId(appId);
			}
			// Sort is rewritten on every sync, so stored columns always follow the current
			// dictionary order.
			obj.setSort(r);
			// Entries without a colId are never saved.
			if (StringUtils.isNotBlank(colId)) {
				if (toCamelCase)
					obj.setAliasId(CaseUtils.toCamelCase(obj.getColId(), false, new char[]{'_'}));
				columnDao.save(obj);
			}
		}
	}

	/**
	 * 验证数据模型的指定字段值是否已经存在
	 *
	 * @return 如果已经存在则返回true否则false
	 * @throws Exception 执行过程中出现的任何错误
	 */
	@RestConfig(configName = "验证数据模型是否已存在",
			method = "POST",
			url = "/rest/core/modelconfigs/validate")
	public DocAndView validate() throws Exception {
		//1.获取前端传回来的数据
		String id = RequestUtil.getString("id");
		String fieldName = RequestUtil.getString("fieldName");
		String fieldValue = RequestUtil.getString("fieldValue");
		// The request's record id is passed along with the field name and value; the boolean that
		// isExistTableId returns is sent back unchanged under state.
		boolean isExist = dao.isExistTableId(id, fieldName, fieldValue);
		//2.返回
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}

	/**
	 * 按指定的模型id列表拷贝数据模型，并且同步拷贝该模型的字段配置列表
	 * 返回的View的doc中包含了number键
	 *
	 * @return 返回拷贝成功的数量
	 * @throws Exception 执行过程中出现的任何错误
	 */
	@RestConfig(configName = "拷贝数据模型",
			method = "POST",
			url = "/rest/core/modelconfigs/copy")
	public DocAndView copyModelsById() throws Exception {
		//1.获取前端传回来的数据
		String ids = RequestUtil.getString("ids");
		List<P_ModelConfigEntry> configList = dao.listModelsByIds(ids);
		int i = 0;
		for (P_ModelConfigEntry cfgObj : configList) {
			// The original record id is kept because the columns are copied from it after the
			// config object has been cleared and saved as a new record.
			String currentId = cfgObj.getId();
			// Clearing the id makes save insert a copy. The copy gets a modelId that no model has yet
			// and keeps the other fields.
			String newModelId = cfgObj.getModelId() + "_copy";
			// The suffix keeps growing until no model has the id. Example: if M1_copy exists,
			// M1_copy_copy is tried next.
			while (dao.getModelByModelId(newModelId) != null) {
				newModelId += "_copy";
			}
			cfgObj.setModelId(newModelId);
			cfgObj.setId("");
			Document newDoc = dao.save(cfgObj);
			String newParentId = DocumentUtil.getDocumentId(newDoc);
			// Columns are copied from the original parent id to the new document id; only models
			// that save successfully reach this step and are counted.
			columnDao.copyAllColumns(currentId, newParentId);
			i++;
		}
		//2.返回
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", Integer.valueOf(i));
		return docAndView;
	}

	/**
	 * 按指定的模型id列表导出数据模型和该模型下的字段配置列表
	 *
	 * @return 导出的文件路径
	 * @throws Exception 执行过程中出现的任何错误
	 */
	@RestConfig(configName = "导出数据模型结构",
			method = "POST",
			url = "/rest/core/modelconfigs/export")
	public DocAndView exportModelsById() throws Exception {
		// The export file is named after the first model's name; later models in the list do not
		// change it.
		String fileName = "";
		String ids = RequestUtil.getString("ids");
		List<P_ModelConfigEntry> configList = dao.listModelsByIds(ids);
		List<Document> outdocs = new ArrayList<Document>();
		for (P_ModelConfigEntry cfgObj : configList) {
			Document outdoc = new Document();
			if (StringUtils.isBlank(fileName))
				fileName = cfgObj.getModelName();
			// Each output document maps the model table's @Table name to the model, and the column
			// table's name to its columns. The column entry appears only when there is at least
			// one column.
			outdoc.put(P_ModelConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
			// Columns are stored under the model's record id, not its modelId, so they are listed
			// by getId here.
			List<P_ModelColumnConfigEntry> cols = columnDao.listAllColumns(cfgObj.getId());
			if (cols.size() > 0)
				outdoc.put(P_ModelColumnConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.beans2Docs(cols));
			outdocs.add(outdoc);
		}
		// All selected models go into a single export, and the path it returns is sent back in the
		// success view.
		String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
		return ViewUtil.getSuccessView(filePath);
	}


	/**
	 * 列出指定数据库的全部表
	 *
	 * @return 表信息的json数组字符串
	 * @throws Exception 处理过程中出现的任何错误
	 */
	@RestConfig(configName = "获得数据库的所有表名",
			method = "POST",
			url = "/rest/core/modelconfigs/listAllTables")
	@Params({
			@Param(id = "dbType", name = "数据库类型", required = true),
			@Param(id = "dbName", name = "数据库名", required = true),
			@Param(id = "dbConnId", name = "数据库链接id", required = true),
			@Param(id = "tableName", name = "表名称过滤条件", required = false)
	})
	public DocAndView listAllTables() throws Exception {
		HashSet<String> tableSet = new HashSet<String>();
		String dbType = RequestUtil.getString("dbType");
		String dbName = RequestUtil.getString("dbName");
		String dbConnId = RequestUtil.getString("dbConnId");
		// Reads the request field "tableName" (or "filters" when it is blank), lower-cased for a
		// case-insensitive substring match.
		String filters = RequestUtil.getString("tableName");
		if (StringUtils.isBlank(filters))
			filters = RequestUtil.getString("filters");
		// An empty filter stays empty after lower-casing, so the whole block below is skipped and
		// the list is returned as the DAO gave it.
		filters = filters.toLowerCase();
		List<Document> tableList = dao.listAllTables(dbType, dbName, dbConnId);
		if (StringUtils.isNotBlank(filters)) {
			for (Iterator<Document> it = tableList.iterator(); it.hasNext(); ) {
				Document xdoc = it.next();
				String getTableName = xdoc.getString("tableName");
				// Besides filtering by substring, tableSet drops repeated table names and keeps
				// the first match. Without a filter, duplicates remain.
				if ((getTableName.toLowerCase().indexOf(filters) == -1 || tableSet.contains(getTableName))) {
					it.remove();
				}
				tableSet.add(getTableName);
			}
		}
		DocAndView dv = ViewUtil.getJsonView(JsonUtil.docs2Json(tableList));
		return dv;
	}

	/**
	 * 列出MongoDB配置表中的数据库，包括系统和用户配置
	 */
	@RestConfig(configName = "获得MongoDb的数据库列表",
			method = "GET",
			url = "/rest/core/modelconfigs/mongodbs")
	@Params({
			@Param(id = "configId", name = "数据库链接id", required = true, defaultValue = "default"),
	})
	public DocAndView getMongoDatabases(String configId) throws Exception {
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append("[");
		//1.列出系统数据库
		jsonStr.append("{\"text\":\"系统核心数据库\",\"value\":\"SYSDB\"}");
		//2.列出mongo数据库(除管理和本地外)
		List<String> dbNames = dao.getAllMongoDbName(configId);
		for (String dbName : dbNames) {
			// The admin and local databases are excluded, matched ignoring case.
			if (dbName.equalsIgnoreCase("admin") || dbName.equalsIgnoreCase("local")) continue;
			jsonStr.append(",").append(new StringBuilder().append("{\"text\":\"").append(dbName).append("\",\"value\":\"").append(dbName).append("\"}").toString());
		}
		//3.返回
		jsonStr.append("]");
		DocAndView dv = ViewUtil.getJsonView(jsonStr.toString());
		return dv;
	}

	/**
	 * 把指定的数据模型的数据进行导出成zip包
	 */
	@RestConfig(configName = "导出数据模型的数据",
			method = "POST",
			url = "/rest/core/modelconfigs/exportdatas")
	@Params({
			@Param(id = "modelIds", name = "数据模型id多个用逗号分隔", required = true),
			@Param(id = "appId", name = "appId", required = true)
	})
	public DocAndView exportDataModelData() throws Exception {
		//1.获得参数
		String modelIds = RequestUtil.getString("modelIds");
		String appId = RequestUtil.getString("appId");
		//2.获得目录
		String rootPath = AttachmentUtil.getAttachmentBaseDir("RootPath");
		// Normalises the root to the apps directory. Examples: /data/res and /data/res/ both
		// become /data/res/app/, and /data becomes /data/res/app/.
		String appsDir = rootPath;
		if (appsDir.endsWith("/res"))
			appsDir += "/app/";
		else if (appsDir.endsWith("/res/"))
			appsDir += "app/";
		else
			appsDir += "/res/app/";
		String dirPath = appsDir + appId + "/exportdata/";
		File dirObj = FileUtils.getFile(dirPath);
		// appId is part of the path, so the resolved export directory must lie within the apps
		// directory; otherwise the request is refused before anything is written.
		if (!isInsideDir(FileUtils.getFile(appsDir), dirObj))
			return ViewUtil.getErrorView(new StringBuilder().append("Invalid appId: ").append(appId).toString());
		//3.导出各个模型数据为文件
		String[] modelIdArray = modelIds.split(",");
		//文件清单，准备删除用
		List<File> files = new ArrayList<File>();
		for (String modelId : modelIdArray) {
			if (StringUtils.isBlank(modelId)) continue;
			//写入json文件
			String fileName = modelId + ".json";
			String filePath = dirPath + fileName;
			File file = FileUtils.getFile(filePath);
			// Each modelId also becomes a file name, so its resolved file must stay within the
			// export directory.
			if (!isInsideDir(dirObj, file))
				return ViewUtil.getErrorView(new StringBuilder().append("Invalid modelId: ").append(modelId).toString());
			IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
			// For an unknown model, the JSON files already written in this request are deleted
			// before the error is returned.
			if (modelDocDao == null) {
				for (File f : files) {
					f.delete();
				}
				return ViewUtil.getErrorView("modelId:" + modelId + "不存在!");
			}
			List<Document> docs = modelDocDao.listAll(modelId);
			// The file holds all documents of the model as one JSON array in UTF-8, the same shape
			// importdatas reads back.
			FileUtils.writeStringToFile(file, JsonUtil.docs2Json(docs), "UTF-8");
			files.add(file);
		}
		// The zip name is the appId followed by the current date in yyyyMMdd form, so a second
		// export on the same day reuses that name.
		String zipFileName = appId + DateTimeUtil.getNow("yyyyMMdd");
		if (!isInsideDir(dirObj, FileUtils.getFile(dirPath + zipFileName + ".zip")))
			return ViewUtil.getErrorView(new StringBuilder().append("Invalid appId: ").append(appId).toString());
		// The zip is built from the export directory, which is passed as both first and second
		// argument. The per-model JSON files are deleted only after zipping.
		ZipUtil.fileToZip(dirPath, dirPath, zipFileName);
		//删除原始文件
		for (File file : files) {
			file.delete();
		}
		//4.返回
		String jsonStr = "{\"state\":true,\"filePath\":\"/" + appId + "/exportdata/" + zipFileName + ".zip\"}";
		DocAndView dv = ViewUtil.getJsonView(jsonStr);
		return dv;
	}

	/**
	 * 把指定的数据模型的字段字典导出成Excel文件，并且提供下载
	 *
	 * @return Excel文件下载资源文件地址
	 */
	@RestConfig(configName = "导出数据模型的数据字典到Excel文件",
			method = "POST",
			url = "/rest/core/modelconfigs/exportdic/excel")
	@Params({
			@Param(id = "modelId", name = "数据模型的ModelId", required = true)
	})
	public DocAndView exportExcel(String modelId) throws Exception {
		// Both the model config and its columns come from ModelDaoFactory by modelId. The config
		// supplies the appId for the path and the sheet title.
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsByModelId(modelId);
		List<Document> docs = DocumentUtil.beans2Docs(modelColumnConfigs);
		// Insertion order is kept, so docs2Excel receives the columns in this order with these
		// Chinese header labels; fields not listed here are not passed as columns.
		Map<String, String> columnsName = new LinkedHashMap<>();
		columnsName.put("colId", "字段Id");
		columnsName.put("colName", "字段名");
		columnsName.put("colType", "字段类型");
		columnsName.put("colLength", "长度");
		columnsName.put("noNull", "非空");
		columnsName.put("defaultValue", "缺省值");
		String baseDir = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH);
		// The file goes under the app's modeldic folder as modelId.xls. That relative path is what
		// the success view returns for download.
		String filePath = "/"+modelConfig.getAppId()+"/modeldic/"+modelId+".xls";
		// appId and modelId both shape the path, so it is resolved and checked against the
		// resource base directory before the file is written.
		if (!isInsideDir(FileUtils.getFile(baseDir), FileUtils.getFile(baseDir + filePath)))
			return ViewUtil.getErrorView(new StringBuilder().append("Invalid modelId: ").append(modelId).toString());
		ExcelUtil.docs2Excel(docs, columnsName, baseDir+filePath, modelConfig.getModelName() + "(" + modelConfig.getModelId() + ")表数据字典");
		return ViewUtil.getSuccessView(filePath);
	}

	/**
	 * 把上传的数据包附件导入到数据模型中去
	 * 附件可以是单个json文件或者包含多个json文件的zip包，json文件的名字为modelId
	 *
	 * @return 导入成功的文件数
	 */
	@RestConfig(configName = "导入数据模型数据包文件",
			method = "POST",
			url = "/rest/core/modelconfigs/importdatas")
	@Params({
			@Param(id = "appId", name = "应用appId", required = true)
	})
	public DocAndView importdatas() throws Exception {
		int i = 0;
		RequestUtil.getString("appId");
		String fileList = RequestUtil.getString("fileList");
		if (StringUtils.isNotBlank(fileList)) {
			// fileList is used here as the id of one attachment record, and the file is found
			// under that record's own base directory.
			P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
			String baseFileDir=AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
			String fileFullPath = baseFileDir + attachObj.getFilePath();
			File file = FileUtils.getFile(fileFullPath);
			String fileName = file.getName();
			// The branch is chosen by the stored file's extension. For a single JSON file, though,
			// the modelId is the uploaded file name up to its first dot, so EM001.json gives EM001
			// and a.b.json gives a.
			if (fileName.endsWith(".json")){//是json文件
				int spos = attachObj.getFileName().indexOf(".");
				String modelId = attachObj.getFileName().substring(0, spos);
				//1.获得对应的dao
				IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
				//如果为空说明该模型不存在
				if (modelDocDao == null) {
					LogUtil.info(new StringBuilder().append("导入失败:数据文件(").append(attachObj.getFileName()).append(")对应的数据模型modelId:").append(modelId).append("不存在!").toString());
				} else {//模型存在
					LogUtil.info(new StringBuilder().append("准备导入数据包文件:").append(fileName).toString());
					String jsonRows = FileUtils.readFileToString(file, "utf-8");
					List<Document> docs = JsonUtil.jsonArray2docs(jsonRows);
					// The parsed documents are handed to the model's DAO in one save call. A model
					// that cannot be found is only logged, and i does not grow.
					modelDocDao.save(modelId, docs);
					LogUtil.info(new StringBuilder().append("数据包文件:").append(fileName).append("导入成功!").toString());
					i++;
				}
			}else if (fileName.endsWith(".zip")){//zip文件,
				//把文件解压到临时目录，导入后删除该目录
				String unZipTempDir = baseFileDir + "/upziptemp/" + UUID.randomUUID().toString() + "/";
				File unZipTempDirObj = FileUtils.getFile(unZipTempDir);
				try {
					ZipUtil.unZipFiles(file, unZipTempDir);
					// With a null directory filter, only JSON files at the top level of the
					// archive are imported; subdirectories are not searched.
					Collection<File> listFiles = FileUtils.listFiles(unZipTempDirObj,FileFilterUtils.suffixFileFilter("json"),null);
					for (File jsonFile : listFiles) {
						fileName = jsonFile.getName();
						int spos = fileName.indexOf(".");
						// Inside the zip, the modelId is the entry's file name up to its first
						// dot, following the same rule as a single JSON upload.
						String modelId = fileName.substring(0, spos);
						//1.获得对应的dao
						IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
						//如果为空说明该模型不存在
						if (modelDocDao == null) {
							LogUtil.info(new StringBuilder().append("导入失败:数据文件(").append(fileName).append(")对应的数据模型modelId:").append(modelId).append("不存在!").toString());
						} else {//模型存在
							LogUtil.info(new StringBuilder().append("准备导入数据包文件:").append(jsonFile.getName()).toString());
							String jsonRows = FileUtils.readFileToString(jsonFile, "UTF-8");
							List<Document> docs = JsonUtil.jsonArray2docs(jsonRows);
							modelDocDao.save(modelId, docs);
							LogUtil.info(new StringBuilder().append("数据包文件:").append(fileName).append("导入成功!").toString());
							i++;
						}
					}
				} finally {
					//删除临时文件
					FileUtils.deleteDirectory(unZipTempDirObj);
				}
			}
		}
		//2.返回
		return ViewUtil.getSuccessView(String.valueOf(i));
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * A target is inside when it equals the base or starts with the base plus a separator, so
	 * /res/app2 does not count as inside /res/app.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
