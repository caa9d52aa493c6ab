/*
 * Serves department records and the department tree over REST. The tree endpoints delegate to
 * OrgDepartmentsLogic, while listing, deleting, lookup and existence checks go to
 * IOrgDepartmentsDao. Saving is the involved path. It rejects codes already used by a company or
 * by another department, and it stores slash-separated code and name paths built from the parent's
 * paths. When the code or name changed, it also rewrites the parent link and paths of the direct
 * children and then, through updateDescendantPaths, of every deeper level.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;
import cn.dornetec.framework.org.service.OrgDepartmentsLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 部门管理服务
 */

@BeanConfig(appId = "core", beanId = "OrgDepartmentsRest", beanName = "部门管理服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class OrgDepartmentsRest {

	/**
	 * All three helpers are fetched once when the controller is built. Both DAOs come from
	 * OrgDaoBeanFactory and the logic object comes from the general BeanFactory.
	 */
	private IOrgDepartmentsDao deptDao = (IOrgDepartmentsDao) OrgDaoBeanFactory.getBean("OrgDepartmentsDao");
	private OrgDepartmentsLogic orgDepartmentsLogic = (OrgDepartmentsLogic) BeanFactory.getBean("OrgDepartmentsLogic");
	private IOrgCompanysDao orgCompanysDao = (IOrgCompanysDao) OrgDaoBeanFactory.getBean("OrgCompanysDao");
	
	@RestHelp("获取所有部门TreeJosn树选择控件用")
	@RestConfig(configName = "获取所有部门的TreeJson树", method = "GET", url = "/rest/core/org/dept/getAllDeptTreeJson")
	public DocAndView getAllDepartmentsJsonForTreeSelect()throws Exception{
		String jsonStr = orgDepartmentsLogic.getAllDepartmentsJsonForTreeSelect();
		return ViewUtil.getJsonView(jsonStr);
	}
	
	@RestHelp("获取所有部门TreeJosn部门管理用")
	@RestConfig(configName = "获取所有部门TreeJson树部门管理用", method = "GET", url = "/rest/core/org/dept/listAllDeptJson")
	public DocAndView listAllDepartmentTreeJson()throws Exception{
		String jsonStr = orgDepartmentsLogic.listAllDepartmentsJson();
		return ViewUtil.getJsonView(jsonStr);
	}
	
	@RestHelp("获取指定部门所有子部门的JSON对像异步树型控件用")
	@RestConfig(configName = "根据部门编码获取TreeJson树", method = "GET", url = "/rest/core/org/dept/getDeptTreeJsonByDeptCode")
	public DocAndView getDepartmentTreeJsonByDeptCode()throws Exception{
		String jsonStr = "";
		String parentDepartmentCode = RequestUtil.getString("deptCode");
		// A blank or missing deptCode returns the company level as the root, and any other code
		// returns that department's children. This lets an asynchronous tree load one level per
		// request.
		if (StringUtils.isBlank(parentDepartmentCode)) {
			jsonStr = orgDepartmentsLogic.getCompanyJson();
		} else {
			jsonStr = orgDepartmentsLogic
					.getSubDepartmentJsonForSelect(parentDepartmentCode);
		}
		return ViewUtil.getJsonView(jsonStr);
	}
	
	@RestHelp("验证DepartmentCode是否已经存在")
	public DocAndView validateDepartmentCode()throws Exception{
		String id = RequestUtil.getString("id");
		String fieldName = RequestUtil.getString("fieldName");
		String fieldValue = RequestUtil.getString("fieldValue");
		// This is the same existence check as the company one, run on the department DAO, with the
		// raw boolean returned under "state".
		boolean isExist = deptDao.isExistFieldValue(id, fieldName, fieldValue);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}
		
	@RestConfig(configName = "分页列出部门", method = "GET", url = "/rest/core/org/dept/list")
	public DocAndView listByPage()throws Exception{
		DocAndView docAndView = ViewUtil.getJsonView(deptDao.listByPage().toJson());
		return docAndView;
	}

	@RestConfig(configName = "删除部门服务", method = "POST", url = "/rest/core/org/dept/delete")
	public DocAndView deleteById()throws Exception{
		String ids = RequestUtil.getString("ids");
		// The raw ids string goes to the DAO, and its count is returned as "number".
		int count = deptDao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", count);
		return docAndView;
	}

	@RestConfig(configName = "根据id获取部门信息", method = "GET", url = "/rest/core/org/dept/{id}")
	public DocAndView getById(@GetParam("id") String id)throws Exception{
		P_OrgDepartmentsEntry actionConfig = deptDao.getById(id);
		DocAndView dv;
		if(actionConfig == null)
			dv = ViewUtil.getErrorView("Can't found the departments by " + id);
		else
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		return dv;
	}

	@RestHelp("保存或更新部门信息")
	@RestConfig(configName = "保存或更新部门服务", method = "POST", url = "/rest/core/org/dept/save")
	public DocAndView save()throws Exception{
		String curDeptCode = RequestUtil.getString("departmentCode");
		String parentDepartmentCode = RequestUtil
				.getString("parentDepartmentCode");
		String curDeptName = RequestUtil.getString("departmentName");
		// The code, parent code and name are also read as raw strings, because the uniqueness
		// checks and path building below work on them directly.
		P_OrgDepartmentsEntry obj = (P_OrgDepartmentsEntry) RequestUtil.getBean(P_OrgDepartmentsEntry.class);

		// 对部门编码进行唯一性验证
		P_OrgCompanysEntry companyObj = orgCompanysDao
				.getByCompanyCode(curDeptCode);
		// Department codes share one namespace with company codes, so a department may not reuse
		// any company's code.
		if (companyObj != null) {
			return ViewUtil.getErrorView("部门编码(" + curDeptCode + ")不能与机构编码重复!");
		}
		String oldDeptCode = "";
		String oldDeptName = "";
		// A blank id means insert, so the code must not be in use yet. With an id, the code must
		// not be used by another department, and the old code and name are kept for the change
		// check after saving.
		if (StringUtils.isBlank(obj.getId())) {
			P_OrgDepartmentsEntry departmentsEntry = orgDepartmentsLogic
					.getByDepartmentCode(curDeptCode);
			if (departmentsEntry != null) {
				return ViewUtil.getErrorView("部门编码(" + curDeptCode + ")已经存在");
			}
		} else {
			P_OrgDepartmentsEntry oldDepartmentsEntry = deptDao
					.getById(obj.getId());
			// If the id is not found, the old code and name stay empty strings, so the change
			// branch after saving still runs.
			if (oldDepartmentsEntry != null) {
				oldDeptCode = oldDepartmentsEntry.getDepartmentCode();
				oldDeptName = oldDepartmentsEntry.getDepartmentName();
			}
			P_OrgDepartmentsEntry sameCodeEntry = orgDepartmentsLogic
					.getByDepartmentCode(curDeptCode);
			// Finding its own record under the same code is allowed; only a different id holding
			// that code counts as a clash.
			if (sameCodeEntry != null && !obj.getId().equals(sameCodeEntry.getId())) {
				return ViewUtil.getErrorView("部门编码(" + curDeptCode + ")已经存在");
			}
		}

		// 设置departmentcodepath
		String codePath = curDeptCode;
		// For example, a parent code path "HQ/SALES" and code "EAST" give "HQ/SALES/EAST", while a
		// blank parent path, as for a top-level department, leaves just "EAST". Name paths below
		// are built the same way.
		String parnetCodePath = orgDepartmentsLogic.getDepartmentCodePath(
				parentDepartmentCode, false);
		if (StringUtils.isNotBlank(parnetCodePath)) {
			codePath = parnetCodePath + "/" + codePath;
		}

		// 设置departmentnamepath
		String namePath = curDeptName;
		String parentNamePath = orgDepartmentsLogic.getDepartmentNamePath(
				parentDepartmentCode, false);
		if (StringUtils.isNotBlank(parentNamePath)) {
			namePath = parentNamePath + "/" + namePath;
		}

		obj.setDepartmentCodePath(codePath);
		obj.setDepartmentNamePath(namePath);
		// The record is saved before the child loop, which asks OrgDepartmentsLogic for paths
		// under curDeptCode rather than using codePath and namePath directly.
		deptDao.save(obj);

		// 如果departmentCode或departmentName有变化则更新相关子部门中的记录
		if (!curDeptCode.equalsIgnoreCase(oldDeptCode)
				|| !oldDeptName.equalsIgnoreCase(curDeptName)) {
			// This runs when the code or name changed, compared ignoring case, so a case-only
			// rename skips it. For a new record it runs whenever the code is non-empty. Children
			// are found by the old code and repointed to the new one; their descendants get new
			// paths too.
			List<P_OrgDepartmentsEntry> subDepartmentsEntrys = deptDao
					.listSubDeptsByDeptCode(oldDeptCode);
			// Each child gets the parent's paths plus its own code or name and is saved before its
			// subtree is handled. This order matters because updateDescendantPaths takes paths
			// from the object passed in.
			for (P_OrgDepartmentsEntry subDepartmentsEntry : subDepartmentsEntrys) {
				// 设置parentDepartmentCode为父部门的code
				subDepartmentsEntry.setParentDepartmentCode(curDeptCode);

				// 更新departmentcodepath
				String subCodePath = subDepartmentsEntry.getDepartmentCode();
				String subParnetCodePath = orgDepartmentsLogic
						.getDepartmentCodePath(curDeptCode, false);
				if (StringUtils.isNotBlank(subParnetCodePath)) {
					subCodePath = subParnetCodePath + "/" + subCodePath;
				}
				subDepartmentsEntry.setDepartmentCodePath(subCodePath);

				// 更新departmentnamepath
				String subNamePath = subDepartmentsEntry.getDepartmentName();
				String subParentNamePath = orgDepartmentsLogic
						.getDepartmentNamePath(curDeptCode, false);
				if (StringUtils.isNotBlank(subParentNamePath)) {
					subNamePath = subParentNamePath + "/" + subNamePath;
				}
				subDepartmentsEntry.setDepartmentNamePath(subNamePath);
				deptDao.save(subDepartmentsEntry);
				updateDescendantPaths(subDepartmentsEntry);
			}
		}
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		// Success reports state true and msg 1. Every validation failure above returns an error
		// view before anything is written.
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}

	/**
	 * Walks the subtree depth first. Each child found by the parent's code gets the parent's
	 * in-memory paths plus its own code or name, is saved, and then becomes the parent for the
	 * next level; recursion stops at departments with no children. For example, parent code path
	 * "HQ/EAST" and child code "E1" give "HQ/EAST/E1".
	 */
	private void updateDescendantPaths(P_OrgDepartmentsEntry parent) throws Exception {
		List<P_OrgDepartmentsEntry> children = deptDao
				.listSubDeptsByDeptCode(parent.getDepartmentCode());
		for (P_OrgDepartmentsEntry child : children) {
			child.setDepartmentCodePath(parent.getDepartmentCodePath() + "/" + child.getDepartmentCode());
			child.setDepartmentNamePath(parent.getDepartmentNamePath() + "/" + child.getDepartmentName());
			deptDao.save(child);
			updateDescendantPaths(child);
		}
	}

}
