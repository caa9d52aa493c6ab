/*
 * Demo data-warning plugin that prints the request document, the raw request body and the response
 * document. It returns 1 to raise a warning when the request's "total" exceeds 3, and 0 otherwise.
 */
package cn.dornetec.gateway.strategy.filters;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.gateway.base.IGatewayDataWaring;

import org.bson.Document;

@BeanConfig(appId = "gateway", beanId = "GatewayBusinessDataDemo", beanName = "数据检测预警插件Demo", beanType = "Plugin")
public class GatewayBusinessDataDemo implements IGatewayDataWaring {

	@Override
	public int run(Document requestDoc, Document responseDoc) throws Exception {
		PrintUtil.o("数据检测预警,请求Post数据为:"+requestDoc.toJson());
		PrintUtil.o("数据检测预警,请求Body数据为:"+AppContext.getRequestBody());
		PrintUtil.o("数据检测预警,响应数据为:"+responseDoc.toJson());
		
		//请求数据中的total大于3时触发预警(返回1)，否则返回0
		if (requestDoc.getInteger("total",0)>3) {
			 return 1;
		}
		return 0;
	}

}
