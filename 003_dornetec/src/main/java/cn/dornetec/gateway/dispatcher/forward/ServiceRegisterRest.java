/*
 * Gateway endpoints that forward the current request to the backend API registered for the route
 * through RedirectAPIClient.forward. Both endpoints labelled as expired simply call redirectUrl.
 * When forwarding throws, the configured mock body is returned with status 200. If the mock id
 * points to no entry, an error view with 500 is returned. Without a mock id, the error view
 * carries the exception message.
 */
package cn.dornetec.gateway.dispatcher.forward;

import cn.dornetec.framework.client.RedirectAPIClient;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
* 功能：本类在处理注册的网关URL解析后，实现注册Rest服务的代理转发处理
*/
@BeanConfig(appId="base", beanId="ServiceRegisterRest",
        beanName="注册服务调度处理器",beanType="Controller",
        autowired=false,singleton=true,hotMode=false)
public class	ServiceRegisterRest {

    /**
     * The DAO is looked up once from BeanFactory when the class initializes, not injected, since
     * this bean is declared with autowired=false.
     */
    private static IMockResponseConfigDao responseConfigDao = BeanFactory.getBean(IMockResponseConfigDao.class);

    //请求参数与Header向后传递
    @RestHelp("透传参数(包含Headers,已过期)")
    public DocAndView allParameterTransmission() throws Exception {
        return redirectUrl();
    }

    //只传递URI请求参数
    @RestHelp("透传参数(不含Headers,已过期)")
    public DocAndView queryParameterTransmission() throws Exception {
        return redirectUrl();
    }

    /**
     * 功能：转发请求到后端注册的API,出错时返回模拟响应或错误信息
     * @return
     * @throws Exception
     */
    @RestHelp("转发请求到后端注册的API")
    public DocAndView redirectUrl() throws Exception {
        DocAndView dv = null;
        //预防万一,加上异常
        try{
            // Any exception from forwarding lands in the catch block; an error response the client
            // returns normally is passed on as the view.
            dv = RedirectAPIClient.forward(AppContext.getServiceConfig(),true);
        }catch(Exception ex){
            ExceptionUtil.log(ex);
            String mockConfigId = AppContext.getServiceConfig().getMockResponseConfigId();
            if(StringUtils.isNotBlank(mockConfigId)){
                String mockResponseConfigId = AppContext.getServiceConfig().getMockResponseConfigId();
                P_MockResponseConfigEntry mockResponseConfigObj = responseConfigDao.getById(mockResponseConfigId);
                if(mockResponseConfigObj == null){
                    // A mock id that points to no stored entry becomes an error view with status
                    // 500.
                    dv = ViewUtil.getErrorView("本接口指定的模拟响应配置不存在,请在API配置中重新选择!");
                    dv.setResponseCode(500);
                }else{
                    String responseBody = mockResponseConfigObj.getResponseBody();
                    // Unlike the WebService forwarder's JSON view, the mock body goes out through
                    // the redirect view with status 200.
                    dv = ViewUtil.getApiRedirectView(responseBody);
                    dv.setResponseCode(200);
                }
            }else{
                dv = ViewUtil.getErrorView("调用后端API时出错:"+ex.getMessage(),500,500);
            }
        }
        return dv;
    }
}
