/*
 * A REST controller that runs generic query, delete and save operations on a data model named in
 * the current service configuration. Each endpoint reads the model id from AppContext's service
 * config and returns a 400 error view if it is blank. It then gets an IModelDocDao for that model
 * from ModelDaoFactory and wraps the result in a DocAndView built by ViewUtil. Filters come from
 * the service configuration, with placeholders filled from the request context document. The class
 * keeps no fields, so all per-request input arrives through AppContext and RequestUtil.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.service.ApplicationConfigCacheUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "RdbDataModelRest", beanName = "关系数据库数据模型服务类", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
public class RdbDataModelRest {

    @RestHelp(value="直接显示业务视图或页面模板")
    public DocAndView showView() throws Exception{

        return ViewUtil.getJsonView();
    }

    @RestHelp(value="根据条件查询数据模型中的记录(必须选择一个数据模型)")
    public DocAndView selectList() throws Exception{
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)){
            return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);
        }

        // Placeholders in the configured filter are replaced with values from the request context
        // document, so one configured API can filter by request parameters.
        String filters = AppContext.getServiceConfig().getFilters();
        if (StringUtils.isNotBlank(filters)){
            filters = SystemVarintUtil.replaceSqlParams(filters, RequestUtil.getContextDocument());
        }

        // A blank filter string is passed through unchanged, and the DAO decides what it selects.
        List<Document> docs = ModelDaoFactory.getModelDocDao(modelId).listByFilters(modelId, filters);

        Document returnDoc = new Document();
        returnDoc.put("state", true);
        returnDoc.put(ViewUtil.getResultCodeId(), 0);
        // total is the size of the returned list, not a separate count, so it equals the number of
        // documents under the data key.
        returnDoc.put("total", docs.size());
        returnDoc.put(AppContext.getResponseDataKey(), docs);

        return ViewUtil.getJsonView(returnDoc);
    }

    @RestHelp(value="根据条件删除数据模型中的记录(必须选择一个数据模型)")
    public DocAndView deleteByCondition() throws Exception{
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)){
            return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);
        }

        String filters = AppContext.getServiceConfig().getFilters();
        if (StringUtils.isNotBlank(filters)){
            filters = SystemVarintUtil.replaceSqlParams(filters, RequestUtil.getContextDocument());
        }

        // This check runs after substitution, so a configured condition that resolves to blank is
        // also rejected and the delete never runs without a condition.
        if (StringUtils.isBlank(filters)){
            return ViewUtil.getErrorView("删除条件不能为空,请重新设置API的条件!", 400);
        }

        int i = ModelDaoFactory.getModelDocDao(modelId).deleteByFilters(modelId, filters);

        Document returnDoc = new Document();
        returnDoc.put("state", true);
        returnDoc.put(ViewUtil.getResultCodeId(), 0);
        // Here total is the number of deleted records reported by the DAO, and no data key is
        // added.
        returnDoc.put("total", i);

        return ViewUtil.getJsonView(returnDoc);
    }

    @RestHelp(value="根据数据模型的主键查询记录(必须选择一个数据模型并在自定义属性中指定删除条件)")
    public DocAndView selectOneByKeyValue() throws Exception{
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)){
            return ViewUtil.getErrorView("请在API中指定数据模型!", 400);
        }

        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null){
            return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", 400);
        }

        String keyId = modelConfigEntry.getKeyId();
        if (StringUtils.isBlank(keyId)){
            return ViewUtil.getErrorView("数据模型(" + modelId + ")的主键不能为空!",400);
        }

        // The key value string is assembled from the request context document using the model's
        // keyId and is passed to the DAO as a single string.
        String keyValues = DocumentUtil.getStringByKeys(RequestUtil.getContextDocument(), keyId);

        Document doc = ModelDaoFactory.getModelDocDao(modelId).getByKeyIdValues(modelId, keyValues);

        Document returnDoc = new Document();
        returnDoc.put("state", true);
        returnDoc.put(ViewUtil.getResultCodeId(), 0);
        returnDoc.put(AppContext.getResponseDataKey(), doc);

        return ViewUtil.getJsonView(returnDoc);
    }


    @RestHelp(value="根据多个主键值删除数据模型中对应的多条记录(必须选择一个数据模型,并在输入参数中配置主键的输入参数)")
    public DocAndView deleteBykeyValues() throws Exception{
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)){
            return ViewUtil.getErrorView("请在服务配置中指定数据模型!");
        }

        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null){
            return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", 400);
        }

        String keyId = modelConfigEntry.getKeyId();
        if (StringUtils.isBlank(keyId)){
            return ViewUtil.getErrorView("数据模型(" + modelId + ")的主键不能为空!",400);
        }
        // Only the first key field is used; for example, keyId "code,type" becomes "code". If the
        // split yields nothing, as with keyId ",", keyId is left as it was.
        String[] keyIdArray = StringUtils.split(keyId, ",");
        if (keyIdArray.length > 0){
            keyId = keyIdArray[0];
        }

        // The request parameter named after the key field holds the ids to delete, for example
        // "1,2,3" for three records.
        String keyValues = RequestUtil.getString(keyId);
        if (StringUtils.isBlank(keyValues)){
            return ViewUtil.getErrorView("{" + keyId + "}主键值不能为空,多个请用逗号分隔!");
        }

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        int i = modelDocDao.deleteByIds(modelId, keyValues);

        // The success message carries the deleted count as a string.
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    @RestHelp(value="保存或更新数据模型中的数据(同时支持Json,JsonArray及键值对提交,必须选择一个数据模型)")
    public DocAndView saveRequestBody() throws Exception{
        String modelId = AppContext.getServiceConfig().getModelId();
        // The body is trimmed so that surrounding whitespace does not defeat the bracket checks
        // below.
        String jsonData = AppContext.getRequestBody().trim();

        if (StringUtils.isBlank(modelId)){
            return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);
        }

        // With no body, the request context document is serialized, so key-value form submissions
        // follow the single-object path.
        if (StringUtils.isBlank(jsonData)){
            jsonData = AppContext.getContextDocument().toJson();
        }

        // The application config supplies the data key, which names the field that may carry a
        // batch of records inside an object body.
        P_ApplicationConfigEntry applicationConfigEntry = ApplicationConfigCacheUtil.getApplicationConfig(
                AppContext.getServiceConfig().getAppId());

        int i = 0;
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);

        if (jsonData.startsWith("{") && jsonData.endsWith("}")) {
            Document doc = JsonUtil.json2doc(jsonData);
            // The object is saved as a single record when the data-key field is missing or is not
            // a List. For example, with data key "rows", the body {"rows":[{...},{...}]} takes the
            // batch branch instead.
            if (doc.get(applicationConfigEntry.getDataKey()) == null || !(doc.get(applicationConfigEntry.getDataKey()) instanceof List)){
                //保存单个对象
                modelDocDao.save(modelId, doc);
                i = 1;
            }else {
                //数据键下是列表时批量保存
                List<Document> docs = doc.getList(applicationConfigEntry.getDataKey(), Document.class);
                // The count comes from the DAO's batch save rather than from the list size.
                i = modelDocDao.save(modelId, docs); //批量保存
            }
        }else if (jsonData.startsWith("[") && jsonData.endsWith("]")){
            // A top-level JSON array is saved as a batch. A body that is neither an object nor an
            // array skips both branches and returns success with "0".
            List<Document> docs = JsonUtil.jsonArray2docs(jsonData);
            i = modelDocDao.save(modelId, docs);
        }

        return ViewUtil.getSuccessView(String.valueOf(i));
    }


    @RestHelp(value="根据POST键值对参数并以数据模型的主键查找记录保存或更新数据(必须选择一个数据模型)")
    public DocAndView saveFormData() throws Exception{
        String modelId = AppContext.getServiceConfig().getModelId();

        if (StringUtils.isBlank(modelId)){
            return ViewUtil.getErrorView("请在服务中指定数据模型!");
        }

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);

        // The whole request context document is handed to the DAO, and the response always reports
        // "1".
        modelDocDao.save(modelId, RequestUtil.getContextDocument());

        return ViewUtil.getSuccessView("1");
    }


    @RestHelp(value="分页列出数据模型中的数据(必须选择一个数据模型)")
    public DocAndView selectListByPage() throws Exception{
        // Paging, sorting and filter parameters are read from the current request.
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();

        String urlPageNo = urlParams.getPageNo(); //当前页号
        String urlPageSize = urlParams.getPageSize(); //页大小

        String orderById = urlParams.getSort();
        String sortDirection = urlParams.getOrder();

        String urlFilters = urlParams.getFilters(); //额外的查询条件
        String urlSearchFilters = urlParams.getSearchFilters(); //快速动态搜索条件
        // No default filter is applied by this endpoint, so only the URL filters and search
        // filters restrict the page.
        String defaultFilters = "";

        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)){
            return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);
        }

        //设置默认的页号和页大小
        int pageNo = 1;
        // These defaults apply only when the parameter is blank. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of this method.
        int pageSize = 20;

        if (StringUtils.isNotBlank(urlPageNo)){
            pageNo = Integer.parseInt(urlPageNo);
        }

        if (StringUtils.isNotBlank(urlPageSize)){
            pageSize = Integer.parseInt(urlPageSize);
        }

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        IBasePageBean<Document> pageBean = modelDocDao.listByPage(modelId, defaultFilters, urlFilters, urlSearchFilters,
                orderById, sortDirection, pageNo, pageSize);

        // The page bean is serialized directly, without the state and result-code wrapper used by
        // selectList.
        return ViewUtil.getJsonView(pageBean);
    }

}
