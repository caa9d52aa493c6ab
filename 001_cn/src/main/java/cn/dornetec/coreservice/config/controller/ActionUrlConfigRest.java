/*
 * Manages stored API configurations: it scans service beans, lists, fetches, deletes, copies and
 * exports configurations, and saves them either from form parameters or from a raw JSON body. Most
 * handlers read their inputs from RequestUtil or AppContext rather than from method arguments, and
 * all persistence goes through the IActionUrlConfigDao. The two paged list handlers enrich each
 * row with the bean class path, the category name and the permission names before returning it.
 * save and registerAPI share one flow: load by id, merge the incoming fields over the stored
 * record, validate mapUrl, reject duplicate mapUrl and version pairs, then persist.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.framework.analysis.service.UrlPerformanceAndAccessLog;
import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.params.ServiceParamsConfigUtil;
import cn.dornetec.framework.core.scan.ScanRestConfig;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.config.SpringbootWebMvcConfig;

import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * URL的具体配置信息
 */
@BeanConfig(appId = "core", beanId = "ActionUrlConfigRest", beanName = "服务配置管理类", beanType = "Controller", autowired = true)
public class ActionUrlConfigRest {
    /**
     * Store for API configurations, used by nearly every handler. It is never assigned in this
     * class, so it must be populated before any handler runs; registerAPI does not use it and
     * looks up its own instance instead.
     */
    private IActionUrlConfigDao dao;
    /**
     * Used only by the two paged list handlers, to turn each row's beanId into a class path.
     */
    private IBeanConfigDao beanConfigDao;
    /**
     * Resolves a category name from an appId and categoryId pair for the paged list rows.
     */
    private IAppServiceCategoryDao categoryDao;

    @RestConfig(configName = "自动扫描所有SerivceBean并注册服务", method = "GET", url = "/rest/core/services/scan")
    @Params(@Param(id = "appId", name = "要扫描的应用id空表示全部", required = true))
    public DocAndView autoScanAllServiceBeanAndReg() throws Exception {
        // The text that scanService returns is passed through unchanged as the success message.
        String appId = RequestUtil.getString("appId");
        String tip = ScanRestConfig.scanService(appId);
        return ViewUtil.getSuccessView(tip);
    }

    @RestConfig(configName = "按应用列出API列表(选择时使用)", method = "GET", url = "/rest/core/services/select/{appId}")
    @Params(@Param(id = "appId", name = "应用appId", required = true))
    public DocAndView listRestByAppIdForSelect() throws Exception {
        String appId = RequestUtil.getString("appId");
        // Each entry becomes one option. For example, mapUrl "/a/b" with configName "List" yields
        // {"text":"/a/b | List","value":"/a/b"}.
        List<P_ActionUrlConfigEntry> configList = dao.listAllRestsByAppId(appId);

        StringBuilder jsonStr = new StringBuilder();
        for (P_ActionUrlConfigEntry obj : configList) {
            // The separating comma is added only when the builder already holds an entry, because
            // "[" is inserted only after the loop.
            if (jsonStr.length() > 0)
                jsonStr.append(",");
            jsonStr.append("{\"text\":\"" + escapeJson(obj.getMapUrl()) + " | " + escapeJson(obj.getConfigName()) + "\",\"value\":\"" + escapeJson(obj.getMapUrl()) + "\"}");
        }
        // An empty result list produces "[]".
        jsonStr.insert(0, "[").append("]");
        return ViewUtil.getJsonView(jsonStr.toString());
    }

    private static String escapeJson(String s) {
        // String.valueOf turns a null field into the text "null". Backslashes are escaped before
        // quotes so that the backslash added in front of a quote is not doubled: a"b\ becomes
        // a\"b\\.
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @RestConfig(configName = "分页列出自已创建的API列表", method = "GET", url = "/rest/core/services/self")
    @Params({@Param(id = "PageNo", name = "当前页兼容page"
            ), @Param(id = "pageSize", name = "每页显示数兼容rows"
    ), @Param(id = "sort", name = "动态排序字段"
    ), @Param(id = "order", name = "排序方向ASC|DESC"
    ), @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"
    ), @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"
    )})
    public DocAndView listApiByPage() throws Exception {
        // Callers who are not super admins see only the records whose creator equals their own
        // user id. Super admins pass null here, so no creator restriction is added.
        Bson filters = null;
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            filters = Filters.eq("creator", AppContext.getUserId());
        }
        IBasePageBean<Document> pageBean = dao.listDocsByPage(filters);
        // The large documentation and sample fields are removed from every row of the page before
        // it is serialized.
        for (Document doc : pageBean.getPageDocs()) {
            doc.remove("paramsDocs");
            doc.remove("responseDocs");
            doc.remove("responseSample");
            doc.remove("requestBodySampleStr");
            String beanId = doc.getString("beanId");
            P_BeanConfigEntry beanObj = beanConfigDao.getByBeanId(beanId);
            // If no bean matches the beanId, classPath is set to an empty string instead of being
            // left missing.
            if (beanObj == null) {
                doc.put("classPath", "");
            } else {
                doc.put("classPath", beanObj.getClassPath());
            }
            String categoryName = categoryDao.getCategoryNameById(doc.getString("appId"), doc.getString("categoryId"));
            doc.put("categoryName", categoryName);
            // Permission names are looked up by the record's document id and joined with commas,
            // so ["read","admin"] becomes "read,admin".
            List<String> servicePermission = PermissionLogic.getPermissionsNameByResId(DocumentUtil.getDocumentId(doc));
            doc.put("permission", StringUtils.join(servicePermission, ","));


        }
        return ViewUtil.getJsonView(pageBean);
    }


    @RestConfig(configName = "分页列出所有服务列表(不分权限)", method = "GET", url = "/rest/core/services")
    @Params({@Param(id = "PageNo", name = "当前页兼容page"
            ), @Param(id = "pageSize", name = "每页显示数兼容rows"
    ), @Param(id = "sort", name = "动态排序字段"
    ), @Param(id = "order", name = "排序方向ASC|DESC"
    ), @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"
    ), @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"
    )})
    public DocAndView listConfigUrlByPage() throws Exception {
        // Same enrichment as listApiByPage, but with no creator filter, whatever the caller's
        // role.
        IBasePageBean<Document> pageBean = dao.listDocsByPage(null);
        for (Document doc : pageBean.getPageDocs()) {
            doc.remove("paramsDocs");
            doc.remove("responseDocs");
            doc.remove("responseSample");
            doc.remove("requestBodySampleStr");
            String beanId = doc.getString("beanId");
            P_BeanConfigEntry beanObj = beanConfigDao.getByBeanId(beanId);
            if (beanObj == null) {
                doc.put("classPath", "");
            } else {
                doc.put("classPath", beanObj.getClassPath());
            }
            String categoryName = categoryDao.getCategoryNameById(doc.getString("appId"), doc.getString("categoryId"));
            doc.put("categoryName", categoryName);
            List<String> servicePermission = PermissionLogic.getPermissionsNameByResId(DocumentUtil.getDocumentId(doc));
            doc.put("permission", StringUtils.join(servicePermission, ","));
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "按标签名称列出所有服务", method = "GET", url = "/rest/core/services/tagname")
    @Params(@Param(id = "tagName", name = "标签名称", required = true))
    public DocAndView listServicesByTagName(String tagName) throws Exception {
        // Unlike most handlers here, tagName arrives as a method argument.
        List<P_ActionUrlConfigEntry> allServices = dao.listRestsByTagName(tagName);
        return ViewUtil.getJsonView(allServices);
    }


    @RestConfig(configName = "删除一条服务", method = "POST", url = "/rest/core/services/delete")
    @Params(@Param(id = "ids", name = "服务的id多个用逗号", required = true))
    public DocAndView deleteServicesById() throws Exception {
        // The comma separated ids string is passed whole to the dao. The count it returns is sent
        // back under "number".
        String ids = AppContext.getContextDocument().getString("ids");
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }


    @RestConfig(configName = "获取配置信息", method = "GET", url = "/rest/core/services/{id}")
    @Params(@Param(id = "id", name = "服务配置的唯一id", required = true))
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        P_ActionUrlConfigEntry actionConfig = dao.getRestById(id);
        DocAndView dv;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            // A single trailing comma is trimmed from the category ids, so "c1,c2," becomes
            // "c1,c2". The change exists only in the response and is not saved.
            if (actionConfig.getCategoryId().endsWith(",")) {
                actionConfig.setCategoryId(actionConfig.getCategoryId().substring(0, actionConfig.getCategoryId().length() - 1));
            }
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }


    @RestConfig(configName = "显示API的文档详细信息", method = "GET", url = "/rest/core/services/showdetails")
    @Params({@Param(id = "id", name = "API的唯一Id", required = true), @Param(id = "format", name = "返回内容的格式json表示返回json数据,否则返回html代码", required = false)})
    public DocAndView showApiDoc(String id, String format) throws Exception {
        P_ActionUrlConfigEntry apiConfig = dao.getRestById(id);
        // When this conversion yields null, which is checked below, a placeholder document with a
        // notice in mapUrl is returned instead of an error.
        Document apidoc = DocumentUtil.bean2Doc(apiConfig);
        if (apidoc != null) {
            IAttachmentRecordDao filedao = AttachmentUtil.getDao();
            // Attachments are listed by the API's document id, and fileBasePath supplies the root
            // for their locations.
            List<P_AttachmentRecordEntry> fileObjs = filedao.listAll(DocumentUtil.getDocumentId(apidoc));
            apidoc.put("fileBasePath", SpringbootWebMvcConfig.getRootPath());

            apidoc.put("files", fileObjs);
        } else {
            apidoc = new Document();
            apidoc.put("mapUrl", "此API已经被删除!");
        }
        // The statistics map is keyed by the API id. Map.get returns null for a missing key, so
        // absent figures are stored as null.
        ConcurrentHashMap<String, Long> infomap = UrlPerformanceAndAccessLog.getAverageResTimeByUrl(id);
        apidoc.put("averageResTime", infomap.get("averageResTime"));
        apidoc.put("totalAccessNum", infomap.get("totalAccessNum"));
        // The HTML fragments for the output and input parameters come from another bean, called by
        // bean id and method name through BeanEngine with the document as the argument. Both are
        // added before the format check, so the JSON response and the HTML response both include
        // them.
        String paramsHtmlCode = (String) BeanEngine.call("ApiPortalApiConfigRest", "getOutParamsHtmlCode", new Object[]{apidoc});
        apidoc.put("outputParamsHtmlCode", paramsHtmlCode);

        String inParamsHtmlCode = (String) BeanEngine.call("ApiPortalApiConfigRest", "getInParamsHtmlCode", new Object[]{apidoc});
        apidoc.put("inputParamsHtmlCode", inParamsHtmlCode);

        // "json" is matched case-insensitively. Any other value, including null, renders the
        // velocity view to HTML and wraps the result as {htmlCode: ...}.
        if ("json".equalsIgnoreCase(format)) {
            return ViewUtil.getJsonView(apidoc);
        }

        DocAndView dv = ViewUtil.getVelocityView("APIPORTAL_VIEW_APIDOC");
        dv.setDoc(apidoc);

        String htmlCode = ViewUtil.execute(dv);
        Document returnDoc = new Document();
        returnDoc.put("htmlCode", htmlCode);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "获取服务的输出配置信息", method = "GET", url = "/rest/core/services/getResponseSampleConfig/{id}")
    @Params(@Param(id = "id", name = "服务配置的唯一id", required = true))
    public DocAndView getResponseSampleConfig(@GetParam("id") String id) throws Exception {
        P_ActionUrlConfigEntry actionConfig = dao.getRestById(id);
        DocAndView dv;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            String responseSample = actionConfig.getResponseSample();
            String failResponseSample = actionConfig.getFailResponseSample();
            // A blank success sample is derived from the service's return type and a blank failure
            // sample gets a fixed default. Both fill only the response and are not saved.
            if (StringUtils.isBlank(responseSample)) {
                responseSample = ServiceParamsConfigUtil.getServiceReturnTypeParams(actionConfig);
                actionConfig.setResponseSample(responseSample);
            }
            if (StringUtils.isBlank(failResponseSample)) {
                failResponseSample = "{state:false,msg:'服务运行失败',errcode:500}";
                actionConfig.setFailResponseSample(failResponseSample);
            }
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestConfig(configName = "保存或更新API配置", method = "POST", url = "/rest/core/services/save")
    public DocAndView save() throws Exception {
        // A blank or unknown id means a new record built purely from the request. For an existing
        // record, the request fields are laid over the stored fields, so any field the request
        // omits keeps its stored value.
        String id = RequestUtil.getString("id");
        P_ActionUrlConfigEntry actionConfig = dao.getRestById(id);
        if (actionConfig == null) {
            actionConfig = RequestUtil.getBean(P_ActionUrlConfigEntry.class);
        } else {
            Document apiDoc = DocumentUtil.bean2Doc(actionConfig);
            apiDoc.putAll(RequestUtil.getContextDocument());

            // apiParams is dropped from the merge because it arrives as a JSON string and is
            // parsed separately below. regServiceDoc is also dropped before conversion back to a
            // bean.
            apiDoc.remove("apiParams");
            apiDoc.remove("regServiceDoc");

            actionConfig = DocumentUtil.doc2Bean(apiDoc, P_ActionUrlConfigEntry.class);
        }

        if (StringUtils.isBlank(actionConfig.getMapUrl())) {
            return ViewUtil.getErrorView("保存失败,URL不能为空!");
        }
        // A mapUrl with a trailing slash, such as "/api/x/", is rejected. registerAPI does not
        // apply this check.
        if (actionConfig.getMapUrl().endsWith("/")) {
            return ViewUtil.getErrorView("公开的API URL不能以/结尾!");
        }
        // The duplicate check compares the trimmed mapUrl and the version. For a new record any
        // match is a conflict; for an existing record its own id is excluded with ne, so saving it
        // unchanged does not conflict with itself.
        if (StringUtils.isBlank(id)) {
            Bson filters = Filters.and(Filters.eq("mapUrl", actionConfig.getMapUrl().trim()), Filters.eq("version", actionConfig.getVersion()));
            P_ActionUrlConfigEntry existActionConfig = dao.getConfigByFilters(filters);
            if (existActionConfig != null) {
                return ViewUtil.getErrorView("保存失败,发现相同URL和版本号的API,已存在API的id为(" + existActionConfig.getId() + "),url为:(" + existActionConfig.getMapUrl() + ")");
            }
        } else {
            Bson filters = Filters.and(Filters.eq("mapUrl", actionConfig.getMapUrl().trim()), Filters.eq("version", actionConfig.getVersion()), Filters.ne("id", id));
            P_ActionUrlConfigEntry existActionConfig = dao.getConfigByFilters(filters);
            if (existActionConfig != null) {
                return ViewUtil.getErrorView("保存失败,发现相同URL和版本号的API,已存在API的id为(" + existActionConfig.getId() + "),url为:(" + existActionConfig.getMapUrl() + ")");
            }
        }
        String apiParamsJson = RequestUtil.getString("apiParams");
        // apiParams replaces the parameter list only when it looks like a JSON array, for example
        // "[{...}]". Otherwise the merged record keeps its current parameters.
        if (StringUtils.isNotBlank(apiParamsJson) && apiParamsJson.startsWith("[") && apiParamsJson.endsWith("]")) {
            actionConfig.setParamsBeans(JsonUtil.jsonArray2Beans(apiParamsJson, P_ActionUrlParamsConfigEntry[].class));
        }

        //合并API参数以来的服务参数
        List<P_ActionUrlParamsConfigEntry> apiParamsBeans = actionConfig.getParamsDocs();
        // joinRestId is a JSON array of objects with a serviceId. Each referenced service's
        // parameters are appended to this API's parameters when no entry with the same fieldId
        // exists yet, so the first occurrence wins. For example, own fields [a,b] joined with
        // [b,c] give [a,b,c]. Service ids that cannot be found are skipped.
        String joinRestId = RequestUtil.getString("joinRestId");
        if (StringUtils.isNotBlank(joinRestId)) {
            List<Document> docs = JsonUtil.jsonArray2docs(joinRestId);
            for (Document joinDoc : docs) {
                String joinServiceId = joinDoc.getString("serviceId");
                P_ActionUrlConfigEntry joinApiConfigEntry = dao.getRestById(joinServiceId);
                if (joinApiConfigEntry != null) {
                    List<P_ActionUrlParamsConfigEntry> joinParamsBeans = joinApiConfigEntry.getParamsBeans();
                    if (joinParamsBeans.size() > 0) {
                        for (P_ActionUrlParamsConfigEntry actionUrlParamsConfigEntry1 : joinParamsBeans) {
                            boolean isExistFlag = false;
                            // Entries appended from an earlier joined service are in this list
                            // too, so later joined services cannot add the same fieldId again.
                            for (P_ActionUrlParamsConfigEntry actionUrlParamsConfigEntry2 : apiParamsBeans) {
                                if (actionUrlParamsConfigEntry1.getFieldId().equals(actionUrlParamsConfigEntry2.getFieldId())) {
                                    isExistFlag = true;
                                    break;
                                }
                            }
                            if (!isExistFlag)
                                apiParamsBeans.add(actionUrlParamsConfigEntry1);
                        }

                    }
                }
            }
            actionConfig.setParamsBeans(apiParamsBeans);
        }

        // The dao returns the saved document, and its id is returned to the caller, so a newly
        // created record reports the id it received.
        Document rdoc = dao.save(actionConfig, "手动修改API配置", "WEB界面中修改API配置参数");

        String apiId = DocumentUtil.getDocumentId(rdoc);
        Document returnDoc = new Document();
        returnDoc.put("id", apiId);
        returnDoc.put("msg", "保存成功");
        returnDoc.put("state", true);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestRequestBody(type = "JSON")
    @RestConfig(configName = "外部通过JSON注册一个API", method = "POST", url = "/register")
    public DocAndView registerAPI() throws Exception {
        // This local dao is fetched from BeanFactory and shadows the field for the rest of the
        // method.
        IActionUrlConfigDao dao = BeanFactory.getBean(IActionUrlConfigDao.class);
        String jsonBody = AppContext.getRequestBody();
        if (StringUtils.isBlank(jsonBody)) {
            return ViewUtil.getErrorView("Body请求参数不能为空!");
        }

        Document bodyDoc = JsonUtil.json2doc(jsonBody);
        // The id is taken from the JSON body itself. When it matches a stored record, the body's
        // fields override the stored ones, the same way save merges request fields.
        String id = DocumentUtil.getDocumentId(bodyDoc);
        P_ActionUrlConfigEntry actionConfig = dao.getRestById(id);

        if (actionConfig == null) {
            actionConfig = JsonUtil.json2Bean(jsonBody, P_ActionUrlConfigEntry.class);
        } else {
            Document apiDoc = DocumentUtil.bean2Doc(actionConfig);
            apiDoc.putAll(bodyDoc);
            actionConfig = DocumentUtil.doc2Bean(apiDoc, P_ActionUrlConfigEntry.class);
        }

        // Only blank URLs are rejected here. The duplicate check that follows works exactly as in
        // save.
        if (StringUtils.isBlank(actionConfig.getMapUrl())) {
            return ViewUtil.getErrorView("保存失败,URL不能为空!");
        }
        if (StringUtils.isBlank(id)) {
            Bson filters = Filters.and(Filters.eq("mapUrl", actionConfig.getMapUrl().trim()), Filters.eq("version", actionConfig.getVersion()));
            P_ActionUrlConfigEntry existActionConfig = dao.getConfigByFilters(filters);
            if (existActionConfig != null) {
                return ViewUtil.getErrorView("保存失败,发现相同URL和版本号的API,已存在API的id为(" + existActionConfig.getId() + "),url为:(" + existActionConfig.getMapUrl() + ")");
            }
        } else {
            Bson filters = Filters.and(Filters.eq("mapUrl", actionConfig.getMapUrl().trim()), Filters.eq("version", actionConfig.getVersion()), Filters.ne("id", id));
            P_ActionUrlConfigEntry existActionConfig = dao.getConfigByFilters(filters);
            if (existActionConfig != null) {
                return ViewUtil.getErrorView("保存失败,发现相同URL和版本号的API,已存在API的id为(" + existActionConfig.getId() + "),url为:(" + existActionConfig.getMapUrl() + ")");
            }
        }
        Document rdoc = dao.save(actionConfig, "外部注册修改", "外部注册API接口");
        String apiId = DocumentUtil.getDocumentId(rdoc);
        Document returnDoc = new Document();
        returnDoc.put("id", apiId);
        returnDoc.put("msg", "保存成功");
        returnDoc.put("state", true);
        return ViewUtil.getJsonView(returnDoc);
    }


    @RestConfig(configName = "更新服务配置中的输出示例值", method = "POST", url = "/rest/core/services/update/response")
    @Params({@Param(id = "id", name = "服务唯一id", required = true)
            , @Param(id = "responseSample", name = "成功输出示例"
    ), @Param(id = "failResponseSample", name = "失败输出示例"
    ), @Param(id = "requestBodySampleStr", name = "请求示例"
    )
    })
    public DocAndView updateResponse(String id, String responseSample, String failResponseSample, String requestBodySampleStr) throws Exception {
        P_ActionUrlConfigEntry actionConfig = dao.getRestById(id);
        if (actionConfig == null) {
            return ViewUtil.getErrorView("Can't found the data by " + id);
        }
        // At least one of the three samples must be non-blank. Each non-blank value replaces its
        // stored field, and blank ones leave the stored value untouched.
        if (StringUtils.isBlank(responseSample) && StringUtils.isBlank(failResponseSample) && StringUtils.isBlank(requestBodySampleStr)) {
            return ViewUtil.getErrorView("示例值为能为空!");
        }
        if (StringUtils.isNotBlank(responseSample)) {
            actionConfig.setResponseSample(responseSample);
        }
        if (StringUtils.isNotBlank(failResponseSample)) {
            actionConfig.setFailResponseSample(failResponseSample);
        }
        if (StringUtils.isNotBlank(requestBodySampleStr)) {
            actionConfig.setRequestBodySampleStr(requestBodySampleStr);
        }
        dao.save(actionConfig, "手动修改输出配置", "修改API的输出码配置");
        DocAndView docAndView = ViewUtil.getJsonView();
        // The state key is set to true and the message key is set to the number 1.
        docAndView.getDoc().put(ViewUtil.getResultStateId(), true);
        docAndView.getDoc().put(ViewUtil.getResultMsgId(), 1);
        return docAndView;
    }


    @RestConfig(configName = "复制一个API(创建一个版本)", method = "POST", url = "/rest/core/services/copy")
    @Params(@Param(id = "ids", name = "服务的唯一Id多个用逗号分隔", required = true))
    public DocAndView copyServicesById() throws Exception {
        String ids = AppContext.getContextDocument().getString("ids");
        List<P_ActionUrlConfigEntry> configList = dao.listRestsByIds(ids);
        int i = 0;
        for (P_ActionUrlConfigEntry cfgObj : configList) {
            String oldId = cfgObj.getId();
            // The id is blanked and the old id is kept as parentId, so each copy points back to
            // its source.
            cfgObj.setId("");

            cfgObj.setParentId(oldId);
            String version = cfgObj.getVersion();
            // The version is parsed as a float and increased by one, so "1.0" and "1" both become
            // "2.0". A version that is not numeric throws NumberFormatException, ending the loop
            // after the copies already saved.
            float versionNum = Float.parseFloat(version) + 1;
            cfgObj.setVersion(String.valueOf(versionNum));

            // Each copy gets a new configId from the serial number generator for its appId with
            // the "API" key.
            cfgObj.setConfigId(SerialNumberUtil.getNewSerialNumber(cfgObj.getAppId(), "API"));

            dao.save(cfgObj, "复制API", "在WEB界面中手动复制API");
            // The counter counts the saves reached, and that count is returned under "number".
            i++;
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", i);
        return docAndView;
    }

    @RestConfig(configName = "导出选中API", method = "GET", url = "/rest/core/services/export")
    @Params(@Param(id = "ids", name = "服务的唯一Id多个用逗号分隔", required = false))
    public DocAndView exportServicesById(String ids) throws Exception {
        List<P_ActionUrlConfigEntry> configList;
        // Blank ids means export everything for the request's appId, which is allowed only for
        // super admins. Otherwise the listed ids are exported for any caller.
        if (StringUtils.isBlank(ids)) {
            if (!AppContext.getUserContext().isSystemSuperAdmin()) {
                return ViewUtil.getErrorView("只有管理员权限的用户才能导出所有API!");
            }
            configList = dao.listAllRestsByAppId(RequestUtil.getString("appId"));
        } else {
            configList = dao.listRestsByIds(ids);
        }
        List<Document> outdocs = new ArrayList<>();
        for (P_ActionUrlConfigEntry cfgObj : configList) {
            Document outdoc = new Document();
            // Each record is wrapped in its own document under the table name of
            // P_ActionUrlConfigEntry.
            outdoc.put(BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // The file name combines the record count with the current day, hour, minute and second.
        // With 3 records it begins "API列表_3_".
        String fileName = "API列表_" + outdocs.size() + "_" + DateTimeUtil.getNow("ddHHmmss");
        // The content is the JSON text of the wrapped documents, encoded as UTF-8, even though the
        // file is named with a .bson extension.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes("utf-8"));
        return ViewUtil.getFileStreamView(fileName + ".bson", is);
    }
}
