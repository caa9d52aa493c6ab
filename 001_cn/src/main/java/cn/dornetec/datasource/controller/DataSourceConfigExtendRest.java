/*
 * Exposes three GET endpoints under /rest/core/datasource that feed the data source management
 * screens. Each one is a thin wrapper: it calls the extension service and wraps the result with
 * ViewUtil.getJsonView. The left menu and the create-type list take no input. The select tree
 * takes its filters partly from method parameters and partly straight from the request, then asks
 * the service to build the tree from the root node.
 */
package cn.dornetec.datasource.controller;

import cn.dornetec.datasource.service.IDataSourceConfigExtendService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "DataSourceConfigExtendRest", beanName = "数据源拓展管理服务", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/core/datasource")
public class DataSourceConfigExtendRest {
    /**
     * All three endpoints delegate to this service; none of them reads data directly.
     */
    private IDataSourceConfigExtendService dataSourceServer;

    public static void main(String[] args) {

    }

    /**
     * 左侧导航代码配置
     */
    @RestConfig(configName = "数据源管理左侧菜单", method = "GET", url = "/category/leftnav")
    public DocAndView listLeftCategoryNav() throws Exception {
        List<Document> categoryList = dataSourceServer.dynamicCategoryList();
        return ViewUtil.getJsonView(categoryList);
    }

    /**
     * 创建查询可用的数据类型列表
     */
    @RestConfig(configName = "新增时列出所有可用的数据源类型", method = "GET", url = "/createTypes")
    public DocAndView newDataSourceTypes() throws Exception {
        Document categoryDoc = dataSourceServer.listCreateCategory();
        return ViewUtil.getJsonView(categoryDoc);
    }


    /**
     * 列出数据源列表
     *
     * @param configType 数据源类型
     */
    @RestConfig(configName = "数据源下拉选择", method = "GET", url = "/selectTree")
    @Params({
            @Param(id = "categoryId", name = "分类Id", required = true, defaultValue = "core.dataSourceCategory"),
            @Param(id = "configType", name = "数据源类型(rdb,mongo...)", required = false),
            @Param(id = "applicationId", name = "ETL应用ID", required = false),
            @Param(id = "dataSourceCategoryIds", name = "数据源Ids", required = false),
            @Param(id = "nodeText", name = "数据源类型名称(MySql,Greenplum...)", required = false)

    })
    public DocAndView dataSourceSelect(String categoryId, String configType) throws Exception {
        // applicationId and nodeText are declared in @Params but are not method arguments, so they
        // are read from the request here; dataSourceCategoryIds is likewise read later by the
        // service itself.
        String applicationId = RequestUtil.getString("applicationId");
        String nodeText = RequestUtil.getString("nodeText");
        // The tree always starts from the entries whose parentNodeId is root; deeper levels are
        // filled in by the service's recursion.
        String nodeId = "root";
        List<Document> typeAndDataSourceList = dataSourceServer.listTypeAndDataSource(categoryId, nodeId, configType, applicationId, nodeText);
        return ViewUtil.getJsonView(typeAndDataSourceList);

    }

}
