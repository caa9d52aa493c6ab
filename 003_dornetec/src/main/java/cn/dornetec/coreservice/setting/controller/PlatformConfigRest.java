/*
 * REST controller for platform configuration entries: paged listing, delete, lookup by id, value
 * lookup by configId, save, and export. Every handler reads its input through RequestUtil or a
 * bound parameter, calls the dao, and wraps the result in a DocAndView built by ViewUtil. The two
 * value-lookup endpoints refuse entries whose passwordValue flag is set, and /value also refuses
 * the IdentityTokenPwd id. Save normalises password values through DesUtil and then evicts that
 * configId from the ConfigUtil cache. Export wraps each entry in a Document keyed by the entity's
 * @Table name and hands the list to ExportDataService.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "PlatformConfigRest", beanName = "平台设置服务类", beanType = "Controller")
@RestConfig(url = "/rest/core/platformConfig")
public class PlatformConfigRest {

    /**
     * No code in this class assigns this field, yet every handler dereferences it, so it must be
     * populated before any request is served.
     */
    private IPlatformConfigDao dao;

    /**
     * 分页列出平台设置
     */
    @RestConfig(configName = "分页列出平台设置", method = "GET", url = "/list")
    public DocAndView listByPage() throws Exception {
        DocAndView docAndView = ViewUtil.getJsonView(dao.listByPage().toJson());
        return docAndView;
    }

    /**
     * 根据id删除平台设置
     */
    @RestConfig(configName = "根据id删除平台设置", method = "POST", url = "/delete")
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        // "number" carries the count returned by deleteByIds, so the client can tell how many rows
        // actually went.
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    /**
     * 根据id列出平台设置
     */
    @RestConfig(configName = "根据id列出平台设置", method = "GET", url = "/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        P_PlatformConfigEntry actionConfig = dao.getById(id);
        DocAndView dv;
        // An unknown id gives an error view naming that id rather than an empty JSON body.
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView(
                    new StringBuilder().append("Can't found the data by ").append(id).toString());
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    /**
     * 根据ConfigId获取平台设置值
     *
     * @throws Exception
     */
    @RestConfig(configName = "根据ConfigId获取平台设置值", method = "GET", url = "/value")
    public DocAndView getValueByConfigId() throws Exception {
        String configId = RequestUtil.getString("configId");
        // IdentityTokenPwd is refused by name, case-insensitively, before any dao lookup, so it
        // stays unreadable here even if its entry is not flagged as a password.
        if (configId.equalsIgnoreCase("IdentityTokenPwd"))
            return ViewUtil.getErrorView(new StringBuilder()
                    .append("Error:Can't get the ")
                    .append(configId)
                    .append(" value!").toString());
        P_PlatformConfigEntry configObj = dao.getBeanByConfigId(configId);
        // Only a found entry with the password flag is refused; an unknown configId passes and
        // whatever getByConfigId returns for it is sent back as configValue.
        if (configObj != null && configObj.getPasswordValue())
            return ViewUtil.getErrorView(new StringBuilder()
                    .append("Error:Can't get the ")
                    .append(configId)
                    .append(" value!").toString());
        String configValue = dao.getByConfigId(configId);
        DocAndView dv = ViewUtil.getJsonView();
        dv.getDoc().put("configValue", configValue);
        return dv;
    }

    /**
     * 根据ConfigId获取平台设置值
     *
     * @throws Exception
     */
    @RestConfig(configName = "根据ConfigId获取平台设置值", method = "GET", url = "/jsonvalue")
    public DocAndView getJsonValueByConfigId() throws Exception {
        String configId = RequestUtil.getString("configId");
        P_PlatformConfigEntry configObj = dao.getBeanByConfigId(configId);
        // Unlike /value, a missing entry is rejected too: missing and password-flagged entries get
        // the same error. The stored string becomes the whole JSON body, so it must itself be JSON
        // text.
        if (configObj != null && !configObj.getPasswordValue()) {
            String configValue = dao.getByConfigId(configId);
            return ViewUtil.getJsonView(configValue);
        } else {
            return ViewUtil.getErrorView("本服务不允许获取加密的配置值或者配置不存在!");
        }
    }

    /**
     * 保存或更新平台设置
     */
    @RestConfig(configName = "保存或更新平台设置", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        P_PlatformConfigEntry obj = (P_PlatformConfigEntry) RequestUtil.getBean(
                P_PlatformConfigEntry.class);
        // A password value arrives encrypted; decrypting and re-encrypting it makes the stored
        // text come from DesUtil.encrypt. A value that decrypt rejects throws here, before
        // dao.save runs.
        if (obj.getPasswordValue()) {
            String configValue = DesUtil.decrypt(obj.getConfigValue());
            configValue = DesUtil.encrypt(configValue);
            obj.setConfigValue(configValue);
        }
        dao.save(obj);
        // The cache entry is evicted only after the save, so the next ConfigUtil read for this
        // configId reloads the new value instead of a cached old one.
        ConfigUtil.removeCache(obj.getConfigId());
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    /**
     * 导出应用配置
     */
    @RestConfig(configName = "导出应用配置", method = "POST", url = "/export")
    @Params({@Param(id = "ids", name = "根据id导出应用配置多个用逗号分隔", required = true)})
    public DocAndView exportById(String ids) throws Exception {
        String fileName = "";
        List<P_PlatformConfigEntry> configList = dao.listByIds(ids);
        Document outdoc;
        List<Document> outdocs = new ArrayList<>();
        for (P_PlatformConfigEntry cfgObj : configList) {
            outdoc = new Document();
            // The first entry with a non-blank configName names the export file and later names
            // are ignored. With no matching entries the name stays "" and the list is empty.
            if (StringUtils.isBlank(fileName)) fileName = cfgObj.getConfigName();
            // Each exported Document holds one key, the entity's @Table name, mapped to the
            // entry's fields. The importer can use that key to tell which table a record belongs
            // to.
            outdoc.put(P_PlatformConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }

        // Only the path of the written file goes back to the client, wrapped in a success view.
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

}
