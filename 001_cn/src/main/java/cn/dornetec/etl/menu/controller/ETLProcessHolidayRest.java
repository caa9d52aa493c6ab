/*
 * Exposes REST endpoints for holiday configuration. One saves a posted entry through the base
 * class's DAO, and the other lists every stored entry as JSON.
 */
package cn.dornetec.etl.menu.controller;

import cn.dornetec.etl.common.controller.ETLBaseExecRest;
import cn.dornetec.etl.menu.dao.IETLProcessHolidayConfigDao;
import cn.dornetec.etl.menu.model.ETLProcessHolidayConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLProcessHolidayRest",
        beanName="假日配置", beanType="Controller",
        autowired = true, singleton = true, hotMode = false, lazyInit = true)
@RestConfig(url = "/rest/etl/process/holiday")
public class ETLProcessHolidayRest  extends ETLBaseExecRest<ETLProcessHolidayConfigEntry> {
    /**
     * listAllHistory reads through this field, whereas save goes through the inherited getDao().
     */
    IETLProcessHolidayConfigDao processHolidayConfigDao;

    @Override
    public Class<?> getDaoClazz() {
        return IETLProcessHolidayConfigDao.class;
    }

    @RestConfig(configName = "保存或更新配置",method = "POST", url = "/save")
    @RestRequestBody
    public DocAndView save(Document obj) throws Exception{
        // The request body is converted to an entry bean before saving. The success view returns
        // only a message, not the saved entry.
        ETLProcessHolidayConfigEntry holidayConfigEntry = DocumentUtil.doc2Bean(obj,ETLProcessHolidayConfigEntry.class);
        this.getDao().save(holidayConfigEntry);
        return ViewUtil.getSuccessView("保存成功");
    }

    @RestConfig(configName = "查询所有数据",method = "GET", url = "/list/all")
    public DocAndView listAllHistory()  throws Exception {
        // Returns all entries, with no paging or filtering.
        List<ETLProcessHolidayConfigEntry> holidayList = this.processHolidayConfigDao.listAll();
        return ViewUtil.getJsonView(holidayList);
    }
}
