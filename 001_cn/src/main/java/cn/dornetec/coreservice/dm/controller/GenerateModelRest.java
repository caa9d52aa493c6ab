/*
 * Creates service URLs for SQL scripts, views and data models by delegating to GenerateServiceUrl,
 * and reports how many services were created. The SQL and view endpoints bind fixed relational
 * beans. generateService loads the model configuration and picks the Mongo or relational REST bean
 * from its dbType. It then runs one generator for each service kind whose request flag is set and
 * sums their counts.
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

@BeanConfig(appId = "core" , beanId="GenerateModelRest", beanName = "自动生成数据模型的服务",
        beanType = "Controller",
        autowired=true,singleton = true ,hotMode =true)
public class GenerateModelRest {

    @RestConfig(configName="根据脚本配置自动生成服务", method= "POST", url="/rest/core/modelconfigs/generateService/sqlConfig" )
    @Params({
            @Param(id = "sqlConfigId", name = "脚本配置id", required = true),
            @Param(id = "appId", name = "应用id", required = true)
    })
    public DocAndView generateSqlConfigService(String configId,String appId) throws Exception{
        int i;
        // Binds the services to the bean id formed by RdbSqlMapperRest's simple class name, and
        // the returned count goes into the message.
        i= GenerateServiceUrl.createExecuteSqlConfigServiceUrl(appId,RdbSqlMapperRest.class.getSimpleName());

        DocAndView dv =ViewUtil.getJsonView();
        dv.getDoc().put("msg","共成功生成("+i+")个服务");
        return dv;
    }

    @RestConfig(configName="根据业务视图或模板自动生成服务", method= "POST", url="/rest/core/modelconfigs/generateService/view" )
    @Params({
            @Param(id = "modelId", name = "视图id", required = true),
            @Param(id = "appId", name = "应用id", required = true),
            @Param(id = "serviceName", name = "服务名", required = true),
            @Param(id = "serviceUrl", name = "服务URL", required = true),
            @Param(id = "methodType", name = "服务Method", required = true)
    })
    public DocAndView generateViewService(String modelId,String appId,String serviceName,String serviceUrl,String methodType) throws Exception{
        int i;
        // Binds the new service to the showView method of RdbDataModelRest, whatever the model's
        // database type.
        i= GenerateServiceUrl.createViewServiceUrl(modelId,appId,methodType,serviceUrl,
                serviceName,RdbDataModelRest.class.getSimpleName(),"showView");

        DocAndView dv =ViewUtil.getJsonView();
        dv.getDoc().put("msg","共成功生成("+i+")个服务");
        return dv;
    }

    @RestConfig(configName="根据数据模型自动生成服务", method= "POST", url="/rest/core/modelconfigs/generateService" )
    @Params({
            @Param(id = "modelId", name = "数据模型id"),
            @Param(id = "appId", name = "应用id")
    })
    public DocAndView generateService() throws Exception{
        int i=0;
        String beanMethodName;
        String modelId= RequestUtil.getString("modelId");
        String appId= RequestUtil.getString("appId");
        String baseUrl=RequestUtil.getString("baseUrl"); //模型服务服务的baseUrl

        // The model configuration is read before any flag is checked; its dbType decides both the
        // target bean and some method names.
        P_ModelConfigEntry modelConfig=ModelDaoFactory.getModelConfig(modelId);
        String dbType=modelConfig.getDbType();

        // Defaults to the Mongo bean; only dbType "R", in any case, switches to the relational
        // bean.
        String restBeanId=MongoDataModelRest.class.getSimpleName();
        if(dbType.equalsIgnoreCase("R")){
            restBeanId=RdbDataModelRest.class.getSimpleName();
        }

        String servceName;
        String serviceUrl;
        String methodType;
        String creatFlag;  //服务生成标记

        // Each generator runs only when its flag equals "true" exactly; the check is
        // case-sensitive, so "TRUE" does not trigger it.
        creatFlag= RequestUtil.getString("saveCreatFlag");
        if(creatFlag.equals("true")){
            i+=GenerateServiceUrl.createSaveServiceUrl(modelId,appId,restBeanId);
        }

        creatFlag= RequestUtil.getString("deleteCreatFlag");
        if(creatFlag.equals("true")){
            // dbType "M" selects deleteByIds; every other value, including "R", selects
            // deleteBykeyValues.
            beanMethodName="deleteBykeyValues";
            if(dbType.equalsIgnoreCase("M")){
                beanMethodName="deleteByIds";
            }
            i+=GenerateServiceUrl.createDeleteServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }

        creatFlag= RequestUtil.getString("pageCreatFlag");
        if(creatFlag.equals("true")){
            methodType    =RequestUtil.getString("listMethodType");
            // Only the page service uses baseUrl: e.g. baseUrl "/api/user" and listServiceUrl
            // "/page" give "/api/user/page".
            serviceUrl   =baseUrl+  RequestUtil.getString("listServiceUrl");
            servceName   =RequestUtil.getString("listServiceName");

            beanMethodName="selectListByPage";
            i+=GenerateServiceUrl.createListByPageService(modelId,appId,methodType,serviceUrl,
                    servceName,restBeanId,beanMethodName);
        }

        creatFlag= RequestUtil.getString("idCreatFlag");
        if(creatFlag.equals("true")){
            // As with delete, dbType "M" selects getById, and any other value selects
            // selectOneByKeyValue.
            beanMethodName="selectOneByKeyValue";
            if(dbType.equalsIgnoreCase("M")){
                beanMethodName="getById";
            }
            i+=GenerateServiceUrl.createQueryByIdServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }

        creatFlag= RequestUtil.getString("listAllCreatFlag");
        if(creatFlag.equals("true")){
            beanMethodName="selectList";
            i+=GenerateServiceUrl.createListAllDataServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }

        creatFlag= RequestUtil.getString("deleteByFiltersCreatFlag");
        if(creatFlag.equals("true")){
            beanMethodName="deleteByCondition";
            i+=GenerateServiceUrl.createDeleteByConditionServiceUrl(modelId,appId,restBeanId,beanMethodName);
        }

        DocAndView dv =ViewUtil.getJsonView();
        // i is the sum of the counts returned by the generators that ran; e.g. returns of 1 and 2
        // give "共成功生成(3)个服务".
        dv.getDoc().put("msg","共成功生成("+i+")个服务");
        return dv;
    }
}
