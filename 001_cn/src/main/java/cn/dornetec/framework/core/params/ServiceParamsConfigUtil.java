/*
 * Produces a sample JSON for the configured API method by finding the bean's public method with
 * that name and serializing a default-constructed instance of its return type.
 */
package cn.dornetec.framework.core.params;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.JsonUtil;

import java.lang.reflect.Method;

/**
 * API的参数配置
 */
public class ServiceParamsConfigUtil {

	/**
	 * API方法返回的JavaBean的输出示例(其默认值的JSON);返回视图、字符串或基本类型的方法,及找不到的方法为{}
	 */
	public static String getServiceReturnTypeParams(P_ActionUrlConfigEntry serviceConfig) throws Exception {
		Object bean = BeanFactory.getBean(serviceConfig.getBeanId());
		if (bean != null) {
			for (Method method : bean.getClass().getMethods()) {
				Class<?> returnType = method.getReturnType();
				// The first public method with the name wins, so overloads are not told apart.
				// Primitives, java.* types and types under the framework's view package give {}.
				if (method.getName().equals(serviceConfig.getBeanMethodName()) && !returnType.isPrimitive() && !returnType.getName().startsWith("java.")
						&& !returnType.getName().startsWith("cn.dornetec.framework.view.")) {
					// The return type needs an accessible no-argument constructor; if it has none,
					// the exception reaches the caller.
					return JsonUtil.toJson(returnType.getDeclaredConstructor().newInstance());
				}
			}
		}
		return "{}";
	}
}
