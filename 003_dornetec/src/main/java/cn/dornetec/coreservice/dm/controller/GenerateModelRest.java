/*
 * Exposes REST endpoints that register generated service URLs for data models, views and script
 * configurations through GenerateServiceUrl. Each endpoint names the REST bean that will serve the
 * new URLs by its simple class name, adds up the counts returned by the GenerateServiceUrl calls,
 * and puts that total into a "msg" entry of a JSON view. generateService reads a model's database
 * type to pick the Mongo or relational bean and its method names, then creates each kind of
 * service whose request flag is the string "true".
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.GenerateServiceUrl;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * CoreService服务
 * 自动生成数据模型的服务
 *
 */
@BeanConfig(appId="core",beanId="GenerateModelRest",beanName="自动生成数据模型的服务",
        beanType="Controller",autowired = true,singleton = true, hotMode = true)
public class GenerateModelRest {

    @RestConfig(configName="根据脚本配置自动生成服务",method="POST",url="/rest/core/modelconfigs/generateService/sqlConfig")
    @Params({
            @Param(id="sqlConfigId",name="脚本配置id",required = true)
            ,@Param(id="appId",name="应用id",required = true)
    })
    public DocAndView generateSqlConfigService(String configId,String appId) throws Exception {
        // Registration is done per app against RdbSqlMapperRest; the returned number goes straight
        // into the message.
        int count = GenerateServiceUrl.createExecuteSqlConfigServiceUrl(appId,RdbSqlMapperRest.class.getSimpleName());
        DocAndView dv = ViewUtil.getJsonView();
        dv.getDoc().put("msg",new StringBuilder("共成功生成(").append(count).append(")个服务").toString());
        return dv;
    }

    @RestConfig(configName="根据业务视图或模板自动生成服务",method="POST",url="/rest/core/modelconfigs/generateService/view")
    @Params({
            @Param(id="modelId",name="视图id",required = true)
            ,@Param(id="appId",name="应用id",required = true)
            ,@Param(id="serviceName",name="服务名",required = true)
            ,@Param(id="serviceUrl",name="服务URL",required = true)
            ,@Param(id="methodType",name="服务Method",required = true)
    })
    public DocAndView generateViewService(String modelId,String appId,String serviceName,String serviceUrl,String methodType) throws Exception {
        // The new URL is bound to the "showView" method of RdbDataModelRest, using the caller's
        // method type, URL and service name.
        int count = GenerateServiceUrl.createViewServiceUrl(modelId,appId,methodType,serviceUrl,serviceName,RdbDataModelRest.class.getSimpleName(),"showView");
        DocAndView dv = ViewUtil.getJsonView();
        dv.getDoc().put("msg",new StringBuilder("共成功生成(").append(count).append(")个服务").toString());
        return dv;
    }

    @RestConfig(configName="根据数据模型自动生成服务",method="POST",url="/rest/core/modelconfigs/generateService")
    @Params({
            @Param(id="modelId",name="数据模型id")
            ,@Param(id="appId",name="应用id")
    })
    public DocAndView generateService() throws Exception {
        int count = 0;
        String modelId = RequestUtil.getString("modelId");
        String appId = RequestUtil.getString("appId");
        String baseUrl = RequestUtil.getString("baseUrl");

        // The model configuration is loaded first because its database type decides which bean and
        // which method names the services below point at.
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String dbType = modelConfig.getDbType();
        // Only a type equal to "R", ignoring case, switches to RdbDataModelRest; every other type,
        // including "M", keeps the Mongo bean.
        String restBeanId = MongoDataModelRest.class.getSimpleName();//mongo库的Rest的id
        if(dbType.equalsIgnoreCase("R")){
            restBeanId = RdbDataModelRest.class.getSimpleName();
        }

        // Each service kind has its own flag, and only the exact, case-sensitive text "true"
        // enables it; "TRUE" or "1" skip that kind.
        String creatFlag = RequestUtil.getString("saveCreatFlag");
        //创建保存
        if(creatFlag.equals("true")){
            count +=GenerateServiceUrl.createSaveServiceUrl(modelId,appId,restBeanId);
        }
        //创建删除
        creatFlag = RequestUtil.getString("deleteCreatFlag");
        if(creatFlag.equals("true")){
            String beanMethodName = "deleteBykeyValues";
            // Only type "M" switches to deleteByIds; any other type keeps deleteBykeyValues.
            if(dbType.equalsIgnoreCase("M")){
                beanMethodName = "deleteByIds";
            }
            count +=GenerateServiceUrl.createDeleteServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }

        //创建分页查询
        creatFlag = RequestUtil.getString("pageCreatFlag");
        if(creatFlag.equals("true")){

            String listMethodType= RequestUtil.getString("listMethodType");
            // This is the only place baseUrl is used: it is prefixed to listServiceUrl, so baseUrl
            // "/api/user" and listServiceUrl "/page" give "/api/user/page".
            String listServiceUrl=new StringBuilder(String.valueOf(baseUrl)).append(RequestUtil.getString("listServiceUrl")).toString();
            String listServiceName= RequestUtil.getString("listServiceName");

            String beanMethodName = "selectListByPage";

            // Unlike the other kinds, the paged query is registered with a caller-supplied HTTP
            // method, URL and service name.
            count +=GenerateServiceUrl.createListByPageService(modelId,appId,listMethodType,listServiceUrl,listServiceName,restBeanId,beanMethodName);
        }
        //创建单个查询
        creatFlag = RequestUtil.getString("idCreatFlag");
        if(creatFlag.equals("true")){
            String beanMethodName = "selectOneByKeyValue";
            // Only type "M" switches to getById; every other type keeps selectOneByKeyValue.
            if(dbType.equalsIgnoreCase("M")){
                beanMethodName = "getById";
            }
            count +=GenerateServiceUrl.createQueryByIdServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }
        //创建所有查询
        creatFlag = RequestUtil.getString("listAllCreatFlag");
        if(creatFlag.equals("true")){
            String beanMethodName = "selectList";
            count +=GenerateServiceUrl.createListAllDataServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }
        //创建根据条件删除
        creatFlag = RequestUtil.getString("deleteByFiltersCreatFlag");
        if(creatFlag.equals("true")){
            String beanMethodName = "deleteByCondition";
            count +=GenerateServiceUrl.createDeleteByConditionServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }

        DocAndView dv = ViewUtil.getJsonView();
        // The total is the sum of the counts returned by the enabled calls; with no flag set to
        // "true" the message reports 0 services.
        dv.getDoc().put("msg",new StringBuilder("共成功生成(").append(count).append(")个服务").toString());
        return dv;
    }


}
