/*
 * Combines the users whose own department is a given code with those linked to it in the
 * person-to-department table. getDeptPersonsFilters builds that combined filter; the list methods
 * here and OrgDepartmentsLogic's person nodes both use it.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;

/**
 * 用户与部门的兼职关系: 用户所属部门之外,兼职关系表中的部门也算用户的部门
 */
@BeanConfig(appId = "core", beanId = "OrgPersonMapDeptLogic", beanName = "用户与部门关系业务类", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class OrgPersonMapDeptLogic {

	/**
	 * mapDao and personDao are not assigned in this class and must be set before use.
	 */
	private IOrgPersonMapDeptDao mapDao;

	private IOrgPersonsDao personDao;

	/** 分页的兼职关系(兼职标记为0)列表(JSON) */
	public String listPersonMapPartTime() throws Exception {
		// Compares partTimeFlag with the string "0", matching how the field is typed.
		return mapDao.listByPage(Filters.eq("partTimeFlag", "0")).toJson();
	}

	/** 部门中的用户(含兼职用户)分页列表(JSON) */
	public String listPersonsByDeptCode(String deptCode) throws Exception {
		// personDao.listByPage masks the passwords before the page is turned into JSON.
		return personDao.listByPage(getDeptPersonsFilters(deptCode)).toJson();
	}

	/** 部门中的用户的过滤条件: 所属部门为deptCode,或在这个部门兼职 */
	public Bson getDeptPersonsFilters(String deptCode) throws Exception {
		List<String> userIds = new ArrayList<String>();
		// Links are collected for any partTimeFlag, and a repeated userId does no harm inside $in.
		for (P_OrgPersonMapDeptEntry mapObj : mapDao.listByDeptCode(deptCode)) {
			userIds.add(mapObj.getUserId());
		}
		// Example: for D1, with links for u7 and u9, the filter is departmentCode = D1 OR userId
		// in [u7, u9]. With no links, the empty $in list matches nothing, so only the
		// departmentCode branch applies.
		return Filters.or(Filters.eq("departmentCode", deptCode), Filters.in("userId", userIds));
	}
}
