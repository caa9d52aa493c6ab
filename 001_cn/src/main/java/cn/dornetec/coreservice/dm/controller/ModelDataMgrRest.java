/*
 * Exposes REST endpoints that read and change the records of a data model chosen by modelId. On
 * each call it gets the model's config and a matching document DAO from ModelDaoFactory. Saving
 * and Excel import write documents through that DAO, and deleting passes it a comma-separated id
 * list. Listing turns request paging, sort and filter values into one DAO page query. Excel export
 * reuses that listing for the current page or loads every record, then labels the columns from the
 * model's column configs.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExcelUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ModelDataMgrRest", beanName = "数据模型数据管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(configName = "列出数据模型的所有数据", method = "GET", url = "/rest/core/datamodel/data")
public class ModelDataMgrRest {

    /**
     * Column-config DAO used by both the column listing and the export header map; the bean is
     * declared singleton, so every request uses this one field.
     */
    private IModelColumnConfigDao columnsDao;

    /**
     * Attachment DAO used only by the Excel import, to turn uploaded attachment ids into stored
     * file paths.
     */
    private IAttachmentRecordDao attachmentDao;

    /**
     * 获取数据模型的所有字段列信息
     *
     * @param parentId
     * @param showHiddenField
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "列出数据模型的所有列", method = "GET", url = "/columns")
    @Params({
            @Param(id = "parentId", name = "数据模型唯一id", required = true),
            @Param(id = "showHiddenField", name = "已过期", defaultValue = "N", required = true)
    })
    public DocAndView listAllColumns(String parentId, String showHiddenField) throws Exception {
        // Every column the DAO returns for parentId is copied into a new list and sent back as
        // JSON, with no filtering applied here.
        List<P_ModelColumnConfigEntry> paramsList = columnsDao.listAllColumns(parentId);
        List<P_ModelColumnConfigEntry> showPparamsList = new ArrayList<P_ModelColumnConfigEntry>();
        showPparamsList.addAll(paramsList);
        return ViewUtil.getJsonView(showPparamsList);
    }

    /**
     * 保存数据
     *
     * @param modelId 数据模型定义id
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "保存数据模型的数据", method = "POST", url = "/save")
    @Params(
            @Param(id = "modelId", name = "数据模型ModelId", required = true)
    )
    public DocAndView saveRequestParams(String modelId) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getEntryModelConfig(modelId);
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        Document doc = RequestUtil.getContextDocument();
        // Only models whose dbType is "M" (any case) get an id forced here; other database types
        // save the document with whatever id it already carries.
        if (modelConfig.getDbType().equalsIgnoreCase("M")) {
            //mongodb数据库
            String id = DocumentUtil.getDocumentId(doc);
            // Ids shorter than ten characters are treated as absent and replaced: a client-sent
            // "12" gets a freshly generated id, while a 24-character id is kept and written back
            // into the "id" field.
            if (id.length() < 10) {
                id = DocumentUtil.getNewDocumentId();
            }
            doc.put("id", id);
        }
        // A blank or missing appId falls back to the model's own appId, so every saved record
        // carries one.
        if (StringUtils.isBlank(doc.getString("appId"))) {
            doc.put("appId", modelConfig.getAppId());
        }
        modelDocDao.save(modelId, doc);
        // The reply is always "1" once save returns; a failure surfaces only as the thrown
        // exception.
        return ViewUtil.getSuccessView("1");
    }

    /**
     * 根据keyId删除数据
     *
     * @param modelId
     * @param ids
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "根据KeyId删除数据", method = "POST", url = "/delete")
    @Params({
            @Param(id = "modelId", name = "数据模型的ModelId", required = true),
            @Param(id = "ids", name = "要删除的数据id多个用逗号分隔", required = true)
    })
    public DocAndView deleteByKeyId(String modelId, String ids) throws Exception {
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        // Whatever count the DAO returns is sent back as text, e.g. 3 becomes "3".
        int i = modelDocDao.deleteByIds(modelId, ids);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    /**
     * 从Excel导入数据
     * @param modelId 数据模型定义ID
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "从Excel导入数据", method = "POST", url = "/import/excel")
    @Params(
            @Param(id = "modelId", name = "数据模型的ModelId", required = true)
    )
    public DocAndView importDataFromExcel(String modelId) throws Exception {
    	 IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
    	 // fileList holds attachment record ids; a blank value skips straight to the error reply.
    	 String fileList=RequestUtil.getString("fileList");
    	 if(StringUtils.isNotBlank(fileList)) {
    		 List<P_AttachmentRecordEntry> listAttachment=attachmentDao.listByIds(fileList);
    		 for(P_AttachmentRecordEntry attachmentObj : listAttachment) {
    			 String fileFullPath=AttachmentUtil.getAttachmentBaseDir("ResourcePath")+attachmentObj.getFilePath();
    			 File file =FileUtils.getFile(fileFullPath);
        		 // Attachments missing on disk or without an .xls/.xlsx name are skipped. The
        		 // first one that passes is imported and the method returns, so later files in the
        		 // list are never read.
        		 if(file.exists()&&(file.getName().endsWith(".xls")||file.getName().endsWith(".xlsx"))) {
        			int  i =0;
        			// Each spreadsheet row becomes a Document saved one at a time. If a save
        			// throws midway, earlier rows stay saved and no count is returned.
        			List<Document> docs = ExcelUtil.excel2Docs(file);
        			for(Document doc : docs) {
        				modelDocDao.save(modelId, doc);
        				i++;
        			}
        			// The file is removed from disk after import, so a later request naming the
        			// same attachment fails the exists check.
        			file.delete();
        			return ViewUtil.getSuccessView("共从Excel中导入("+i+")条数据");
        		 }
    		 }
    	 }
    	 return ViewUtil.getErrorView("请上传一个Excel文件!");
    }
    
    /**
     * 导出数据到Excel文件
     * @param modelId 数据模型定义ID
     * @param dataRange 导出范围
     * @param columnRange 列导出范围
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "导出数据到Excel文件", method = "GET", url = "/export/excel")
    @Params(
    	{
    		@Param(id = "modelId", name = "数据模型的ModelId", required = true),
            @Param(id = "dataRange", name = "数据导出范围", required = true,defaultValue="page",remark="all表示全部,page表示当前页"),
            @Param(id = "columnRange", name = "列导出范围", required = true,defaultValue="page",remark="all表示所有字段,page表示当前页显示的字段")
    	}
    )
    public DocAndView exportExcel(String modelId,String dataRange,String columnRange) throws Exception {
    	 List<Document> docs = null;
    	 // "page" in any case reuses listByPage with the current request's paging, sort and filter
    	 // values; any other value exports all records.
    	 if(dataRange.equalsIgnoreCase("page")) {//当前页
    		 docs=this.listByPage(modelId).getPageDocs();
    	 }else {//全部
    		 IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
    		 docs=modelDocDao.listAll(modelId);
    	 }
    	 
    	 P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
    	 // The header map is keyed by the column's alias when set, else by its colId. For example,
    	 // colId "user_name" with alias "userName" maps "userName" to the display name.
    	 // LinkedHashMap keeps the DAO's column order for the sheet.
    	 List<P_ModelColumnConfigEntry> paramsList = columnsDao.listAllColumns(modelConfig.getId());
    	 Map<String,String> columnsName=new   LinkedHashMap<String,String> ();  
    	 for(P_ModelColumnConfigEntry colObj:paramsList) {
    		String colId= colObj.getColId();
    		String aliasColId=colObj.getAliasId();
    		if(StringUtils.isNotBlank(aliasColId)) {
    			colId=aliasColId;
    		}
    		columnsName.put(colId, colObj.getColName());
    	 }
    	 
    	 String baseDir=AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH);
    	 String monthNum=DateTimeUtil.getNow("yyyyMM");
    	 // The path is built from appId, the year-month and modelId, so a second export of the
    	 // same model in the same month writes to the same file. Only this relative path, not
    	 // baseDir, is returned.
    	 String filePath="/"+modelConfig.getAppId()+"/"+monthNum+"/"+modelId+".xls";
    	 ExcelUtil.docs2Excel(docs, columnsName, baseDir+filePath, "");
         return ViewUtil.getSuccessView(filePath);
    }
    
    /**
     * 列出数据模型的所有数据
     *
     * @param modelId 数据模型ModelId
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "列出数据模型的所有数据", method = "GET", url = "/all")
    @Params(
            @Param(id = "modelId", name = "数据模型的ModelId", required = true)
    )
    public IBasePageBean<Document> listByPage(String modelId) throws Exception {
    	PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();
    	String urlPageNo=urlParams.getPageNo();
    	String urlPageSize=urlParams.getPageSize();
    	String urlSortField=urlParams.getSort();
    	String urlSortDirection=urlParams.getOrder();
    	String urlFilters=urlParams.getFilters();
    	String urlSearchFilters=urlParams.getSearchFilters();
    	String defaultFilters=RequestUtil.getString("condition");
    	 
        
        String orderById = "";
        String sortDirection = "";
        // Defaults apply when the parameters are blank: page 1 with 20 rows. A non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        int pageNo = 1;
        int pageSize = 20;
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageNo = Integer.parseInt(urlPageNo);
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageSize = Integer.parseInt(urlPageSize);
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String keyId = modelConfig.getKeyId();
        String dbType=modelConfig.getDbType();

        // orderById is always blank at this point, so the default sort key always comes from
        // keyId. For MongoDB ("M"), a keyId of "id" in any case becomes "_id": keyId "ID" sorts on
        // "_id", while keyId "code" stays "code".
        if (StringUtils.isBlank(orderById)) {
        	if(dbType.equalsIgnoreCase("M")) { //mongo db
        		if(keyId.equalsIgnoreCase("id")) {// id转_id
                    orderById = "_id";
        		}else {
        			orderById = keyId;
        		}
        	}else {
        		orderById = keyId;
        	}
        }

        // A sort field from the request overrides the key-based default, and the direction falls
        // back to "DESC" when none is given.
        if (StringUtils.isNotBlank(urlSortField)) {
            orderById = urlSortField;
        }
        if (StringUtils.isNotBlank(urlSortDirection)) {
            sortDirection = urlSortDirection;
        }
        if (StringUtils.isBlank(sortDirection)) {
            sortDirection = "DESC";
        }

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);

        // The "condition" value, urlFilters and urlSearchFilters are passed to the DAO as separate
        // raw strings, unparsed here.
        IBasePageBean<Document> pageBean = modelDocDao.listByPage(modelId, defaultFilters, urlFilters, urlSearchFilters, orderById, sortDirection, pageNo, pageSize);
        // Attaches the model's keyId to the returned page.
        pageBean.setCustomArgs(keyId);
        return pageBean;
    }

}
