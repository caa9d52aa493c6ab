/*
 * Serves generic read, page, save and delete requests for one data model, whose id comes from the
 * current service configuration rather than from the request. Every handler except showView first
 * reads that model id from AppContext and returns an error view when it is blank. It then gets a
 * document DAO for the model from ModelDaoFactory. Lookups and deletions take the key field name
 * from the model's entry config and read the key value from the request parameter of that name.
 * Results are wrapped as JSON views. Writes and deletes answer with a success view carrying a
 * record count as text.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Registered through BeanConfig with autowiring off. It holds no fields, so all per-request input
 * comes from AppContext and RequestUtil.
 */
@BeanConfig(appId = "base", beanId = "MongoDataModelRest", beanName = "MongoDB数据模型服务类", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class MongoDataModelRest {

    @RestHelp(value = "直接显示业务视图或页面模板")
    public DocAndView showView() throws Exception {
        // No data is attached, so the view is returned without any model records.
        return ViewUtil.getJsonView();
    }

    @RestHelp(value = "列出数据模型的所有记录")
    public DocAndView listAll() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);

        // Empty sort arguments leave the choice of ordering to the DAO.
        String orderById = "";
        String sortDirection = "";

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        List<Document> docs = modelDocDao.listAll(modelId, orderById, sortDirection);

        Document returnDoc = new Document();
        // total is the size of the list just fetched, so it always equals the number of rows
        // returned; 12 documents give total 12.
        returnDoc.put("total", docs.size());
        returnDoc.put("rows", docs);

        DocAndView dv = ViewUtil.getJsonView(returnDoc);
        return dv;
    }

    @RestHelp(value = "根据条件列出数据模型中的记录(必须选择一个数据模型)")
    public DocAndView selectList() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务中选择一个数据模型!", 400);

        // Filters come from the service configuration, not from the request, so a caller cannot
        // change them through URL parameters here.
        String filters = AppContext.getServiceConfig().getFilters();

        List<Document> docs = ModelDaoFactory.getModelDocDao(modelId).listByFilters(modelId, filters);

        //获得视图模板
        DocAndView dv = ViewUtil.getJsonView(docs);

        return dv;
    }

    @RestHelp(value = "分页列出数据模型的数据")
    public DocAndView selectListByPage() throws Exception {

        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();

        String urlPageNo = urlParams.getPageNo();        //PageNo
        String urlPageSize = urlParams.getPageSize();    //PageSize
        String urlSortField = urlParams.getSort();       //SortField
        String urlSortDirection = urlParams.getOrder();   //SortDirection

        String urlFilters = urlParams.getFilters();//个性化过滤
        String urlSearchFilters = urlParams.getSearchFilters();//个性化搜索

        //--后台指定过滤
        String defaultFilters = "";

        String modelId = AppContext.getServiceConfig().getModelId();
        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);

        String orderById = "";
        String sortDirection = "";

        // The defaults are page 1 with 20 rows, and each non-blank URL value replaces its default.
        // For example, pageNo "3" with a blank pageSize gives page 3 of 20. A non-numeric value
        // makes parseInt throw NumberFormatException.
        int pageNo = 1;
        int pageSize = 20;
        if (StringUtils.isNotBlank(urlPageNo)) pageNo = Integer.parseInt(urlPageNo);
        if (StringUtils.isNotBlank(urlPageSize)) pageSize = Integer.parseInt(urlPageSize);

        if (StringUtils.isNotBlank(urlSortDirection)) sortDirection = urlSortDirection;
        if (StringUtils.isNotBlank(urlSortField)) orderById = urlSortField;

        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        // Models of type "E" cannot be paged without a sort field, so the request is refused
        // unless the URL supplied one. Other model types may page with an empty sort.
        if (modelConfig.getModelType().equals("E") && StringUtils.isBlank(orderById))
            return ViewUtil.getErrorView("实体模型分页时必须在服务过滤条件中指定排序字段或者通过url的sortField和sortDirection传入排序字段!");

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        // The server-side filter string is empty here, so only the URL filters and search filters
        // narrow the page.
        IBasePageBean<Document> pageBean = modelDocDao.listByPage(modelId,defaultFilters, urlFilters, urlSearchFilters, orderById, sortDirection, pageNo, pageSize);

        //获得视图模板
        DocAndView dv = ViewUtil.getJsonView(pageBean);

        return dv;
    }

    @RestHelp(value = "根据MongoDB集合的id返回记录(必须传入id值)")
    public DocAndView getById() throws Exception {

        String modelId = AppContext.getServiceConfig().getModelId();
        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);

        // The key field name differs per model, so it is read from the entry config. A model with
        // no entry config is reported as missing with status 400.
        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null) return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", 400);
        String keyId = modelConfigEntry.getKeyId();
        // The request parameter is looked up by that field name; keyId "userId" reads the "userId"
        // parameter.
        String keyValue = RequestUtil.getString(keyId);
        //检查
        if (StringUtils.isBlank(keyValue)) return ViewUtil.getErrorView("{" + keyId + "}主键值不能为空!", 400);

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        Document doc = modelDocDao.getById(modelId, keyValue);

        //获得视图模板
        DocAndView dv = ViewUtil.getJsonView(doc);

        return dv;
    }


    @RestHelp(value = "保存或更新数据模型中的数据支持RequestBody(JSON数组支持)和键值对提交")
    public DocAndView saveRequestBody() throws Exception {

        String modelId = AppContext.getServiceConfig().getModelId();
        // Trimming lets the bracket checks below work when the body has surrounding whitespace or
        // a trailing newline.
        String jsonData = AppContext.getRequestBody().trim();

        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务中指定数据模型!", 400);

        // Without a body, the submitted key/value parameters are serialized by Document.toJson
        // into a JSON object and then take the same path as an object body.
        if (StringUtils.isBlank(jsonData)) {
            jsonData = AppContext.getContextDocument().toJson();
        }

        int i = 0;
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        // The first and last characters choose the mode. An object is saved as one document and
        // counted as 1. An array is saved as a list, and the DAO's return value becomes the count.
        // Any other text saves nothing, and the reply is "0".
        if (jsonData.startsWith("{") && jsonData.endsWith("}")) {

            Document doc = JsonUtil.json2doc(jsonData);

            modelDocDao.save(modelId, doc);

            i = 1;

        } else if (jsonData.startsWith("[") && jsonData.endsWith("]")) {

            List<Document> docs = JsonUtil.jsonArray2docs(jsonData);

            i = modelDocDao.save(modelId, docs);
        }

        DocAndView dv = ViewUtil.getSuccessView(String.valueOf(i));

        return dv;
    }


    @RestHelp(value = "根据POST键值对参数并以数据模型的主键查找记录保存或更新数据")
    public DocAndView saveFormData() throws Exception {

        String modelId = AppContext.getServiceConfig().getModelId();
        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务中指定数据模型!");

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        // The whole request parameter set is saved as one document. The reply is always "1"
        // because no count is read from the DAO.
        modelDocDao.save(modelId, RequestUtil.getContextDocument());

        DocAndView dv = ViewUtil.getSuccessView("1");

        return dv;

    }

    @RestHelp(value = "根据id删除数据模型对应的记录(必须传入id的值)")
    public DocAndView deleteById() throws Exception {

        String modelId = AppContext.getServiceConfig().getModelId();
        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务配置中指定数据模型!");

        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null) return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", 400);
        String keyId = modelConfigEntry.getKeyId();
        String keyValue = RequestUtil.getString(keyId);
        //检查
        if (StringUtils.isBlank(keyValue)) return ViewUtil.getErrorView("{" + keyId + "}主键值不能为空!");

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        // A single key value goes through the same deleteByIds call used for lists, and the DAO's
        // return value is sent back as the success text.
        int i = modelDocDao.deleteByIds(modelId, keyValue);

        DocAndView dv = ViewUtil.getSuccessView(String.valueOf(i));

        return dv;
    }


    @RestHelp(value = "根据多个id值删除数据模型中对应的多条记录(必须传入id多个用逗号分隔)")
    public DocAndView deleteByIds() throws Exception {

        String modelId = AppContext.getServiceConfig().getModelId();
        //检查
        if (StringUtils.isBlank(modelId)) return ViewUtil.getErrorView("请在服务配置中指定数据模型!");

        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null) return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", 400);
        String keyId = modelConfigEntry.getKeyId();
        // The raw parameter string, such as "a1,b2,c3", is passed to the DAO without being split
        // here.
        String keyValues = RequestUtil.getString(keyId);
        //检查
        if (StringUtils.isBlank(keyValues)) return ViewUtil.getErrorView("{" + keyId + "}主键值不能为空,多个请用逗号分隔!");

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        int i = modelDocDao.deleteByIds(modelId, keyValues);

        DocAndView dv = ViewUtil.getSuccessView(String.valueOf(i));

        return dv;
    }


}
