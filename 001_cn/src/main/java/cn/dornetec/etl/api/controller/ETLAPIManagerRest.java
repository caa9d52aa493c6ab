/*
 * Serves a paged JSON listing of published API records read through the DAO, limited to the
 * caller's own records unless the caller is a system super administrator. Each document on the
 * page is stripped of its bulky detail fields and given a comma-joined list of the permission
 * names linked to its id before the page is rendered as JSON.
 */
package cn.dornetec.etl.api.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLAPIManagerRest", beanName = "ETL\u53d1\u5e03\u7684\u6d41\u7a0bAPI\u670d\u52a1", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/api")
public class ETLAPIManagerRest {
    /**
     * Data access object whose paged query supplies the records listed below.
     */
    private IActionUrlConfigDao dao;

    @RestConfig(configName = "\u5206\u9875\u5217\u51fa\u6d41\u7a0b\u53d1\u5e03\u7684API\u5217\u8868", method = "GET", url = "/list")
    @Params({
            @Param(id = "PageNo", name = "\u5f53\u524d\u9875\u517c\u5bb9page"),
            @Param(id = "pageSize", name = "\u6bcf\u9875\u663e\u793a\u6570\u517c\u5bb9rows"),
            @Param(id = "sort", name = "\u52a8\u6001\u6392\u5e8f\u5b57\u6bb5"),
            @Param(id = "order", name = "\u6392\u5e8f\u65b9\u5411ASC|DESC"),
            @Param(id = "filters", name = "\u52a8\u6001\u8fc7\u6ee4\u6761\u4ef6", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "\u52a8\u6001\u641c\u7d22\u6761\u4ef6", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView listApiByPage() throws Exception {
        // Stays null for system super administrators; other users are limited to records whose
        // creator equals their own user id.
        Bson filters = null;
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            filters = Filters.eq("creator", AppContext.getUserId());
        }
        IBasePageBean<Document> pageBean = dao.listDocsByPage(filters);
        // Removing the parameter, response and sample fields keeps only summary data in each
        // listed record.
        for (Document doc : pageBean.getPageDocs()) {
            doc.remove("paramsDocs");
            doc.remove("responseDocs");
            doc.remove("responseSample");
            doc.remove("requestBodySampleStr");
            //正在使用的鉴权资源
            List<String> servicePermission = PermissionLogic.getPermissionsNameByResId(DocumentUtil.getDocumentId(doc));
            // Permission names are looked up by the document id and joined with commas, so an
            // empty list gives an empty string.
            doc.put("permission", StringUtils.join(servicePermission, ","));
        }
        return ViewUtil.getJsonView(pageBean);
    }
}
