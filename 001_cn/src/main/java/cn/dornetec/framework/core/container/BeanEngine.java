/*
 * Calls a bean method by name through reflection. call turns a Class or beanId into an instance
 * via BeanFactory, then invokeMethod runs the first public method whose name, parameter count and
 * argument types match.
 */
package cn.dornetec.framework.core.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

/**
 * 按方法名调用JavaBean的方法
 */
public class BeanEngine {

	/**
	 * @param bean JavaBean,或其beanId,或其类
	 */
	public static Object call(Object bean, String methodName, Object... params) throws Exception {
		if (bean instanceof Class) {
			bean = BeanFactory.getBean((Class<?>) bean);
		} else if (bean instanceof String) {
			Object beanObj = BeanFactory.getBean((String) bean);
			if (beanObj == null) {
				throw new Exception("JavaBean(" + bean + ")不存在!");
			}
			bean = beanObj;
		}
		return invokeMethod(bean, methodName, params);
	}

	/** 调用名为methodName且参数个数与类型与params相符的公共方法,params为null时为无参数 */
	public static Object invokeMethod(Object bean, String methodName, Object[] params) throws Exception {
		Object[] args = params == null ? new Object[0] : params;
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.length
					&& ClassUtils.isAssignable(ClassUtils.toClass(args), method.getParameterTypes(), true)) {
				try {
					return method.invoke(bean, args);
				} catch (InvocationTargetException e) {
					// Unwraps the method's own exception so callers see it directly; an Error
					// stays wrapped in the InvocationTargetException.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(bean.getClass().getName() + "." + methodName);
	}
}
