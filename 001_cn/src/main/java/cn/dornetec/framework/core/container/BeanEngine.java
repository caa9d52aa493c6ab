package cn.dornetec.framework.core.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 按方法名调用容器中JavaBean的方法
 */
public class BeanEngine {

	/**
	 * 调用JavaBean中名为methodName且参数个数相同的公有方法
	 */
	public static Object call(String beanId, String methodName, Object[] args) throws Exception {
		Object bean = BeanFactory.getBean(beanId);
		if (bean == null) {
			throw new Exception("JavaBean(" + beanId + ")不存在!");
		}
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(bean, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new Exception("JavaBean(" + beanId + ")中没有方法" + methodName + "(" + args.length + "个参数)");
	}
}
