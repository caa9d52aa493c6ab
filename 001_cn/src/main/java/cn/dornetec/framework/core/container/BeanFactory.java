/*
 * Creates and returns beans from the configurations in BeanContainer. getBean(beanId) returns a
 * cached singleton or instantiates the configured class through ClassLoaderUtil, caches it when it
 * is a singleton, then autowires it when configured. Lookups by class or by class path first scan
 * every configuration for a beanId. autowired fills null fields by calling back into getBean, so
 * mutually referencing singletons resolve to the same instances.
 */
package cn.dornetec.framework.core.container;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.IocBeanId;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 从Bean容器获取JavaBean: 按beanId,或按类(接口时为实现它的JavaBean)。
 * 配置了autowired=true的JavaBean,其类型为接口的字段注入实现该接口的JavaBean(@NotAutowired的字段除外),
 * 标注了@IocBeanId的字段注入其指定类的JavaBean
 */
public class BeanFactory {

	@SuppressWarnings("unchecked")
	public static <T> T getBean(String beanId) {
		P_BeanConfigEntry beanConfig = BeanContainer.getBeanConfig(beanId);
		if (beanConfig == null) {
			return null;
		}
		Object bean = BeanContainer.getSingleton(beanId);
		if (bean != null) {
			return (T) bean;
		}
		try {
			// Needs an accessible no-argument constructor; any failure is logged and the caller
			// gets null.
			bean = ClassLoaderUtil.loadClass(beanConfig.getClassPath()).getDeclaredConstructor().newInstance();
			if (beanConfig.getSingleton()) {
				// 先放入容器,相互注入的JavaBean不会重复创建
				BeanContainer.putSingleton(beanId, bean);
			}
			// Autowiring runs after caching, so a field that points back at this bean receives
			// this very instance.
			if (beanConfig.getAutowired()) {
				autowired(bean);
			}
			return (T) bean;
		} catch (Exception e) {
			ExceptionUtil.log(e);
			return null;
		}
	}

	public static <T> T getBean(Class<T> clazz) {
		String beanId = getBeanId(clazz);
		return beanId == null ? null : getBean(beanId);
	}

	/** 类路径为classPath的JavaBean */
	public static Object getBeanByClassPath(String classPath) {
		String beanId = getBeanIdByClassPath(classPath);
		return beanId == null ? null : getBean(beanId);
	}

	public static boolean isExistsBeanByClassPath(String classPath) {
		return getBeanIdByClassPath(classPath) != null;
	}

	private static String getBeanIdByClassPath(String classPath) {
		for (P_BeanConfigEntry beanConfig : BeanContainer.listBeanConfigs()) {
			// The first matching configuration wins, in the map's unfixed iteration order.
			if (beanConfig.getClassPath().equals(classPath)) {
				return beanConfig.getBeanId();
			}
		}
		return null;
	}

	/** 类或接口对应的beanId,接口时为第一个实现它的JavaBean */
	private static String getBeanId(Class<?> clazz) {
		for (P_BeanConfigEntry beanConfig : BeanContainer.listBeanConfigs()) {
			try {
				Class<?> beanClass = ClassLoaderUtil.loadClass(beanConfig.getClassPath());
				// An exact class match works even for an interface or abstract class. Otherwise
				// only concrete implementations count; for example, a List field matches a
				// configuration whose class is ArrayList. If several match, which one is returned
				// depends on iteration order.
				if (beanClass == clazz || (!beanClass.isInterface() && !Modifier.isAbstract(beanClass.getModifiers()) && clazz.isAssignableFrom(beanClass))) {
					return beanConfig.getBeanId();
				}
			} catch (ClassNotFoundException e) {
				// A configuration whose class cannot be loaded is skipped so the scan continues.
				ExceptionUtil.log(e);
			}
		}
		return null;
	}

	private static void autowired(Object bean) throws Exception {
		// Walks up the class hierarchy so inherited private fields are filled too, stopping before
		// Object.
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Candidates are non-static fields typed as an interface or marked @IocBeanId;
				// @NotAutowired excludes either kind.
				if ((!field.getType().isInterface() && !field.isAnnotationPresent(IocBeanId.class)) || Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(NotAutowired.class)) {
					continue;
				}
				field.setAccessible(true);
				// Fields already set, for example by the constructor, are left alone.
				if (field.get(bean) == null) {
					IocBeanId iocBeanId = field.getAnnotation(IocBeanId.class);
					// @IocBeanId replaces the field type with the class given in its clazz.
					String beanId = getBeanId(iocBeanId == null ? field.getType() : iocBeanId.clazz());
					if (beanId != null) {
						field.set(bean, getBean(beanId));
					}
				}
			}
		}
	}
}
