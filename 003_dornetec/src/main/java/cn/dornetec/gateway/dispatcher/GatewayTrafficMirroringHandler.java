/*
 * Sends a copy of the current request to a mirror backend named by the route's mirroring service
 * name. A base URL is resolved as in the main routing path: local service names or a
 * comma-separated URL list balanced through GatewayLoadBalanceHandler, or a single literal URL.
 * The target is built with GatewayRouterRuleHandler.getFullEndpointUrl, the route's header rules
 * are applied, and a ClientRequestEntry is filled from the request context. The call is handed an
 * okhttp Callback that only logs failures and closes responses, so the mirror's answer is
 * discarded.
 */
package cn.dornetec.gateway.dispatcher;

import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.client.RedirectRouterClient;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

/**
 * 功能说明:用于流量镜像转发
 **/
public class GatewayTrafficMirroringHandler {
    /**
     * 端点流量镜像转发
     * @param routerconfig
     * @param url
     * @param method
     * @throws Exception
     */
    public static void trafficMirroring(P_GatewayRouterConfig routerconfig,String url,String method) throws Exception{
        String endPointBaseUrl="";
        List<P_ServiceNameEntry> serviceNames=new ArrayList<>();
        P_ServiceNameEntry serviceNameEntry=null;
        String serviceName=routerconfig.getMirroringServiceName();
        // Anything not starting with "http:" or "https:" is treated as a logical service name; a
        // comma-separated URL list becomes balancing candidates, and a single URL is the base
        // itself.
        if(!serviceName.startsWith("http:") && !serviceName.startsWith("https:")){
            serviceNames= LocalServiceNameUtil.getLocalServiceNames(serviceName);
        }else{
            int spos=serviceName.indexOf(",");
            if(spos!=-1){
                String[] serviceUrl= StringUtils.split(serviceName,",");
                for(String serviceUrlItem:serviceUrl){
                    P_ServiceNameEntry serviceNameItem=new P_ServiceNameEntry();
                    serviceNameItem.setServiceBaseUrl(serviceUrlItem);
                    serviceNames.add(serviceNameItem);
                }
            }else{
                endPointBaseUrl=serviceName;
            }
        }
        if(AppContext.getDebug()){
            LogUtil.debug("所有匹配的服务实例:"+ JsonUtil.bean2Json(serviceNames));
        }
        if(serviceNames!=null && serviceNames.size()>0){
            serviceNameEntry=GatewayLoadBalanceHandler.getServiceNameEntry(routerconfig,serviceNames);
            if(serviceNameEntry!=null){
                endPointBaseUrl=serviceNameEntry.getServiceBaseUrl();
            }
        }else{
            serviceNameEntry=new P_ServiceNameEntry();
            serviceNameEntry.setServiceBaseUrl(serviceName);
        }
        if(StringUtils.isNotBlank(endPointBaseUrl)){
            boolean isRequestBody=false;
            // The trimmed body only decides whether POST carries a body; the untrimmed body is
            // what gets sent.
            String requestBody=AppContext.getRequestBody().trim();
            int connectionTimeOut=routerconfig.getConnectTimeout();
            String routerUrl=routerconfig.getRealRouterUrl();
            if(StringUtils.isBlank(routerUrl)){
                routerUrl=routerconfig.getRouterUrl();
            }
            String redirectUrl=GatewayRouterRuleHandler.getFullEndpointUrl(url,endPointBaseUrl,
                    routerUrl,routerconfig.getPerfixPath(),routerconfig.getAddRuleUrlFlag());
            HashMap<String,String> headersMap= RequestUtil.getHeaders();
            RedirectRouterClient.filterHttpHeader(headersMap,routerconfig.getTransferHeader());
            RedirectRouterClient.addHttpHeader(headersMap,routerconfig.getAddTransferHeader());//支持添加传输Header
            String requestContentType= RequestUtil.getContentType(headersMap);
            if(method.equalsIgnoreCase("post")){
                if(StringUtils.isNotBlank(requestBody)){//如果存在内容
                    isRequestBody=true;
                }
            }else if(method.equalsIgnoreCase("delete") || method.equalsIgnoreCase("put")){
                // Unlike the main routing path, DELETE and PUT send a raw body only for exactly
                // "application/json;charset=UTF-8" or "application/xml", ignoring case; e.g. plain
                // "application/json" does not qualify.
                if(requestContentType.equalsIgnoreCase("application/json;charset=UTF-8") ||
                        requestContentType.equalsIgnoreCase("application/xml")){
                    isRequestBody=true;
                }
            }
            // Route state "D" logs the mirror target before sending.
            if(routerconfig.getState().equals("D")) {
                LogUtil.info("准备转发流量镜向到="+redirectUrl);
            }
            // Query and form parameters of the current request travel with the mirrored call, and
            // a trace id is requested on it.
            Map<String,String> urlParamsMap=AppContext.getInGetParamsMap();
            Map<String,String> postParamsMap=AppContext.getInPostParamsMap();
            ClientRequestEntry clientRequestEntry= ClientUtil.getClientRequestEntry();
            clientRequestEntry.setUrl(redirectUrl);
            clientRequestEntry.setMethod(method);
            clientRequestEntry.setRequestBodyFlag(isRequestBody);
            clientRequestEntry.setHeadersMap(headersMap);
            // The route's connect timeout is reused as the read timeout of the mirrored call.
            clientRequestEntry.setReadTimeOut(connectionTimeOut);
            clientRequestEntry.setUrlParamsMap(urlParamsMap);
            clientRequestEntry.setPostParamsMap(postParamsMap);
            clientRequestEntry.setRequestBodyStr(AppContext.getRequestBody());
            clientRequestEntry.setAddTraceId(true);
            clientRequestEntry.setDebug(AppContext.getDebug());
            // For PUT or DELETE whose body is not sent raw, the body is parsed as "a=1&b=2" form
            // text into a new map that replaces the context's post params. Pieces without '=' are
            // skipped, a value keeps any later '=' (e.g. "x=a=b" gives x -> "a=b"), and a repeated
            // name keeps its last value.
            if((method.equalsIgnoreCase("put") || method.equalsIgnoreCase("delete")) && !isRequestBody){
                //不作为body发送时，把body按表单参数解析
                HashMap<String, String> newPostParamsMap = new HashMap<>();
                String[] params=StringUtils.split(clientRequestEntry.getRequestBodyStr(),"&");
                for(String postItemStr:params){
                    int spos=postItemStr.indexOf("=");
                    if(spos==-1){
                        continue;
                    }
                    String fdName=postItemStr.substring(0,spos);
                    String fdValue=postItemStr.substring(spos+1,postItemStr.length());
                    newPostParamsMap.put(fdName,fdValue);
                }
                clientRequestEntry.setPostParamsMap(newPostParamsMap);
            }
            // The callback logs failures with the target URL, and closes any response unread so
            // its connection is released.
            ClientUtil.connectionUrl(clientRequestEntry, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.info("流量镜调用失败="+call.request().url()+" 原因 :"+e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(response!=null){
                        response.close();//关闭响应
                    }
                }
            });
        }else{
            // Thrown when no base URL was resolved; the routing path catches it and only logs the
            // message.
            throw new Exception("流量镜向服务实例不存在或者负载均衡算法没有返回一个服务实例对像!");
        }
    }
}
