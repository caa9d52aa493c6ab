/*
 * Registers REST endpoints from the public methods of BeanConfig classes that carry RestConfig.
 * Classes come from the same discovery paths that ScanBeanConfig uses. scanRestConfigByClass
 * builds a P_ActionUrlConfigEntry for each annotated method and passes it, with the Method, to
 * ControllerDispatcher.register. The entry refers to the bean only by its beanId. Both scan entry
 * points sum the per-class counts into a message.
 */
package cn.dornetec.framework.core.scan;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.dispatcher.ControllerDispatcher;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描JavaBean中标注了@RestConfig的方法,注册为REST服务。服务的url为类上@RestConfig的url加方法上的url
 */
public class ScanRestConfig {

	/**
	 * 扫描classpath中的REST服务,appId不为空时只注册这个应用的服务
	 */
	public static String scanService(String appId) {
		int i = 0;
		for (Class<?> cls : ScanBeanConfig.scanClasses(BeanConfig.class)) {
			if (StringUtils.isBlank(appId) || appId.equals(cls.getAnnotation(BeanConfig.class).appId())) {
				i += scanRestConfigByClass(cls, appId);
			}
		}
		return "共扫描注册(" + i + ")个REST服务";
	}

	public static String scanRestConfigFromJarFile(String jarPath) throws Exception {
		int i = 0;
		for (Class<?> cls : ScanBeanConfig.listJarClasses(jarPath)) {
			if (cls.isAnnotationPresent(BeanConfig.class)) {
				// Jar scanning has no app filter and passes an empty appId.
				i += scanRestConfigByClass(cls, "");
			}
		}
		return "共扫描注册(" + i + ")个REST服务";
	}

	/**
	 * 注册一个JavaBean的REST服务,返回注册的个数
	 */
	public static int scanRestConfigByClass(Class<?> cls, String appId) {
		BeanConfig beanConfig = cls.getAnnotation(BeanConfig.class);
		RestConfig classConfig = cls.getAnnotation(RestConfig.class);
		// The class-level url is joined to the method url by plain concatenation, with no slash
		// added: "/user" + "/list" gives "/user/list".
		String prefixUrl = classConfig == null ? "" : classConfig.url();
		int i = 0;
		// getMethods returns only public methods, including inherited ones, so an annotated
		// non-public method is never registered.
		for (Method method : cls.getMethods()) {
			RestConfig restConfig = method.getAnnotation(RestConfig.class);
			if (restConfig == null) {
				continue;
			}
			P_ActionUrlConfigEntry obj = new P_ActionUrlConfigEntry();
			obj.setConfigName(restConfig.configName());
			obj.setMapUrl(prefixUrl + restConfig.url());
			obj.setMethodType(restConfig.method().toUpperCase());
			// The id combines the upper-cased HTTP method and the full url, e.g. "get" on
			// "/user/list" gives "GET:/user/list".
			obj.setConfigId(obj.getMethodType() + ":" + obj.getMapUrl());
			obj.setBeanId(beanConfig.beanId());
			obj.setBeanMethodName(method.getName());
			obj.setAppId(beanConfig.appId());
			RestAuthType authType = method.getAnnotation(RestAuthType.class);
			// Auth type defaults to 1 when the annotation is absent; a non-numeric value throws
			// NumberFormatException and stops registration of this class.
			obj.setAuthType(authType == null ? 1 : Integer.parseInt(authType.value()));
			obj.setRequestBodyFlag(method.isAnnotationPresent(RestRequestBody.class));
			ControllerDispatcher.register(obj, method);
			i++;
		}
		return i;
	}
}
