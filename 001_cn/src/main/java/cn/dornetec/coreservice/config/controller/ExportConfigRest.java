/*
 * Exports stored design records. exportConfig loads the documents with the given ids from the
 * system MongoDB database and hands them to ExportDataService, which returns a file path that is
 * sent back in a success view.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.bson.Document;

/**
 * 通用配置导出类
 * <p>Title: ExportConfigRest</p>
 *
 */
@BeanConfig(appId = "core", beanId = "ExportConfigRest", beanName = "通用配置导出服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ExportConfigRest {

    @RestConfig(configName="导出配置", method="POST", url="/rest/core/config/exportById")
    @Params({
            @Param(id = "tableName", name = "要导出的设计所在表名(多个用逗号分隔)", required = true),
            @Param(id = "ids", name = "记录的唯一id(多个用逗号分隔)", required = true)
    })
    public DocAndView exportConfig(String tableName, String ids) throws Exception {
        // The same tableName string names the collection for the lookup and is passed on to the
        // exporter, which receives whatever documents the lookup found for ids.
        List<Document> outdocs = MongoUtil.listDocsByIds(AppContext.getSystemMongoDbName(), tableName, ids);
        String filePath = ExportDataService.exportDesingerData(tableName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

}
