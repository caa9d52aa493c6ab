/*
 * Serves the project source path and generates or previews MVC source for a data model. Both
 * generating endpoints read the same request parameters, qualify the optional class names with
 * packagePath, and call the model, DAO and controller generators with a trailing boolean flag.
 * generateJavaBeanCode runs every requested generator in turn and reports which ones produced
 * code. generateDaoInterfaceBeanCode runs the single generator chosen by codeType and returns its
 * code, and the class holds no state.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dm.service.GenerateControllerBeanCode;
import cn.dornetec.framework.dm.service.GenerateDaoBeanCode;
import cn.dornetec.framework.dm.service.GenerateModelBeanCode;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core" , beanId="GenerateModelCodeRest", beanName = "自动生成数据模型的MVC代码", beanType = "Controller",
        autowired=true,singleton = true ,hotMode =true)
public class GenerateModelCodeRest {
    @RestConfig(configName="获得项目源文件路径", method= "GET", url="/rest/core/modelconfigs/projectSrcPath" )
    public DocAndView getProjectSrcPath() throws Exception {
        // Passes the source path through unchanged as the success payload.
        String projectSrcPath = ClassFileMonitor.getProjectSrcPath();
        return ViewUtil.getSuccessView(projectSrcPath);
    }

    @RestConfig(configName="根据数据模型自动生成代码", method= "POST", url="/rest/core/modelconfigs/generateJavaCode" )
    @Params({
            @Param(id = "modelId", name = "数据模型id", required = true),
            @Param(id = "appId", name = "应用id", required = true),
            @Param(id = "templateId", name = "代码模板id", required = true),
            @Param(id = "packagePath", name = "包路径", required = true),
            @Param(id = "controllerClassPath", name = "Controller类路径"),
            @Param(id = "daoInterfaceClassPath", name = "Dao接口类路径"),
            @Param(id = "daoImplClassPath", name = "Dao实现类路径"),
            @Param(id = "modelBeanClassPath", name = "Model类路径")
    })
    public DocAndView generateJavaBeanCode() throws Exception{
        // msg collects one entry per generator that returned non-blank code; if none did, the
        // success view carries an empty string.
        String msg="";
        String code; //生成的代码

        String modelId= RequestUtil.getString("modelId");
        String appId= RequestUtil.getString("appId");
        String templateId= RequestUtil.getString("templateId");
        String packagePath= RequestUtil.getString("packagePath");

        String controllerClassPath= RequestUtil.getString("controllerClassPath");
        // Each optional short class name is qualified with packagePath, e.g. "com.demo" and
        // "UserDao" give "com.demo.UserDao"; a blank name stays blank and its generator is
        // skipped.
        if(StringUtils.isNotBlank(controllerClassPath)){
            controllerClassPath=packagePath+"."+controllerClassPath;
        }
        String daoInterfaceClassPath= RequestUtil.getString("daoInterfaceClassPath");
        if(StringUtils.isNotBlank(daoInterfaceClassPath)){
            daoInterfaceClassPath=packagePath+"."+daoInterfaceClassPath;
        }
        String daoImplClassPath= RequestUtil.getString("daoImplClassPath");
        if(StringUtils.isNotBlank(daoImplClassPath)){
            daoImplClassPath=packagePath+"."+daoImplClassPath;
        }
        String modelBeanClassPath= RequestUtil.getString("modelBeanClassPath");
        if(StringUtils.isNotBlank(modelBeanClassPath)){
            modelBeanClassPath=packagePath+"."+modelBeanClassPath;
        }


        // Generators run in the order model, DAO interface, DAO impl, controller; later ones
        // receive the earlier class paths, which are blank when those parts were not requested.
        if( StringUtils.isNotBlank(modelBeanClassPath)){
            // Each generator call here passes true as its last argument, while the preview
            // endpoint passes false for the same calls.
            code =GenerateModelBeanCode.createModelBeanCode(appId,modelId,modelBeanClassPath,templateId,true);
            if(StringUtils.isNotBlank(code)) {
                msg = "成功生成代码:" + modelBeanClassPath;
            }
        }

        if(StringUtils.isNotBlank(daoInterfaceClassPath)){
            code =GenerateDaoBeanCode.createDaoBeanInterface(appId,modelId, daoInterfaceClassPath,modelBeanClassPath,templateId,true);
            if(StringUtils.isNotBlank(code)){
                msg=msg+ " 成功生成代码:" + daoInterfaceClassPath;
            }
        }

        if(StringUtils.isNotBlank( daoImplClassPath)){
            code =GenerateDaoBeanCode.createDaoBeanImplClass(appId,modelId, daoInterfaceClassPath, daoImplClassPath,modelBeanClassPath,templateId,true);
            if(StringUtils.isNotBlank(code)) {
                msg=msg+ " 成功生成代码:" +daoImplClassPath;
            }
        }

        if(StringUtils.isNotBlank( controllerClassPath)){
            code =GenerateControllerBeanCode.createControllerClass(appId,modelId, daoInterfaceClassPath, daoImplClassPath,controllerClassPath,modelBeanClassPath,templateId,true);
            if(StringUtils.isNotBlank(code)) {
                msg=msg+ " 成功生成代码:" + controllerClassPath;
            }
        }
        return ViewUtil.getSuccessView(msg);
    }

    @RestConfig(configName="根据数据模型预览代码", method= "POST", url="/rest/core/modelconfigs/generateJavaCode/priviewcode" )
    @Params({
            @Param(id = "codeType", name = "根据不同的codeType生成不同bean的代码", required = true)
    })
    public DocAndView generateDaoInterfaceBeanCode() throws Exception{
        // Starts empty, so an unrecognised codeType or a generator returning blank code ends in
        // the error view.
        String code="";
        String codeType= RequestUtil.getString("codeType");

        String modelId= RequestUtil.getString("modelId");
        String appId= RequestUtil.getString("appId");
        String templateId= RequestUtil.getString("templateId");
        String packagePath= RequestUtil.getString("packagePath");

        // Builds the class paths exactly as generateJavaBeanCode does, so both endpoints hand the
        // generators the same arguments apart from the trailing flag.
        String controllerClassPath= RequestUtil.getString("controllerClassPath");
        if(StringUtils.isNotBlank(controllerClassPath)){
            controllerClassPath=packagePath+"."+controllerClassPath;
        }
        String daoInterfaceClassPath= RequestUtil.getString("daoInterfaceClassPath");
        if(StringUtils.isNotBlank(daoInterfaceClassPath)){
            daoInterfaceClassPath=packagePath+"."+daoInterfaceClassPath;
        }
        String daoImplClassPath= RequestUtil.getString("daoImplClassPath");
        if(StringUtils.isNotBlank(daoImplClassPath)){
            daoImplClassPath=packagePath+"."+daoImplClassPath;
        }
        String modelBeanClassPath= RequestUtil.getString("modelBeanClassPath");
        if(StringUtils.isNotBlank(modelBeanClassPath)){
            modelBeanClassPath=packagePath+"."+modelBeanClassPath;
        }


        // codeType is matched case-insensitively against four distinct values, so at most one
        // generator runs; e.g. "DaoImpl" selects createDaoBeanImplClass.
        if(codeType.equalsIgnoreCase("modelbean")){
            code =GenerateModelBeanCode.createModelBeanCode(appId,modelId,modelBeanClassPath,templateId,false);
        }
        if(codeType.equalsIgnoreCase("daointerface")){
            code =GenerateDaoBeanCode.createDaoBeanInterface(appId,modelId, daoInterfaceClassPath,modelBeanClassPath,templateId,false);
        }
        if(codeType.equalsIgnoreCase("daoimpl")){
            code =GenerateDaoBeanCode.createDaoBeanImplClass(appId,modelId, daoInterfaceClassPath, daoImplClassPath,modelBeanClassPath,templateId,false);
        }
        if(codeType.equalsIgnoreCase("controllerbean")){
            code =GenerateControllerBeanCode.createControllerClass(appId,modelId, daoInterfaceClassPath, daoImplClassPath,controllerClassPath,modelBeanClassPath,templateId,false);
        }

        // On success the generated code is returned under the "code" key of a JSON view.
        Document doc=new Document();
        if(StringUtils.isNotBlank(code)) {
            doc.put("code",code);
            return ViewUtil.getJsonView(doc);
        }else{
            return  ViewUtil.getErrorView("代码生成错误");
        }
    }
}
