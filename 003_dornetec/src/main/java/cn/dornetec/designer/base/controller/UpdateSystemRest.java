/*
 * Exposes one GET endpoint that runs in-place upgrades of the system MongoDB database, selected by
 * the type request parameter. Type 1 fills in a string id field on stored documents and makes sure
 * an apitest application record exists. Type 2 rewrites old-style gateway API entries in
 * P_ActionUrlConfig, unpacking their JSON regServiceUrl blob into flat backend, web service, Dubbo
 * and header fields. Type 3 rescans bean and REST configuration from the jar that holds the code.
 * Each step reads the database name from AppContext and writes through MongoUtil, and steps 1 and
 * 2 skip records already in the new shape, so repeated calls leave migrated data alone.
 */
package cn.dornetec.designer.base.controller;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestPermissions;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.scan.ScanBeanConfig;
import cn.dornetec.framework.core.scan.ScanRestConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.service.PersonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "UpdateSystemRest", beanName = "系统升级程序", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestPermissions("core.appdesigner")
public class UpdateSystemRest {


    /**
     * Served as GET, and the whole upgrade runs synchronously inside the request; no step catches
     * exceptions, so any failure propagates out of the handler.
     */
    @RestConfig(configName = "低版本向高版本升级", url = "/rest/base/system/update", method = "GET")
    @Params({
            // Declared optional to the framework, but the handler returns an error view for a
            // blank value, so in practice it must be sent.
            @Param(id = "type", name = "升级选项", required = false)
    })
    public DocAndView autoUpdateDorneTecSystem() throws Exception {
        String updateType = RequestUtil.getString("type");
        // The type must be non-blank; each value is matched exactly, and "*" runs every branch
        // below.
        if (StringUtils.isBlank(updateType)) {
            return ViewUtil.getErrorView("必须传入type参数1表示从3.0升级到新版本,2表示把网关中的API从3.6升级到4.0,3表示更新了jar包需要升级jar包中的信息,*号表示所有");
        }
        // This message is returned unchanged when only type 1 runs. With "*" the branches run in
        // the order 1, 2, 3, and the jar-scan text from branch 3 replaces the API count from
        // branch 2.
        String msg = "升级成功";
        if (updateType.equals("1") || updateType.equals("*")) {
            updateDocumentId();
            creatTestApplication();
        }
        if (updateType.equals("2") || updateType.equals("*")) {
            msg = updateRegisterAPI();
        }
        if(updateType.equals("3") || updateType.equals("*")){
            msg=updateBeanConfigFromJar();
        }
        return ViewUtil.getSuccessView(msg);
    }

    private void updateDocumentId() throws Exception {
        String dbName = AppContext.getSystemMongoDbName();
        //检查P_ApplicationConfig中的文档,如果都存在ID了则不需要更新
        boolean needIdUpdateFlag = false;
        List<Document> docs = MongoUtil.listAllDocs(dbName, "P_ApplicationConfig");
        for (Document doc : docs) {
            if (!doc.containsKey("id")) {
                needIdUpdateFlag = true;
                break;
            }
        }
        if (needIdUpdateFlag) {
            LogUtil.info("提示:准备进行数据库Id字段的自动升级,针对2019.05.19之前的版本.....");
            MongoCollection<Document> mc = null;
            List<Document> tableList = MongoUtil.listAllTables(dbName);
            for (Document tableDoc : tableList) {
                String tableName = tableDoc.getString("tableName");
                // Created once per collection and reused for every document in it; the $set entry
                // is overwritten before each update, so no values carry over between documents.
                UpdateOptions options = new UpdateOptions();
                BasicDBObject updateObj = new BasicDBObject();
                mc = MongoUtil.getCollection(MongoUtil.getMongoClient(), dbName, tableName);
                List<Document> allDocs = MongoUtil.listAllDocs(dbName, tableName);
                for (Document doc : allDocs) {
                    // Documents with a non-blank id are left alone, which keeps the backfill
                    // repeatable. The new id is the string form of the document's object id, and
                    // the whole document is written back through $set, matched on _id.
                    if (StringUtils.isBlank(DocumentUtil.getString(doc, "id"))) {
                        doc.put("id", DocumentUtil.getDocumentObjectId(doc).toString());
                        updateObj.put("$set", doc);
                        mc.updateOne(Filters.eq("_id", doc.getObjectId("_id")),updateObj,options);
                    }
                }
            }
            LogUtil.info("升级成功.............................");
        }
    }

    private void creatTestApplication() throws Exception {
        String dbName = AppContext.getSystemMongoDbName();
        MongoCollection<Document> mc = MongoUtil.getCollection(MongoUtil.getMongoClient(), dbName, "P_ApplicationConfig");
        // Looked up by appId, so the record is inserted at most once and an existing apitest
        // application is never modified.
        Document appDoc = MongoUtil.getDoc(mc, Filters.eq("appId", "apitest"));
        if (appDoc == null) {
            appDoc = new Document();
            appDoc.put("appId", "apitest");
            appDoc.put("appName", "API测试平台");
            appDoc.put("state", "DEV");
            appDoc.put("designer", "core.superadmin");
            appDoc.put("categoryId", "core");
            appDoc.put("owner", PersonUtil.ADMIN);
            MongoUtil.save(mc, appDoc);
        }
    }

    private String updateRegisterAPI() throws Exception {
        String dbName = AppContext.getSystemMongoDbName();
        // Counts only documents actually rewritten and saved; skipped entries are not counted.
        int u = 0;
        List<Document> allApiDocs = MongoUtil.listAllDocs(dbName, "P_ActionUrlConfig");
        MongoCollection<Document> mc = MongoUtil.getCollection(MongoUtil.getMongoClient(), dbName, "P_ActionUrlConfig");
        for (Document doc : allApiDocs) {
            String configType = doc.getString("configType");
            // Only REG, WEBSERVICE and DUBBO entries, compared case-insensitively, are migrated;
            // other types and entries without configType are left untouched.
            if (configType != null && (configType.equalsIgnoreCase("REG") || configType.equalsIgnoreCase("WEBSERVICE") || configType.equalsIgnoreCase("DUBBO"))) {
                String regServiceUrlJson = doc.getString("regServiceUrl");
                String backendUrl = doc.getString("backendUrl");
                String dubboApplicationName = doc.getString("dubboApplicationName");
                //是新风格的跳过
                if (StringUtils.isNotBlank(backendUrl) || StringUtils.isNotBlank(dubboApplicationName)) {
                    continue;
                }
                // After trimming, the legacy blob must look like a JSON object, e.g.
                // {"url":"/svc","method":"GET"}; anything else, including null, is skipped.
                if (regServiceUrlJson == null || !regServiceUrlJson.trim().startsWith("{") || !regServiceUrlJson.trim().endsWith("}")) {
                    continue;
                }
                // Catches entries where backendUrl exists but is blank, which the earlier
                // non-blank check lets through, so an entry that has the key is never migrated
                // again.
                if (doc.containsKey("backendUrl")) {
                    continue;
                }
                Document regApiDoc = JsonUtil.json2doc(regServiceUrlJson);
                doc.put("backendUrl", DocumentUtil.getString(regApiDoc, "url"));
                doc.put("backendMethod", DocumentUtil.getString(regApiDoc, "method"));
                // Only REG coerces requestBody to an integer; WEBSERVICE copies it as stored, and
                // DUBBO gets no backendParamType at all.
                if (configType.equalsIgnoreCase("REG")) {
                    doc.put("backendParamType", DocumentUtil.getInteger(regApiDoc, "requestBody"));
                } else if (configType.equalsIgnoreCase("WEBSERVICE")) {
                    doc.put("backendParamType", regApiDoc.get("requestBody"));
                }
                doc.put("backendConnectTimeout", DocumentUtil.getInteger(regApiDoc, "timeout"));
                doc.put("backendResponseBodyStreamFlag", DocumentUtil.getInteger(regApiDoc, "responseBodyStreamFlag"));
                //WS相关的信息也要迁移
                doc.put("webServiceRequestBody", DocumentUtil.getString(regApiDoc, "requestBody"));
                doc.put("webServiceXmlSubNode", DocumentUtil.getString(regApiDoc, "xmlSubNode"));
                doc.put("webServiceRequestXmlFlag", regApiDoc.get("requestXmlFlag"));
                doc.put("webServiceResponseXmlFlag", regApiDoc.get("responseXmlFlag"));
                //Dubbo相关的信息
                doc.put("dubboApplicationName", DocumentUtil.getString(regApiDoc, "applicationName"));
                doc.put("dubboZookeeper", regApiDoc.get("zookeeper"));
                doc.put("dubboInterface", regApiDoc.get("interface"));
                doc.put("dubboMethodName", regApiDoc.get("methodName"));
                doc.put("dubboParamsType", regApiDoc.get("paramsType"));
                //迁移头部参数
                Map<String, Document> headerIdMap = new HashMap<>();
                List<Document> hdocs = new ArrayList<Document>();
                // The newer filterTransferHeader key wins; filterHeaders is read only when it is
                // blank.
                String filterHeaders = DocumentUtil.getString(regApiDoc, "filterTransferHeader");
                if (StringUtils.isBlank(filterHeaders)) {
                    filterHeaders = DocumentUtil.getString(regApiDoc, "filterHeaders");
                }
                // "*" turns on full header pass-through and builds no COPY entries. Otherwise each
                // comma-separated name is lowercased and becomes a COPY entry, e.g. "A,B" yields
                // headers a and b.
                if (filterHeaders.equals("*")) {
                    //表示不过滤通配了
                    doc.put("backendHaderTransparent", 1);
                } else {
                    doc.put("backendHaderTransparent", 0);
                    if (StringUtils.isNotBlank(filterHeaders)) {
                        List<String> transferHeaderArray = CommonUtil.splitAsList(filterHeaders.toLowerCase(), ",");
                        for (String headerId : transferHeaderArray) {
                            Document hdoc = new Document();
                            hdoc.put("headerId", headerId);
                            hdoc.put("headerType", "COPY");
                            hdocs.add(hdoc);
                            headerIdMap.put(headerId, hdoc);
                        }
                    }

                }
                // May be stored either as an embedded document or as a JSON string, so both forms
                // are turned into a Document before iterating.
                Object addTransferHeader = regApiDoc.get("addTransferHeader");
                if (addTransferHeader != null) {
                    Document addHeadersDoc = null;
                    if (addTransferHeader instanceof Document) {
                        addHeadersDoc = (Document) regApiDoc.get("addTransferHeader");
                    } else {
                        addHeadersDoc = DocumentUtil.json2doc(regApiDoc.getString("addTransferHeader"));
                    }

                    for (String key : addHeadersDoc.keySet()) {
                        Document hdoc = new Document();
                        hdoc.put("headerId", key);
                        hdoc.put("headerType", "OVER");
                        String value = DocumentUtil.getString(addHeadersDoc, key);
                        hdoc.put("headerValue", value);
                        // These keys are not lowercased, so they match a COPY entry only when
                        // written in lowercase. On a match, the COPY entry already in the list is
                        // overwritten in place to OVER with the value; otherwise a new OVER entry
                        // is appended. Example: filter "a,b" plus {"b":"1"} gives [a COPY, b OVER
                        // 1].
                        if (headerIdMap.get(key) == null) {
                            hdocs.add(hdoc);
                        } else {
                            headerIdMap.get(key).putAll(hdoc);
                        }
                        headerIdMap.put(key, hdoc);
                    }
                }
                // The header list is stored as a JSON string rather than an embedded array, then
                // the whole document is saved back into the same collection.
                doc.put("backendHeaderParams", DocumentUtil.docs2Json(hdocs));
                MongoUtil.save(mc, doc);
                u++;
            }
        }
        LogUtil.info("共更新(" + u + ")个注册API的配置信息");
        return "共更新(" + u + ")个注册API的配置信息";
    }


    private String updateBeanConfigFromJar() throws Exception {
        // Finds where the code containing InitSystemDataUtil was loaded from, URL-decoded so that
        // encoded characters such as %20 become plain characters before the path reaches the
        // scanners.
        String classPath = URLDecoder.decode(InitSystemDataUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        // A plain substring check: any path containing ".jar" is passed to both the bean and the
        // REST config scanners, and their result texts are joined into one message.
        if (classPath.indexOf(".jar") != -1) {
            String msg="";
            msg=ScanBeanConfig.scanJavaBeanFromJarFile(classPath);
            msg=msg+",API升级结果:"+ScanRestConfig.scanRestConfigFromJarFile(classPath);
            return  msg;
        } else {
            // When running from unpacked class directories, the rescan is skipped and the path is
            // returned as text instead of raising an error.
            return  "Class不在jar包中不支持从Jar包中扫描升级能力,目前Class的路径为:"+classPath;
        }
    }



}
