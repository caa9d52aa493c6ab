/*
 * Resolves organisation Dao instances by bean id through the shared bean container.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.container.BeanFactory;

/**
 * 组织机构的Dao: 按beanId(接口名去掉前面的I,如OrgPersonsDao)从Bean容器获取
 */
public class OrgDaoBeanFactory {

	/**
	 * Delegates to BeanFactory.getBean; the result type is inferred from what the caller assigns
	 * it to.
	 */
	public static <T> T getBean(String beanId) {
		return BeanFactory.getBean(beanId);
	}
}
