/*
 * Demo data filter that adds one response header and passes the body through unchanged.
 */
package cn.dornetec.gateway.strategy.filters;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.base.IGatewayDataFilters;

@BeanConfig(appId = "gateway", beanId = "GatewayDataFiltersDemo", beanName = "数据过滤器插件Demo", beanType = "Plugin")
public class GatewayDataFiltersDemo implements IGatewayDataFilters {

	@Override
	public String run(String body, DocAndView docAndView) throws Exception {
		//在数据过滤器中可通过body参数获取到当前所返回的数据，此处仅追加一个响应头
		docAndView.getResponseHeader().put("user-test", "000001002");
		// Returning the body as given leaves the response data untouched; only the header map is
		// altered.
		return body;
	}

}
