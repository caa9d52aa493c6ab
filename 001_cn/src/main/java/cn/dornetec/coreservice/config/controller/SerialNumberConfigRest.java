/*
 * Hands out new serial numbers over REST. getSerialNumber asks SerialNumberUtil for the next
 * number of the given type within the given app and returns it as the serialNumber field of a JSON
 * view.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * 系统标准流水号服务类
 * <p>Title: SerialNumberConfigRest</p>
 *
 */
@BeanConfig(appId = "core", beanId = "SerialNumberConfigRest", beanName = "系统标准流水号服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/serialnumber")
public class SerialNumberConfigRest {

	@RestConfig(configName="获取一个新的流水号",method="GET",url="/new")
	@Params({
		@Param(id="appId",name="应用Id",required=true),
		@Param(id="type",name="流水号类型",required=true)
	})
    public DocAndView getSerialNumber(String appId,String type) throws Exception{
		// Each call requests a fresh number; this class keeps no state of its own between calls.
		String serialNumber = SerialNumberUtil.getNewSerialNumber(appId, type);
		return ViewUtil.getJsonView().put("serialNumber", serialNumber);
    }
	
}
