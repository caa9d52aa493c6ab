/*
 * Exposes REST endpoints for managing SQL configuration entries: paged and filtered listing,
 * lookup, save, delete, copy, export, condition-list updates, configId validation and generation
 * of sample SQL text for a database table. All endpoints except code generation read or write
 * entries through sqlDao. The paged and by-model listings also add run statistics from
 * RdbSqlConfigCache and a service count from serviceDao to each entry before returning it. Every
 * result is wrapped in a DocAndView built by ViewUtil as a JSON, success or error view, and the
 * class keeps no state beyond its two DAO references.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.dm.service.RdbSqlConfigCache;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * SQL 配置器 RESTful服务控制类
 *
 */
@BeanConfig(appId = "core", beanId = "RdbSqlConfigRest", beanName = "数据模型SQL管理服务类", beanType = "Controller",autowired = true,singleton = true,hotMode = true)
@RestConfig(url = "/rest/core/modelconfigs/sql")
public class RdbSqlConfigRest {
    /**
     * Not assigned in this class, so every endpoint that uses it depends on it being set before
     * the call.
     */
    IRdbSqlConfigDao sqlDao;
    /**
     * Used only to count how many service URL configs reference a given SQL configId; it must also
     * be set from outside this class.
     */
    IActionUrlConfigDao serviceDao;

    @RestConfig(configName = "分页列出SQL及脚本配置",method = "GET", url = "/listByPage")
    public DocAndView listByPage()  throws Exception{
        IBasePageBean<P_RdbSqlConfigEntry> pageBean=this.sqlDao.listByPage();
        // Each entry on the page is modified in place, so the JSON view returns the enriched
        // values rather than the raw stored ones.
        for(P_RdbSqlConfigEntry sqlObj : pageBean.getPageBeans()){
            String configId=sqlObj.getConfigId();
            sqlObj.setAvgPerformance(RdbSqlConfigCache.getSqlConfigAvgPerformanceTime(configId));
            sqlObj.setRunNumber(RdbSqlConfigCache.getSqlConfigTotalRunNumber(configId));
            sqlObj.setServiceCount(String.valueOf(this.serviceDao.getCountBySqlConfigId(sqlObj.getConfigId())));
            //修改sql配置的权限信息
            String permissionIds = sqlObj.getPermissionIds();
            // Blank permissionIds are left as they are; otherwise the id list is replaced by the
            // permission names PermissionLogic returns, so the response carries names in the
            // permissionIds field.
            if(StringUtils.isNotBlank(permissionIds)){
                permissionIds = PermissionLogic.getPermissionsNameByPermissionId(permissionIds);
                sqlObj.setPermissionIds(permissionIds);
            }
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除SQL配置",method = "POST", url = "/delete")
    @Params(value = @Param(id = "ids", name = "根据id删除sql配置多个用逗号分隔", required = true))
    public DocAndView deleteById(String ids)  throws Exception{
        // The int the DAO returns is sent back as the text of the success view.
        int i=this.sqlDao.deleteByIds(ids);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    @RestConfig(configName = "根据id查询SQL配置",method = "GET", url = "/{id}")
    @Params(value = @Param(id = "id", name = "唯一id", required = true))
    public DocAndView getById(String id)  throws Exception{
        P_RdbSqlConfigEntry obj=this.sqlDao.getById(id);
        DocAndView dv=null;
        // A missing id yields an error view instead of an empty JSON body.
        if(obj==null){
            dv=ViewUtil.getErrorView("Can't found the sql config by "+id);
        }else{
            dv=ViewUtil.getJsonView(obj);
        }
        return dv;
    }

    @RestConfig(configName = "根据modelId列出SQL配置",method = "GET", url = "/byModelId")
    @Params(value = @Param(id = "modelId", name = "数据模型的唯一modelId", required = true))
    public DocAndView listByModelId(String modelId)  throws Exception{
        List<P_RdbSqlConfigEntry> objs=this.sqlDao.listByModelId(modelId);
        // Applies the same statistics and service-count enrichment as listByPage, but without
        // translating permission ids to names.
        for(P_RdbSqlConfigEntry sqlObj : objs){
            String configId=sqlObj.getConfigId();
            sqlObj.setAvgPerformance(RdbSqlConfigCache.getSqlConfigAvgPerformanceTime(configId));
            sqlObj.setRunNumber(RdbSqlConfigCache.getSqlConfigTotalRunNumber(configId));
            sqlObj.setServiceCount(String.valueOf(this.serviceDao.getCountBySqlConfigId(sqlObj.getConfigId())));
        }
        // Wraps the full list as one page, with total equal to the list size and totalPages 1, so
        // clients get the same shape as listByPage.
        PageBean<P_RdbSqlConfigEntry> pageBean=new PageBean<P_RdbSqlConfigEntry>();
        pageBean.setPageBeans(objs);
        pageBean.setTotal(objs.size());
        pageBean.setTotalPages(1);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "根据beanId列出SQL配置",method = "GET", url = "/byBeanId")
    @Params(value = @Param(id = "beanId", name = "数据模型的唯一beanId", required = true))
    public DocAndView listByBeanId(String beanId)  throws Exception{
        List<P_RdbSqlConfigEntry> objs=this.sqlDao.listByBeanId(beanId);
        return ViewUtil.getJsonView(objs);
    }

    @RestConfig(configName = "根据appId列出SQL配置",method = "GET", url = "/byAppId")
    @Params(value = @Param(id = "appId", name = "应用唯一Id", required = true))
    public DocAndView listByAppId(String appId)  throws Exception{
        List<P_RdbSqlConfigEntry> objs=this.sqlDao.listByAppId(appId);
        return ViewUtil.getJsonView(objs);
    }

    /**
     * Shares the configName of listByAppId but returns text/value pairs for a selection list
     * instead of whole entries.
     */
    @RestConfig(configName = "根据appId列出SQL配置",method = "GET", url = "/select")
    @Params(value = @Param(id = "appId", name = "应用唯一Id", required = true))
    public DocAndView listForSelect(String appId)  throws Exception{
        List<P_RdbSqlConfigEntry> objs=this.sqlDao.listByAppId(appId);
        List<String> configIdSet=new ArrayList<String>();
        List<Document> docs=new ArrayList<Document>();
        for(P_RdbSqlConfigEntry configObj : objs){
            // Keeps only the first entry for each configId, so duplicates returned by the DAO
            // appear once; the list check makes this a linear search per entry.
            if(!configIdSet.contains(configObj.getConfigId())){
                configIdSet.add(configObj.getConfigId());
                Document doc=new Document();
                // For configId "A" and configName "B" the text becomes "A (B)" while the value
                // stays "A".
                doc.put("text",configObj.getConfigId()+" ("+configObj.getConfigName()+")");
                doc.put("value",configObj.getConfigId());
                docs.add(doc);
            }
        }
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "保存或更新SQL配置",method = "POST", url = "/save")
    public DocAndView save()  throws Exception{
        // The whole entry is bound from the request parameters and handed to save, which handles
        // both new and existing entries.
        P_RdbSqlConfigEntry obj=RequestUtil.getBean(P_RdbSqlConfigEntry.class);
        this.sqlDao.save(obj);
        return ViewUtil.getSuccessView("脚本保存成功!");
    }

    @RestConfig(configName = "生成SQL示例代码",method = "GET", url = "/generating/code")
    @Params(value = {@Param(id = "dbConnId", name = "数据库链接id", required = true),
            @Param(id = "tableName", name = "数据库名称", required = true,tip = "必须要绑定数据库表才能生成SQL语句"),
            @Param(id = "codeType", name = "代码类型", required = true)
    })
    public DocAndView generatingSqlCode(String dbConnId,String tableName,String codeType) throws Exception{
        Document returnDoc=new Document();
        //生成select部分
        Connection conn= RdbUtil.getConnection(dbConnId);
        List<String> tableColumns;
        try {
            tableColumns=RdbMetaDataUtil.getAllColumnsNameByTable(conn,tableName);
        } finally {
            conn.close();
        }
        // For columns [id, name] and table t this builds "select \nid,\nname\nfrom t"; with no
        // columns it becomes "select \n\nfrom t".
        StringBuilder selectSql=new StringBuilder();
        for(String colId : tableColumns){
            if(selectSql.length()>0){
                selectSql.append(",\n");
            }
            selectSql.append(colId);
        }
        selectSql.insert(0,"select \n");
        selectSql.append("\nfrom "+tableName);
        returnDoc.put("select",selectSql);
        //生成update部分
        String fields="";
        for(String colId : tableColumns){
            if(StringUtils.isNotBlank(fields)){
                fields+=",";
            }
            fields +=colId+"=#{"+colId+"}\n";
        }
        String updatesql="update "+tableName+" set \n"+fields;
        returnDoc.put("update",updatesql);
        //生成insert部分
        fields="";
        // For columns [id, name] fields becomes "id,name" and valueFields "#{id}\n,#{name}\n",
        // giving "insert into t \n(id,name) \nvalues (#{id}\n,#{name}\n)".
        String valueFields="";
        for(String colId : tableColumns){
            if(StringUtils.isNotBlank(fields)){
                fields+=",";
            }
            fields +=colId;
            if(StringUtils.isNotBlank(valueFields)){
                valueFields+=",";
            }
            valueFields+="#{"+colId+"}\n";
        }
        String insertsql="insert into "+tableName+" \n("+fields+") \nvalues ("+valueFields+")";
        returnDoc.put("insert",insertsql);
        // The delete statement always filters on a column named id, whatever columns the table
        // has.
        returnDoc.put("delete","delete from "+tableName +" where id=#{id}");
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "保存或更新SQL条件配置",method = "POST", url = "/condition/save")
    @Params(value = {@Param(id = "conditionList", name = "条件配置的JSON"),
                    @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView saveConditionList(String conditionList,String id)  throws Exception{
        // The stored entry is loaded first so that only its condition list changes and its other
        // fields keep their stored values.
        P_RdbSqlConfigEntry obj=this.sqlDao.getById(id);
        if(obj==null){
            return ViewUtil.getErrorView("Can't found the sql config by "+id);
        }
        // The parsed JSON array replaces the whole existing condition list rather than merging
        // into it.
        obj.setConditionList(JsonUtil.jsonArray2docs(conditionList));
        this.sqlDao.save(obj);
        return ViewUtil.getSuccessView("条件保存成功!");
    }

    @RestConfig(configName = "验证ConfigId是否已存在",method = "GET", url = "/validate/configid")
    @Params(value = {@Param(id = "configId", name = "唯一configId", required = true),
            @Param(id = "id", name = "唯一id", required = false)
    })
    public DocAndView validate(String configId,String id) throws Exception{
        // The optional id is passed to the DAO together with configId; the boolean result is
        // returned as the state field of the JSON view.
        boolean isExist=this.sqlDao.isExistConfigId(configId,id);
        DocAndView docAndView=ViewUtil.getJsonView();
        docAndView.getDoc().put("state", isExist);
        return docAndView;
    }

    @RestConfig(configName = "拷贝SQL配置",method = "POST", url = "/copy")
    @Params(value = @Param(id = "ids", name = "根据id删除sql配置多个用逗号分隔", required = true))
    public DocAndView copyById(String ids)  throws Exception{
        List<P_RdbSqlConfigEntry> configList=this.sqlDao.listByIds(ids);
        int i=0;
        for(P_RdbSqlConfigEntry cfgObj : configList){
            // Clearing the id and, two lines below, assigning a fresh serial number for the
            // entry's appId with the "SQL" prefix means the saved copy carries neither the
            // source's id nor its configId.
            cfgObj.setId("");
            cfgObj.setConfigName(cfgObj.getConfigName()+"(复制)");
            cfgObj.setConfigId(SerialNumberUtil.getNewSerialNumber(cfgObj.getAppId(),"SQL"));
            this.sqlDao.save(cfgObj);
            // The count covers only entries that were saved; if save throws, the exception ends
            // the request before the count is returned.
            i++;
        }
        DocAndView docAndView=ViewUtil.getJsonView();
        docAndView.getDoc().put("number", i);
        return docAndView;
    }

    @RestConfig(configName = "导出SQL配置",method = "POST", url = "/export")
    @Params(value = @Param(id = "ids", name = "根据id导出sql配置多个用逗号分隔", required = true))
    public DocAndView exportById(String ids)  throws Exception{
        String fileName="";
        List<P_RdbSqlConfigEntry> configList=this.sqlDao.listByIds(ids);
        List<Document> outdocs=new ArrayList<Document>();
        for(P_RdbSqlConfigEntry cfgObj : configList){
            Document outdoc=new Document();
            // The export file name comes from the first entry with a non-blank configName; if
            // every name is blank or no entry matches, it stays the empty string.
            if(StringUtils.isBlank(fileName)){
                fileName=cfgObj.getConfigName();
            }
            // Each entry is wrapped in its own document, keyed by the table name declared in the
            // entry class's Table annotation, with the entry converted to a document as the value.
            outdoc.put(P_RdbSqlConfigEntry.class.getAnnotation(Table.class).name(),DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // The path returned by the export service is sent back as the text of the success view.
        String filePath=ExportDataService.exportDesingerData(fileName,outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

}
