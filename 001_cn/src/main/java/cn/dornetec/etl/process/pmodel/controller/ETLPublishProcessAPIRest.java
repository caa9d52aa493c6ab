/*
 * Publishes an ETL process as a REST API by registering an action URL config that routes calls to
 * the ETLExecuteProcessRest bean. publishProcessService rejects a URL and method pair that is
 * already taken, then picks the bean method from the upload and async flags. It fills the config
 * with fixed defaults plus the request values and adds a request template suited to the HTTP
 * method. Finally it saves the config through actionDao.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLPublishProcessAPIRest", beanName = "把ETL流程发布为API服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process")
public class ETLPublishProcessAPIRest {

    /**
     * Checks URL and method uniqueness and stores the new action config.
     */
    private IActionUrlConfigDao actionDao;

    @RestConfig(configName = "ETL流程发布服务", method = "POST", url = "/publish")
    @Params({//全局配置参数
            @Param(id = "appId", name = "应用Id", defaultValue = "esb", required = true),
            @Param(id = "categoryId", name = "所属分类Id", required = false),
            @Param(id = "processId", name = "流程processId", required = true),
            @Param(id = "url", name = "url", required = true),
            @Param(id = "method", name = "method", required = true),
            @Param(id = "configName", name = "API的名称", required = true),
            @Param(id = "requestBodyFlag", name = "参数类型", required = false),
            @Param(id = "remark", name = "备注", required = false),
            @Param(id = "returnData", name = "1表示返回结果数据,0表示否", required = false),
            @Param(id = "asyncStartFlag", name = "false同步模式,true异步模式", defaultValue = "false", required = false),
            @Param(id = "uploadFileFlag", name = "是表示可以上传附件", defaultValue = "false", required = false),
    })
    public DocAndView publishProcessService(String appId, String categoryId, String processId, String url, String method, String configName, boolean requestBodyFlag,
                                            String remark, String returnData, boolean asyncStartFlag, boolean uploadFileFlag) throws Exception {
        // The duplicate check covers the URL and method together, so the same URL may still be
        // published under a different method.
        if (actionDao.isExistByMapUrlAndMethodType(url, method)) {
            return ViewUtil.getErrorView("API的URL已经存在,发布失败!");
        }
        String beanId = "ETLExecuteProcessRest";
        String beanMethodName = "";
        // Four targets: upload with async gives asyncUploadFile, upload alone gives uploadfile,
        // async alone gives asyncStartProcess, and neither gives startProcess.
        if (uploadFileFlag) {
            beanMethodName = "uploadfile";
            if (asyncStartFlag) {//异步返回
                beanMethodName = "asyncUploadFile";
            }
        } else {
            beanMethodName = "startProcess";
            if (asyncStartFlag) {//异步返回
                beanMethodName = "asyncStartProcess";
            }
        }

        P_ActionUrlConfigEntry serviceObj = new P_ActionUrlConfigEntry();
        serviceObj.setProcessId(processId);
        serviceObj.setProduces("application/json;charset=utf-8");
        // Only upload APIs declare a multipart/form-data body; responses are always declared as
        // JSON in UTF-8.
        if (uploadFileFlag) {//需要上传附件
            serviceObj.setConsumes("multipart/form-data");
        }
        serviceObj.setEffectiveUser("");
        serviceObj.setMockResponseConfigId("");
        // The API is saved with state "1" and config type REST, and is bound to this process
        // through processId.
        serviceObj.setState("1");
        serviceObj.setCategoryId(categoryId);
        serviceObj.setRemark("");
        serviceObj.setAppId(appId);
        serviceObj.setMapUrl(url);
        serviceObj.setConfigName(configName);
        serviceObj.setConfigType("REST");
        serviceObj.setMethodType(method);
        serviceObj.setBeanId(beanId);

        serviceObj.setBeanMethodName(beanMethodName);
        serviceObj.setTransaction(true);
        serviceObj.setLogType(2);
        serviceObj.setScsPlugConfig("");
        serviceObj.setRequestBodyFlag(requestBodyFlag);
        serviceObj.setResponseSample("");
        // The caller's remark replaces the empty remark set above.
        serviceObj.setRemark(remark);
        // The new config id comes from SerialNumberUtil, called with this appId and "API".
        serviceObj.setConfigId(SerialNumberUtil.getNewSerialNumber(appId, "API"));
        //扩展属性：是否返回数据
        serviceObj.setExtAttribute(returnData);

        // GET APIs declare a single transactionId string parameter; other methods instead get the
        // sample JSON body {"transactionId":"","data":[]}.
        if (method.equalsIgnoreCase("get")) {
            List<P_ActionUrlParamsConfigEntry> paramsBeans = new ArrayList<>();
            P_ActionUrlParamsConfigEntry actionUrlParamsConfigEntry = new P_ActionUrlParamsConfigEntry();
            actionUrlParamsConfigEntry.setFieldId("transactionId");
            actionUrlParamsConfigEntry.setFieldType("String");
            actionUrlParamsConfigEntry.setFieldName("事务Id");
            paramsBeans.add(actionUrlParamsConfigEntry);
            serviceObj.setParamsBeans(paramsBeans);
        } else {
            Document paramsDoc = new Document();
            paramsDoc.put("transactionId", "");
            paramsDoc.put("data", new ArrayList<>());
            serviceObj.setRequestBodySampleStr(paramsDoc.toJson());
        }
        // The config is saved with descriptive operation texts; the success view is returned only
        // if save completes without throwing.
        actionDao.save(serviceObj, "发布API", "从ETL流程中创建API");
        return ViewUtil.getSuccessView("数据接口创建成功");
    }

}
