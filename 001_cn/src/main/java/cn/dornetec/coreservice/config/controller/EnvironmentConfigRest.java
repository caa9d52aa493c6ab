/*
 * Exposes list, delete, fetch and save endpoints for environment configurations under the
 * class-level /rest/core/environment url. Each is a single call to configDao whose result is
 * wrapped in a JSON or success view, so validation and null handling are left to configDao and
 * ViewUtil.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.framework.config.dao.IEnvironmentConfigDao;
import cn.dornetec.framework.config.model.P_EnvironmentConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * 环境配置服务类
 * <p>Title: EnvironmentConfigRest</p>
 *
 */
@BeanConfig(appId = "core", beanId = "EnvironmentConfigRest", beanName = "配置环境管理服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/environment")
public class EnvironmentConfigRest {

    /**
     * Never assigned in this class; every endpoint depends on it being set before use.
     */
    private IEnvironmentConfigDao configDao;
    
	@RestConfig(configName="分页列出环境",method="GET",url="/list/page")
    public DocAndView listByPage() throws Exception{
        return ViewUtil.getJsonView(configDao.listByPage());
    }

    @RestConfig(configName="列出所有环境",method="GET",url="/list/all")
    public DocAndView listAll() throws Exception{
        return ViewUtil.getJsonView(configDao.listAllBeans());
    }

    @RestConfig(configName="删除环境",method="POST",url="/delete")
    @Params({
            @Param(id="ids",name="唯一id多个用逗号分隔",required=true)
    })
    public DocAndView delete(String ids) throws Exception{
        // The success view carries the count that deleteByIds returns for the comma-separated ids.
        int i=configDao.deleteByIds(ids);
        return ViewUtil.getSuccessView(i);
    }


    @RestConfig(configName="根据id获取配置信息",method="GET",url="/details/{id}")
    @Params({
            @Param(id="id",name="唯一id",required=true)
    })
    public DocAndView getById(String id) throws Exception{
        return ViewUtil.getJsonView(configDao.getById(id));
    }

    @RestConfig(configName="保存配置信息",method="POST",url="/save")
    public DocAndView save(P_EnvironmentConfig obj) throws Exception{
        // The result of configDao.save is discarded, and the response is success with "1" whenever
        // save returns without throwing.
        configDao.save(obj);
        return ViewUtil.getSuccessView("1");
    }
}
