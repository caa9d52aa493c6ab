/*
 * Feeds the permission resource picker with one page of REST service configs, relabelled with the
 * resource field names that mappings use.
 */
package cn.dornetec.coreservice.permission.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "PermissionResourceSelectRest", beanName = "权限资源选择服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class PermissionResourceSelectRest {

    /**
     * This is not assigned in this class and must be set from outside before listRestByPage runs.
     */
    private IActionUrlConfigDao dao;

    @RestConfig(configName = "列出服务列表权限资源选择时用", method = "GET", url = "/rest/core/services/permissions/select")
    public DocAndView listRestByPage() throws Exception {
        // The DAO is passed null as its argument.
        IBasePageBean<Document> pageBean = dao.listDocsByPage(null);
        for (Document doc : pageBean.getPageDocs()) {
            // The copies use the same pairing as savePermissionMapService (configName to
            // resourceName, mapUrl to resourceDesc). The original fields stay on each doc.
            doc.put("resourceName",doc.getString("configName"));
            doc.put("resourceDesc",doc.getString("mapUrl"));

        }
        return ViewUtil.getJsonView(pageBean.toJson());
    }

}
