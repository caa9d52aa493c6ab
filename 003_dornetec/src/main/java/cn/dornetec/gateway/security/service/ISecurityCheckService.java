package cn.dornetec.gateway.security.service;

import cn.dornetec.framework.view.base.DocAndView;

import java.util.HashMap;

/**
 * 接口安全性检测服务接口
 */
public interface ISecurityCheckService {
    /**
     * @param actionDirection IN(调用前进行安全性检测),OUT(调用后进行安全性检测)
     */
    public DocAndView execute(int requestType, String requestUrl,
                              DocAndView docAndView, HashMap<String, Object> paramsMap,
                              String actionDirection);
}
