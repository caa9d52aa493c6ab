/*
 * REST endpoints for platform configuration. They list the category menu and, for a category node,
 * its default configs and their details, all through categoryService. They also save edited config
 * values. The save endpoint loads each entry through platformConfigDao, writes it back, and then
 * evicts that config's entry from ConfigUtil's cache. None of the three dependency fields is
 * assigned in this class; the bean is declared with autowired = true.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigCategoryDao;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;
import cn.dornetec.framework.setting.service.IPlatformConfigCategoryService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "PlatformConfigCategoryRest", beanName = "平台配置分类管理服务", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/core/platformConfig")
public class PlatformConfigCategoryRest {
    private IPlatformConfigCategoryService categoryService;
    private IPlatformConfigDao platformConfigDao;
    private IPlatformConfigCategoryDao platformConfigCategoryDao;


    @RestConfig(configName = "平台配置左侧菜单", method = "GET", url = "/category/menu")
    public DocAndView listLeftCategoryNav() throws Exception {
        List<Document> categoryList = categoryService.listLeftCategoryMenu();
        return ViewUtil.getJsonView(categoryList);
    }

    @RestConfig(configName = "根据菜单平台配置默认列表", method = "GET", url = "/default/list")
    @Params({@Param(id = "nodeId", name = "分类ID", required = true)})
    public DocAndView getDefaultConfig() throws Exception {
        String nodeId = RequestUtil.getString("nodeId");
        List<Document> categoryList = categoryService.listDefaultConfig(nodeId);
        return ViewUtil.getJsonView(categoryList);
    }

    @RestConfig(configName = "获取默认平台配置中的详情配置", method = "GET", url = "/default/detail")
    @Params({@Param(id = "nodeId", name = "分类ID", required = true)})
    public DocAndView getDefaultConfigDetail() throws Exception {
        String nodeId = RequestUtil.getString("nodeId");
        List<P_PlatformConfigEntry> platformConfigList = categoryService.listDefaultConfigDetail(nodeId);
        return ViewUtil.getJsonView(platformConfigList);
    }

    @RestConfig(configName = "保存平台默认配置", method = "POST", url = "/default/save")
    @RestRequestBody
    public DocAndView save(Document doc) throws Exception {
        // Each key of the request body is a config entry id and its value is the new setting, e.g.
        // {"abc": 5} stores "5" on entry abc. An empty body saves nothing but still reports
        // success.
        if (!doc.isEmpty()) {
            Iterator<String> iterator = doc.keySet().iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                P_PlatformConfigEntry platformConfig = platformConfigDao.getById(id);
                // Ids with no matching entry are skipped silently, and the reply is the same
                // success message.
                if (Objects.nonNull(platformConfig)) {
                    // A null value is stored as an empty string. Any other value is stored as its
                    // string form.
                    platformConfig.setConfigValue(Objects.isNull(doc.get(id)) ? "" : String.valueOf(doc.get(id)));
                    platformConfigDao.save(platformConfig);
                    // The cache is evicted after the save, so a later read cannot load the old
                    // value back into the cache from the store. The eviction is keyed by configId,
                    // not by the id used to load the entry.
                    ConfigUtil.removeCache(platformConfig.getConfigId());
                }
            }
        }
        return ViewUtil.getSuccessView("保存成功!");
    }
}
