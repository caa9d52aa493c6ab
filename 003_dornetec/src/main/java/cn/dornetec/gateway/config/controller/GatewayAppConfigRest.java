/*
 * Provides CRUD REST endpoints under /rest/gateway/appconfig for gateway application
 * configurations. Reads and writes go through the application config DAO. The router config DAO
 * supplies router counts per gatewayAppId. Those counts decorate the full list and also guard
 * deletion, so an application that still has routers is kept.
 */
package cn.dornetec.gateway.config.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.IocBeanId;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestModelId;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IGatewayAppConfigDao;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;
import cn.dornetec.gateway.config.dao.impl.GatewayAppConfigDaoImpl;
import cn.dornetec.gateway.config.model.P_GatewayAppConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * 对应信息管理控制器
 *
 */
@BeanConfig(appId = "core",beanId="GatewayAppConfigRest",beanName="API网关应用配置",beanType="Controller",autowired=true,singleton=true,hotMode=true)
@RestConfig( url = "/rest/gateway/appconfig")
public class GatewayAppConfigRest {

    /**
     * The annotation fixes which implementation class is injected for this DAO.
     */
    @IocBeanId(clazz=GatewayAppConfigDaoImpl.class)
    private IGatewayAppConfigDao dao;

    /**
     * Used only for router counts keyed by gatewayAppId.
     */
    private IGatewayRouterConfigDao routerConfigDao;

	/**
	 * 根据id获取网关应用配置信息
	 * @param id
	 * @return
	 * @throws Exception
	 */
    @RestModelId("gateway.gatewayappconfig")
    @RestConfig( configName = "根据id获取网关应用配置信息", method = "GET", url = "/detail/{id}")
    @Params(@Param(id = "id", name = "唯一id", required = true))
    public DocAndView getById(String id) throws Exception {
        // No existence check is made here; the DAO result is passed straight to the JSON view.
        P_GatewayAppConfigEntry obj = dao.getById(id);
        return  ViewUtil.getJsonView(obj);
    }

	/**
	 * 分页查询网关应用 列表
	 * @return
	 * @throws Exception
	 */
    @RestModelId("gateway.gatewayappconfig")
    @RestConfig( configName = "分页查询网关应用列表", method = "GET", url = "/list/page")
    @Params({
            @Param(id = "PageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView listByPage() throws Exception {
        IBasePageBean<P_GatewayAppConfigEntry> pageBean=dao.listByPage();
        return ViewUtil.getJsonView(pageBean);
    }

	/**
	 *网关应用 列表
	 * @return
	 * @throws Exception
	 */
    @RestModelId("gateway.gatewayappconfig")
    @RestConfig( configName = "所有网关应用列表", method = "GET", url = "/listall")
	@Params(@Param(id = "countRouter", name = "计算路由的数量true表示是,默认否", defaultValue = "false"))
    public DocAndView listAllAppConfig(String countRouter) throws Exception {
        // Every application bean is converted to a document so that a routerCount field, which the
        // bean does not have, can be attached.
        List<P_GatewayAppConfigEntry> objs = dao.listAll();
		List<Document> docs=DocumentUtil.beans2Docs(objs);
		for(Document doc:docs){
			// One count query runs per application, keyed by the gatewayAppId value of the
			// converted document.
			doc.put("routerCount",routerConfigDao.getCountByGatewayAppId(doc.getString("gatewayAppId")));
		}
		return ViewUtil.getJsonView(docs);
    }
	
	/**
	 * 保存或更新应用配置信息
	 * @return
	 * @throws Exception
	 */
	@RestModelId("gateway.gatewayappconfig")
	@RestConfig(configName="保存或更新网关应用配置",method="POST",url="/save")
	public DocAndView save(P_GatewayAppConfigEntry obj) throws Exception {
		// The DAO's integer result is returned as a string inside the success view.
		int i = dao.save(obj);
        return ViewUtil.getSuccessView(String.valueOf(i));
	}

    /**
     * 根据id删除应用信息，仍有路由的应用不删除
     * @param ids
     * @return
     * @throws Exception
     */
    @RestModelId("gateway.gatewayappconfig")
    @RestConfig(configName="删除应用",method="POST",url="/delete")
	@Params(@Param(id = "ids", name = "唯一ids", required = true,remark="多个用逗号分隔",tip = "ids不能为空"))
    public DocAndView deleteById(String ids) throws Exception {
        int i=0;
        // ids is split on commas with no trimming, so "a, b" looks up " b" with a leading space.
        for(String id:ids.split(",")){
        	P_GatewayAppConfigEntry gatewayAppConfigEntry= dao.getById(id);
        	// Unknown ids are skipped and are not counted.
        	if(gatewayAppConfigEntry==null){
        		continue;
        	}
			// Deletion happens only when no router refers to this application's gatewayAppId;
			// otherwise the entry stays and is not counted.
			int count=routerConfigDao.getCountByGatewayAppId(gatewayAppConfigEntry.getGatewayAppId());
        	if(count==0){
        		dao.delete(gatewayAppConfigEntry);
        		i++;
			}
		}
		// number reports how many entries were actually deleted. For example, ids a,b,c where b is
		// unknown and c still has routers gives 1.
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number",i);
        return docAndView;
    }


}
