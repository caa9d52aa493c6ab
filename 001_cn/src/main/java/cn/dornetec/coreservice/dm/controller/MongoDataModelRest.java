/*
 * Exposes generic REST handlers that browse, query, page, save and delete records of one data
 * model. Each handler reads the model id from the current service configuration in AppContext and
 * returns an error view when it is blank. Otherwise it asks ModelDaoFactory for that model's DAO
 * and wraps the DAO result in a JSON view or a success view. Per-request inputs such as paging
 * parameters, key values and the request body come from AppContext, RequestUtil and MongoPageUtil.
 * The class has no fields, so handlers share no state between calls.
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

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * MongoDB数据模型通用类：实现数据浏览、数据查询、数据删除、数据保存等。
 */

@BeanConfig(
        appId = "base",
        beanId = "MongoDataModelRest",
        beanName = "MongoDB数据模型服务类",
        beanType = "Controller",
        autowired = false,
        singleton = true,
        hotMode = true
)
public class MongoDataModelRest {

    /**
     * Returns the framework's JSON view without passing any data, and checks no model id.
     */
    @RestHelp("直接显示业务视图或页面模板")
    public DocAndView showView() throws Exception {
        return ViewUtil.getJsonView();
    }

    @RestHelp("列出数据模型的所有记录")
    public DocAndView listAll() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务中指定数据模型!", HttpServletResponse.SC_BAD_REQUEST);
        }

        // Both are passed as empty strings, so no explicit sort is requested and any ordering is
        // left to the DAO.
        String orderById = "";
        String sortDirection = "";

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        List<Document> docs = modelDocDao.listAll(modelId, orderById, sortDirection);

        // Wraps the rows with a total equal to the number of documents returned, so three
        // documents give total 3 and a rows array of three.
        Document returnDoc = new Document();
        returnDoc.put("total",docs.size());
        returnDoc.put("rows",docs);
        return ViewUtil.getJsonView(returnDoc);
    }


    @RestHelp("根据条件列出数据模型中的记录(必须选择一个数据模型)")
    public DocAndView selectList() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务中选择一个数据模型!", HttpServletResponse.SC_BAD_REQUEST);
        }
        // The filters come from the service configuration rather than the request, so a caller
        // cannot change the selection; the result is a bare list with no total.
        String filters = AppContext.getServiceConfig().getFilters();
        List<Document> docs = ModelDaoFactory.getModelDocDao(modelId).listByFilters(modelId, filters);
        return ViewUtil.getJsonView(docs);
    }


    @RestHelp("分页列出数据模型的数据")
    public DocAndView selectListByPage() throws Exception {
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();
        // Kept empty, so only the URL filters and the search filters narrow the page.
        String defaultFilters = "";

        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务中指定数据模型!", HttpServletResponse.SC_BAD_REQUEST);
        }

        String orderById = "";
        String sortDirection = "";
        // Defaults to page 1 with 20 rows when the URL leaves them blank; a non-numeric value such
        // as pageSize=abc makes Integer.parseInt throw NumberFormatException, which leaves the
        // method uncaught.
        int pageNo = 1;
        int pageSize = 20;
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageNo = Integer.parseInt(urlPageNo);
        }

        if (StringUtils.isNotBlank(urlPageSize)) {
            pageSize = Integer.parseInt(urlPageSize);
        }

        if (StringUtils.isNotBlank(urlSortDirection)) {
            sortDirection = urlSortDirection;
        }


        if (StringUtils.isNotBlank(urlSortField)) {
            orderById = urlSortField;
        }


        // Entity models, marked by type "E", cannot be paged without a sort field, so a blank sort
        // field returns an error view before the DAO is called.
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig.getModelType().equals("E") && StringUtils.isBlank(orderById)) {
            return ViewUtil.getErrorView("实体模型分页时必须在服务过滤条件中指定排序字段或者通过url的sortField和sortDirection传入排序字段!");
        }

        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        IBasePageBean<Document> pageBean = modelDocDao.listByPage(modelId, defaultFilters, urlFilters, urlSearchFilters, orderById, sortDirection, pageNo, pageSize);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestHelp("根据MongoDB集合的id返回记录(必须传入id值)")
    public DocAndView getById() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务中指定数据模型!", HttpServletResponse.SC_BAD_REQUEST);
        }
        // A null entry means the model is not defined, and this is checked before its key field is
        // read.
        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null) {
            return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", HttpServletResponse.SC_BAD_REQUEST);
        }
        // The request parameter name is taken from the model's key field, so a key id of "id"
        // reads the value sent as id=....
        String keyId = modelConfigEntry.getKeyId();
        String keyValue = RequestUtil.getString(keyId);
        if (StringUtils.isBlank(keyValue)) {
            return ViewUtil.getErrorView("{" + keyId + "}主键值不能为空!", HttpServletResponse.SC_BAD_REQUEST);
        }
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        Document doc = modelDocDao.getById(modelId, keyValue);
        return ViewUtil.getJsonView(doc);
    }


    @RestHelp("保存或更新数据模型中的数据支持RequestBody(JSON数组支持)和键值对提交")
    public DocAndView saveRequestBody() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        // The body is trimmed so that the brace and bracket checks below are not thrown off by
        // leading or trailing whitespace.
        String jsonData = AppContext.getRequestBody().trim();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务中指定数据模型!", HttpServletResponse.SC_BAD_REQUEST);
        }
        if (StringUtils.isBlank(jsonData)) {
            // Falls back to the context document serialized as JSON, so key-value form posts take
            // the same object path as a JSON body.
            jsonData = AppContext.getContextDocument().toJson();
        }
        // Counts the saved records: 1 for a single object, or the DAO's count for an array. It
        // stays 0 when the text is neither an object nor an array, for example "abc"; nothing is
        // saved, but a success view carrying "0" is still returned.
        int i=0;
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        if (jsonData.startsWith("{") && jsonData.endsWith("}")) {
            Document doc = JsonUtil.json2doc(jsonData);
             modelDocDao.save(modelId, doc);
             i=1;
        } else if (jsonData.startsWith("[") && jsonData.endsWith("]")) {
            List<Document> docs = JsonUtil.jsonArray2docs(jsonData);
             i = modelDocDao.save(modelId, docs);
        }
        return ViewUtil.getSuccessView(String.valueOf(i));
    }


    @RestHelp("根据POST键值对参数并以数据模型的主键查找记录保存或更新数据")
    public DocAndView saveFormData() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务中指定数据模型!");
        }
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        // Saves the whole request context document as one record and always reports "1", whatever
        // the DAO did.
        modelDocDao.save(modelId, RequestUtil.getContextDocument());
        return ViewUtil.getSuccessView("1");
    }


    @RestHelp("根据id删除数据模型对应的记录(必须传入id的值)")
    public DocAndView deleteById() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务配置中指定数据模型!");
        }
        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null) {
            return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", HttpServletResponse.SC_BAD_REQUEST);
        }
        String keyId = modelConfigEntry.getKeyId();
        // Takes a single key value but passes it to the same DAO deleteByIds call that the
        // multi-id handler uses, and returns the count the DAO reports.
        String keyValue = RequestUtil.getString(keyId);
        if (StringUtils.isBlank(keyValue)) {
            return ViewUtil.getErrorView("{" + keyId + "}主键值不能为空!");
        }
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        int i = modelDocDao.deleteByIds(modelId, keyValue);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    @RestHelp("根据服务的条件删除数据模型中的记录(必须选择一个数据模型并在服务中设置删除条件)")
    public DocAndView deleteByCondition() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务中指定数据模型!", HttpServletResponse.SC_BAD_REQUEST);
        }
        String filters = AppContext.getServiceConfig().getFilters();
        // A blank filter is rejected so that a delete never runs without a condition from the
        // configuration.
        if (StringUtils.isBlank(filters)) {
            return ViewUtil.getErrorView("删除条件不能为空,请重新设置API的条件!", HttpServletResponse.SC_BAD_REQUEST);
        }
        int i = ModelDaoFactory.getModelDocDao(modelId).deleteByFilters(modelId, filters);
        // Unlike the other delete handlers, this builds its own result holding state true, result
        // code 0 under the framework's code key, and the deleted count as total.
        Document returnDoc = new Document();
        returnDoc.put("state", true);
        returnDoc.put(ViewUtil.getResultCodeId(), 0);
        returnDoc.put("total", i);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestHelp("根据多个id值删除数据模型中对应的多条记录(必须传入id多个用逗号分隔)")
    public DocAndView deleteByIds() throws Exception {
        String modelId = AppContext.getServiceConfig().getModelId();
        if (StringUtils.isBlank(modelId)) {
            return ViewUtil.getErrorView("请在服务配置中指定数据模型!");
        }
        P_ModelConfigEntry modelConfigEntry = ModelDaoFactory.getEntryModelConfig(modelId);
        if (modelConfigEntry == null) {
            return ViewUtil.getErrorView("数据模型(" + modelId + ")不存在!", HttpServletResponse.SC_BAD_REQUEST);
        }
        String keyId = modelConfigEntry.getKeyId();
        // The comma-separated string, such as "a,b,c", is passed to the DAO as is; any splitting
        // into separate ids happens inside deleteByIds.
        String keyValues = RequestUtil.getString(keyId);
        if (StringUtils.isBlank(keyValues)) {
            return ViewUtil.getErrorView("{" + keyId + "}主键值不能为空,多个请用逗号分隔!");
        }
        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
        int i = modelDocDao.deleteByIds(modelId, keyValues);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }


}
