/*
 * Runtime-visible class annotation carrying a bean's container settings; beanId is the only
 * element without a default, so every use must give it.
 */
package cn.dornetec.framework.core.annotation.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个由平台Bean容器创建的Java类,beanId为容器中的唯一标识
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BeanConfig {
	String appId() default "";
	String beanId();
	String beanName() default "";
	String beanType() default "";
	String categoryId() default "";
	/** true时,类型为Dao或服务接口的字段由容器注入其@BeanConfig实现 */
	boolean autowired() default false;
	/**
	 * By default a bean is a single shared instance; PageBean, for example, sets this to false.
	 */
	boolean singleton() default true;
	boolean hotMode() default false;
	boolean lazyInit() default false;
}
