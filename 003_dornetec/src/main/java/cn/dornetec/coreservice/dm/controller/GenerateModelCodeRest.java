/*
 * Exposes REST endpoints that turn a stored data model into Java source for a model bean, a DAO
 * interface, a DAO implementation and a controller. Both code endpoints read the same request
 * parameters, prefix each supplied short class name with packagePath, and hand the resulting
 * qualified names to the GenerateModelBeanCode, GenerateDaoBeanCode and GenerateControllerBeanCode
 * helpers. generateJavaBeanCode checks the names, then runs each requested generator with true as
 * the last argument and reports which ones returned code. generateDaoInterfaceBeanCode runs only
 * the generator picked by codeType, with false, and returns its source text. A third endpoint
 * reports the project source path from ClassFileMonitor.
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

import javax.lang.model.SourceVersion;

/**
 * CoreService服务
 * 自动生成数据模型的MVC代码
 *
 */
@BeanConfig(appId="core",beanId="GenerateModelCodeRest",beanName="自动生成数据模型的MVC代码",
        beanType="Controller",autowired = true,singleton = true, hotMode = true)
public class GenerateModelCodeRest {


    /**
     * Returns whatever ClassFileMonitor reports as the project source path, wrapped in a success
     * view with no extra processing.
     */
    @RestConfig(configName="获得项目源文件路径",method="GET",url="/rest/core/modelconfigs/projectSrcPath")
    public DocAndView getProjectSrcPath() throws Exception {
        String projectSrcPath = ClassFileMonitor.getProjectSrcPath();
        return ViewUtil.getSuccessView(projectSrcPath);

    }

    /**
     * Only the four identifying parameters are required; each of the four class-path parameters is
     * optional, and leaving one blank skips that generator.
     */
    @RestConfig(configName="根据数据模型自动生成代码",method="POST",url="/rest/core/modelconfigs/generateJavaCode")
    @Params({
            @Param(id="modelId",name="数据模型id",required = true)
            ,@Param(id="appId",name="应用id",required = true)
            ,@Param(id="templateId",name="代码模板id",required = true)
            ,@Param(id="packagePath",name="包路径",required = true)
            ,@Param(id="controllerClassPath",name="Controller类路径")
            ,@Param(id="daoInterfaceClassPath",name="Dao接口类路径")
            ,@Param(id="daoImplClassPath",name="Dao实现类路径")
            ,@Param(id="modelBeanClassPath",name="Model类路径")
    })
    public DocAndView generateJavaBeanCode() throws Exception {

        // Starts empty, so when no generator returns code the response is still a success view
        // with an empty message.
        String msg="";
        String modelId = RequestUtil.getString("modelId");
        String appId = RequestUtil.getString("appId");
        String templateId = RequestUtil.getString("templateId");
        String packagePath = RequestUtil.getString("packagePath");

        // Each short class name is qualified as packagePath + "." + name, so packagePath
        // "com.demo" and controllerClassPath "UserRest" give "com.demo.UserRest"; a blank name
        // stays blank. A null packagePath becomes the text "null" through String.valueOf.
        String controllerClassPath = RequestUtil.getString("controllerClassPath");
        if(StringUtils.isNotBlank(controllerClassPath)) {
            controllerClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(controllerClassPath).toString();
        }
        String daoInterfaceClassPath = RequestUtil.getString("daoInterfaceClassPath");
        if(StringUtils.isNotBlank(daoInterfaceClassPath)) {
            daoInterfaceClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(daoInterfaceClassPath).toString();
        }
        String daoImplClassPath = RequestUtil.getString("daoImplClassPath");
        if(StringUtils.isNotBlank(daoImplClassPath)) {
            daoImplClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(daoImplClassPath).toString();
        }
        String modelBeanClassPath = RequestUtil.getString("modelBeanClassPath");
        if(StringUtils.isNotBlank(modelBeanClassPath)) {
            modelBeanClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(modelBeanClassPath).toString();
        }

        // All four names are checked before anything is generated, so one bad name stops the whole
        // request and no code is produced for the valid ones.
        if(!isClassName(controllerClassPath) || !isClassName(daoInterfaceClassPath)
                || !isClassName(daoImplClassPath) || !isClassName(modelBeanClassPath)) {
            return ViewUtil.getErrorView("类路径格式错误");
        }

        // The generators run in a fixed order (model bean, DAO interface, DAO implementation,
        // controller), and each later call is also given the qualified paths of the earlier ones.
        if(StringUtils.isNotBlank(modelBeanClassPath)) {
            String code = GenerateModelBeanCode.createModelBeanCode(appId, modelId, modelBeanClassPath, templateId, true);
            if(StringUtils.isNotBlank(code)) {
                // Plain assignment rather than +=, because this is the first possible entry; when
                // the model bean step is skipped or blank, later entries start the message with a
                // leading space.
                msg=new StringBuilder("成功生成代码:").append(modelBeanClassPath).toString();
            }
        }
        if(StringUtils.isNotBlank(daoInterfaceClassPath)) {
            String code = GenerateDaoBeanCode.createDaoBeanInterface(appId, modelId, daoInterfaceClassPath, modelBeanClassPath, templateId, true);
            if(StringUtils.isNotBlank(code)) {
                msg+=" 成功生成代码:"+daoInterfaceClassPath;
            }
        }
        if(StringUtils.isNotBlank(daoImplClassPath)) {
            // The implementation generator receives the interface path as well, even when that
            // path is blank because no interface was requested.
            String code = GenerateDaoBeanCode.createDaoBeanImplClass(appId, modelId, daoInterfaceClassPath, daoImplClassPath, modelBeanClassPath, templateId, true);
            if(StringUtils.isNotBlank(code)) {
                msg+=" 成功生成代码:"+daoImplClassPath;
            }
        }
        if(StringUtils.isNotBlank(controllerClassPath)) {
            // The controller generator takes all three other paths, so its output depends on which
            // of them were supplied.
            String code = GenerateControllerBeanCode.createControllerClass(appId, modelId,daoInterfaceClassPath, daoImplClassPath, controllerClassPath, modelBeanClassPath, templateId, true);
            if(StringUtils.isNotBlank(code)) {
                msg+=" 成功生成代码:"+controllerClassPath;
            }
        }
        // The message lists only the classes whose generator returned non-blank code; a blank
        // result is silently left out, not reported as an error.
        return ViewUtil.getSuccessView(msg);
    }

    /**
     * Only codeType is declared required, but the method also reads the model, app, template,
     * package and class-path parameters in the same way as generateJavaBeanCode.
     */
    @RestConfig(configName="根据数据模型预览代码",method="POST",url="/rest/core/modelconfigs/generateJavaCode/priviewcode")
    @Params({
            @Param(id="codeType",name="根据不同的codeType生成不同bean的代码",required = true)

    })
    public DocAndView generateDaoInterfaceBeanCode() throws Exception {

        // Stays empty when codeType matches none of the four names, which leads to the error view
        // below.
        String code="";
        String modelId = RequestUtil.getString("modelId");
        String appId = RequestUtil.getString("appId");
        String templateId = RequestUtil.getString("templateId");
        String packagePath = RequestUtil.getString("packagePath");
        String codeType = RequestUtil.getString("codeType");

        String controllerClassPath = RequestUtil.getString("controllerClassPath");
        if(StringUtils.isNotBlank(controllerClassPath)) {
            controllerClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(controllerClassPath).toString();
        }
        String daoInterfaceClassPath = RequestUtil.getString("daoInterfaceClassPath");
        if(StringUtils.isNotBlank(daoInterfaceClassPath)) {
            daoInterfaceClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(daoInterfaceClassPath).toString();
        }
        String daoImplClassPath = RequestUtil.getString("daoImplClassPath");
        if(StringUtils.isNotBlank(daoImplClassPath)) {
            daoImplClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(daoImplClassPath).toString();
        }
        String modelBeanClassPath = RequestUtil.getString("modelBeanClassPath");
        if(StringUtils.isNotBlank(modelBeanClassPath)) {
            modelBeanClassPath=new StringBuilder(String.valueOf(packagePath)).append(".").append(modelBeanClassPath).toString();
        }

        // Comparison ignores case, so "ModelBean" and "MODELBEAN" both select the model bean
        // generator; the four names are distinct, so at most one branch runs.
        if(codeType.equalsIgnoreCase("modelbean")) {
            code = GenerateModelBeanCode.createModelBeanCode(appId, modelId, modelBeanClassPath, templateId,false);
        }
        if(codeType.equalsIgnoreCase("daointerface")) {
            code = GenerateDaoBeanCode.createDaoBeanInterface(appId, modelId, daoInterfaceClassPath, modelBeanClassPath,templateId,false);
        }
        if(codeType.equalsIgnoreCase("daoimpl")) {
            code = GenerateDaoBeanCode.createDaoBeanImplClass(appId, modelId, daoInterfaceClassPath, daoImplClassPath, modelBeanClassPath, templateId,false);
        }
        if(codeType.equalsIgnoreCase("controllerbean")) {
            code = GenerateControllerBeanCode.createControllerClass(appId, modelId,daoInterfaceClassPath,daoImplClassPath,controllerClassPath, modelBeanClassPath,templateId,false);
        }
        // The generated source goes back under the "code" key of a JSON view; a blank result from
        // the chosen generator gives the "code generation error" view.
        Document doc = new Document();
        if(StringUtils.isNotBlank(code)) {
            doc.put("code",code);
            return ViewUtil.getJsonView(doc);

        }else{
            return ViewUtil.getErrorView("代码生成错误");
        }
    }

    /**
     * Blank input counts as valid, because blank means that class was not requested. Otherwise
     * SourceVersion.isName accepts only dotted identifiers with no keyword or literal parts:
     * "com.demo.UserRest" passes, "com.class.UserRest" and "null.UserRest" fail.
     */
    private static boolean isClassName(String classPath) {
        return StringUtils.isBlank(classPath) || SourceVersion.isName(classPath);
    }


}
