package cn.dornetec.gateway.base;

import cn.dornetec.framework.view.base.DocAndView;

/**
 * 获取到远程数据后进行过滤处理
 * 
 *
 */
public interface IGatewayDataFilters {
	/**
	 * 返回请求的远程数据，字符串类型
	 * @param data
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public String run(String data,DocAndView view) throws Exception;
}
