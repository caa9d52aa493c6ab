/*
 * Declares storage of JavaBean configurations: lookups by record id, beanId or ids, and listings
 * by implemented interface, by type, or by category and keyword. It also declares page listings of
 * all beans or only those with instantiation errors, counts per type and app, a uniqueness check,
 * saving and deleting.
 */
package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * JavaBean配置Dao
 */
public interface IBeanConfigDao extends IBaseDao<P_BeanConfigEntry> {

	P_BeanConfigEntry getBeanById(String id) throws Exception;

	/**
	 * beanId is the bean's own key, as opposed to the record id used by getBeanById.
	 */
	P_BeanConfigEntry getByBeanId(String beanId) throws Exception;

	List<P_BeanConfigEntry> listBeansByIds(String ids) throws Exception;

	/** 类实现了这个接口的JavaBean */
	List<P_BeanConfigEntry> listBeansByInterface(String interfaceClassPath) throws Exception;

	/** beanTypes多个用逗号分隔,appId为空时为所有应用 */
	List<P_BeanConfigEntry> listBeansByTypes(String beanTypes, String appId) throws Exception;

	/** categoryId与keyword为空时不按其过滤 */
	List<P_BeanConfigEntry> listBeansByCategoryId(String appId, String categoryId, String keyword) throws Exception;

	IBasePageBean<Document> listDocsByPage() throws Exception;

	/** 实例化出错(有出错信息errorMsg)的JavaBean */
	IBasePageBean<Document> listBeanErrorDocsByPage() throws Exception;

	/**
	 * Parameter order is appId first, then beanType.
	 */
	long getCountByBeanTypeAndAppId(String appId, String beanType) throws Exception;

	/** 除id这条记录外,字段fieldName的值为fieldValue的记录存在时为true */
	boolean isExistBeanId(String id, String fieldName, String fieldValue) throws Exception;

	Document save(P_BeanConfigEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
