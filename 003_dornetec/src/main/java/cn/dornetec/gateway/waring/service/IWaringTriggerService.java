package cn.dornetec.gateway.waring.service;

import cn.dornetec.framework.view.base.DocAndView;

import java.util.HashMap;

/**
 * 网关预警触发器: 每次请求完成后检测是否满足其类型的预警规则
 */
public interface IWaringTriggerService {
	/**
	 * @param requestType 1为服务(按服务id),2为网关路由的URL(按URL的hashCode)
	 * @param currentResponseTime 本次请求的响应时间(毫秒)
	 * @param docAndView 本次请求的结果视图
	 */
	public void execute(int requestType, long currentResponseTime, String requestUrl, DocAndView docAndView, HashMap<String, Object> paramsMap);
}
