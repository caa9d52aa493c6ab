/*
 * Forwards a client request matched by a gateway route to a backend and returns the backend's
 * response. handleRouterConfig first resolves a base URL from one of three sources: the route's
 * service name or URL list (through GatewayLoadBalanceHandler), a "serviceName#" binding, or a
 * cached services config. It then builds the target with getFullEndpointUrl, filters and adds
 * headers, decides whether the body is sent, optionally derives Hystrix settings from a security
 * rule, and calls the redirect client. After a successful call it may rewrite a redirect Location
 * header and start traffic mirroring, whose failures are only logged. Body, headers and the debug
 * flag come from the per-request AppContext and RequestUtil.
 */
package cn.dornetec.gateway.dispatcher;

import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.client.RedirectAPIClient;
import cn.dornetec.framework.client.RedirectRouterClient;
import cn.dornetec.framework.client.hystrix.HystrixPropertiesEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;
import cn.dornetec.gateway.config.service.GatewayServicesCacheUtil;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 功能说明:处理网关路由配置
 **/
public class GatewayRouterRuleHandler {
    /**
     * 处理请求端点
     * @param url
     * @param method
     * @return
     * @throws Exception
     */
    public static ClientResponseEntry handleRouterConfig(P_GatewayRouterConfig routerconfig,String url,String method) throws Exception{
        // Stays empty unless one of the branches below resolves a base URL; an empty value ends in
        // the exception at the bottom.
        String endPointBaseUrl="";
        List<P_ServiceNameEntry> serviceNames=new ArrayList<>();
        String bindServicesConfigId=routerconfig.getBindServicesConfigId();
        String serviceNameOrUrl=routerconfig.getServiceName();
        // Without a bound services config, the route's serviceName field holds either a logical
        // service name or one or more literal http(s) base URLs.
        if (StringUtils.isBlank(bindServicesConfigId)) {
            if(!serviceNameOrUrl.startsWith("http:") && !serviceNameOrUrl.startsWith("https:")){
                serviceNames= LocalServiceNameUtil.getLocalServiceNames(serviceNameOrUrl);
            }else{
                int spos=serviceNameOrUrl.indexOf(",");
                if(spos!=-1){
                    String[] serviceUrl= StringUtils.split(serviceNameOrUrl,",");
                    for(String serviceUrlItem:serviceUrl){
                        P_ServiceNameEntry serviceNameItem=new P_ServiceNameEntry();
                        serviceNameItem.setServiceBaseUrl(serviceUrlItem);
                        serviceNames.add(serviceNameItem);
                    }
                }else{
                    endPointBaseUrl=serviceNameOrUrl;
                }
            }
            if(AppContext.getDebug()){
                LogUtil.debug("所有匹配的服务实例:"+ JsonUtil.bean2Json(serviceNames));
            }
            // The null check matters because the service-name lookup replaces the initially empty
            // list with whatever it returns.
            if(serviceNames!=null && serviceNames.size()>0){
                P_ServiceNameEntry serviceNameEntry=GatewayLoadBalanceHandler.getServiceNameEntry(routerconfig,serviceNames);
                if(serviceNameEntry!=null){
                    endPointBaseUrl=serviceNameEntry.getServiceBaseUrl();
                }
            }
        } else {
            // A "serviceName#name" binding resolves the base URL from the text after the first
            // '#', and the route's serviceName field is appended as a path; e.g.
            // "serviceName#order" with serviceName "/api" gives that service's base URL plus
            // "/api".
            if(bindServicesConfigId.startsWith("serviceName#")){//采用服务名
                String serviceName= StringUtils.substringAfter(bindServicesConfigId,"#");
                String servicesBaseUrl=LocalServiceNameUtil.getBaseUrlByBalanceConfigId(serviceName,serviceNameOrUrl,routerconfig.getLoadBalanceId());
                endPointBaseUrl=servicesBaseUrl+serviceNameOrUrl;
            } else {
                // Any other binding id is a key into the cached services configs. A missing
                // config, or one with status 0, aborts with an exception carrying the not-found
                // text or the configured stop message.
                P_GatewayServicesEntry servicesConfig = GatewayServicesCacheUtil.getServicesConfigFromCache(bindServicesConfigId);
                if (servicesConfig == null) {
                    throw new Exception(RedirectAPIClient.getNotFoundSerivcesConfig()+"("+bindServicesConfigId+")");
                }
                if (servicesConfig.getStatus() == 0) {
                    throw new Exception(servicesConfig.getStopmsg());
                }else{
                    String servicesBaseUrl=RedirectAPIClient.getServicesUrlByBalanceId(servicesConfig,routerconfig.getLoadBalanceId());
                    endPointBaseUrl=servicesBaseUrl+serviceNameOrUrl;
                }
            }
        }
        if(StringUtils.isNotBlank(endPointBaseUrl)){
            boolean isRequestBody=false;
            String requestBody=AppContext.getRequestBody();
            int connectionTimeOut=routerconfig.getConnectTimeout();
            // The real router URL takes precedence over the configured router URL. It drives the
            // path trimming in getFullEndpointUrl and serves as the default Hystrix command key.
            String routerUrl=routerconfig.getRealRouterUrl();
            if(StringUtils.isBlank(routerUrl)){
                routerUrl=routerconfig.getRouterUrl();
            }
            String redirectUrl=getFullEndpointUrl(url,endPointBaseUrl,routerUrl,
                    routerconfig.getPerfixPath(),routerconfig.getAddRuleUrlFlag());
            // Headers are copied from the current request and filtered to the route's transfer
            // list before the configured extra headers are added, so the filter runs before the
            // extra headers exist.
            HashMap<String,String> headersMap= RequestUtil.getHeaders();
            if(AppContext.getDebug()) {
                LogUtil.debug("所有Client请求头headersMap==" + JsonUtil.map2json(headersMap));
            }
            RedirectRouterClient.filterHttpHeader(headersMap,routerconfig.getTransferHeader());
            RedirectRouterClient.addHttpHeader(headersMap,routerconfig.getAddTransferHeader());//支持添加传输Header
            if(AppContext.getDebug()) {
                LogUtil.debug("过滤后转发到后端服务的Header:" + JsonUtil.map2json(headersMap));
            }
            String requestContentType= RequestUtil.getContentType(headersMap);
            // POST marks a body only when the raw body is non-blank. DELETE and PUT mark one only
            // when the content type starts with "application/". Any other method never sends a
            // body.
            if(method.equalsIgnoreCase("post")){
                if(StringUtils.isNotBlank(requestBody)){//如果存在内容
                    isRequestBody=true;
                }
            }else if(method.equalsIgnoreCase("delete") || method.equalsIgnoreCase("put")){
                //目前仅仅发送application/ 内容
                if (requestContentType.toLowerCase().startsWith("application/")) {
                    isRequestBody = true;
                }
            }
            // When a security rule matches this URL for the given rule type, its properties are
            // copied into Hystrix settings. The group is the route name, the command key falls
            // back to the router URL, and the thread-pool key is the rule's own command key. With
            // no matching rule the settings stay null.
            GatewaySecurityConfigEntry securityConfigEntry=
                    SecurityRuleConfigUtil.getSecurityRuleConfigByUrl(url,8);
            HystrixPropertiesEntry hystrixPropertiesEntry=null;
            if(securityConfigEntry!=null){
                hystrixPropertiesEntry=new HystrixPropertiesEntry();
                BeanUtils.copyProperties(hystrixPropertiesEntry,securityConfigEntry);
                hystrixPropertiesEntry.setGroupName(routerconfig.getRouterName());
                if(StringUtils.isBlank(hystrixPropertiesEntry.getCommandKey())){
                    hystrixPropertiesEntry.setCommandKey(routerUrl);
                }
                hystrixPropertiesEntry.setThreadPoolKey(securityConfigEntry.getCommandKey());
            }
            try {
                ClientResponseEntry clientResponseEntry = RedirectRouterClient.routerRedirectToUrl(hystrixPropertiesEntry,redirectUrl,
                        method, isRequestBody, headersMap, connectionTimeOut,
                        routerconfig.getRetryNum(),routerconfig.getRetrySleep(),
                        routerconfig.getResponseBodyStreamFlag(),
                        routerconfig.getAddTrace(), routerconfig.getUserId(), routerconfig.getPassword(),
                        routerconfig.getRedirectType(),routerconfig.getRequestBodyStreamFlag());
                if (clientResponseEntry.getRedirect()) {//做一次重定向提示
                    String rUrl = clientResponseEntry.getRedirectUrl();
                    if (!ConfigUtil.getConfig("gateway.return.location.full").equals("false")) {//网关返回完整的地址定向地址
                        if (rUrl.startsWith(endPointBaseUrl)) {
                            rUrl = rUrl.substring(Math.min(endPointBaseUrl.length() + 1, rUrl.length()), rUrl.length());
                        }
                        if (StringUtils.isNotBlank(routerconfig.getRedirectBaseUrl())) {//如果有配置专用的网关附加定向地址
                            rUrl = routerconfig.getRedirectBaseUrl() + rUrl;
                        }
                        clientResponseEntry.getHeaders().put("Location", rUrl);
                    }
                }
                //检查是否支持流量镜像转发功能
                String mirroringServiceName=routerconfig.getMirroringServiceName();
                // Mirroring starts only after the main call succeeded, and its exceptions are
                // logged at info level, so they never change the response returned here.
                if(StringUtils.isNotBlank(mirroringServiceName)){//异步流量镜像转发至其它服务实例
                    try {
                        GatewayTrafficMirroringHandler.trafficMirroring(routerconfig,url,method);
                    }catch (Exception e){
                        LogUtil.info(e.getMessage());
                    }
                }
                return clientResponseEntry;
            }catch (Exception e){
                // Route state "D" adds full exception logging. In every case the message is logged
                // and the same exception is rethrown to the caller.
                if(routerconfig.getState().equals("D")) {
                    ExceptionUtil.log(e);//开启调试时进行
                }
                LogUtil.info("路由转发时出错:"+e.getMessage());
                throw e;
            }
        }else{
            // Reached when no base URL was resolved, e.g. an empty candidate list or a chosen
            // instance with a blank base URL.
            throw new Exception("路由("+routerconfig.getRouterName()+")绑定的服务实例不存在或者负载均衡算法没有返回一个服务实例对像!");
        }
    }

    /**
     * 取得目标完整节点URL
     * @param requestUrl 客户端请求地址
     * @param endPointBaseUrl
     * @param ruleUrl
     * @param perfixPath
     * @param addRuleUrlFlag
     * @return
     */
    public static String getFullEndpointUrl(String requestUrl,String endPointBaseUrl,String ruleUrl,String perfixPath,boolean addRuleUrlFlag){
        // The target is base URL plus prefix path plus a tail taken from the client path. With
        // addRuleUrlFlag the whole request URL is the tail; otherwise only the part after the
        // rule's last literal folder is used.
        String redirectUrl="";
        //网关路由规则配置中routerUrl的地址如果不是固定的而是通过正则表式映时，会生成/** 结尾的模式，
        //此时转发后续的路径不能为固定的ruleUrl，要去除路由配置最前面的部份路径，后面不带后续的路径才正确。
        if(addRuleUrlFlag) {
            redirectUrl = endPointBaseUrl + perfixPath + requestUrl;//拼接成完整的转发接口地址
        }else{
            int spos=ruleUrl.lastIndexOf("/*");//  /api/tree/**
            if(spos!=-1){
               String startUrl=ruleUrl.substring(0,spos);//  /api/tree
               spos=startUrl.lastIndexOf("/");
               if(spos!=-1){
                   String lastFolderUrl=startUrl.substring(spos,startUrl.length()); // /tree
                   spos=requestUrl.indexOf(lastFolderUrl);// /api/tree/100
                   int startPos=spos+lastFolderUrl.length();
                   int endPos=requestUrl.length();
                   String extPath="";
                   // When nothing follows the folder, e.g. request "/api/tree", the whole request
                   // URL becomes the tail instead.
                   if(endPos>startPos){
                      extPath= requestUrl.substring(startPos, endPos);//截取后部份路径
                   }else{
                      extPath= requestUrl;//请求路径扩有在路径中，所以不进行截取
                   }
                   redirectUrl = endPointBaseUrl + perfixPath + extPath;//拼接成完整的转发接口地址
               }else{
                   // A wildcard with no '/' before it leaves no folder to match, so no tail is
                   // added.
                   redirectUrl = endPointBaseUrl + perfixPath;//拼接成完整的转发接口地址
               }
            }else{
                redirectUrl = endPointBaseUrl + perfixPath;//拼接成完整的转发接口地址
            }
        }
        return redirectUrl;
    }
}
