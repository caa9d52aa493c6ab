/*
 * Data filter that cuts the response body down to the text between its first "=" and the first ";"
 * after it.
 */
package cn.dornetec.gateway.strategy.filters;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.base.IGatewayDataFilters;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId = "testdddd", beanId = "GatewayDataFiltersIP", beanName = "IP数据裁剪2222", beanType = "Plugin")
public class GatewayDataFiltersIP implements IGatewayDataFilters {

	@Override
	public String run(String body, DocAndView docAndView) throws Exception {
		//只保留body中第一个"="与其后第一个";"之间的内容
		body = StringUtils.substringBetween(body, "=", ";");
		return body;
	}

}
