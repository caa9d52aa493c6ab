/*
 * Serves one page of roles as a JSON string by asking the role Dao for a page and serializing it.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.org.dao.IOrgRolesDao;

/**
 * 角色的查询
 */
@BeanConfig(appId = "core", beanId = "OrgRolesLogic", beanName = "角色业务类", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class OrgRolesLogic {

	/**
	 * Nothing in this class assigns it, so it relies on the bean container injecting it.
	 */
	private IOrgRolesDao rolesDao;

	/** 分页的角色列表(JSON) */
	public String listRolesByPage() throws Exception {
		return rolesDao.listByPage().toJson();
	}
}
