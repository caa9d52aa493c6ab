/*
 * Builds department paths and JSON trees from companies, departments and users. Companies are the
 * roots, and a top-level department's parent code is a company code, so listing by a company code
 * yields its top-level departments. getCompanyJson and the two getSub... methods serve a tree
 * loaded one level per call. getAllDepartmentsJsonForTreeSelect and listAllDepartmentsJson load
 * everything at once and link the nodes through buildTree. Person nodes use the filter from
 * OrgPersonMapDeptLogic, so part-time members appear alongside a department's own users.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 部门树: 机构是树的根,顶级部门的上级编码为机构编码。树的节点为{title:名称,value:编码,key:编码,isLeaf:是否叶子}
 */
@BeanConfig(appId = "core", beanId = "OrgDepartmentsLogic", beanName = "部门业务类", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class OrgDepartmentsLogic {

	/**
	 * deptDao, companyDao and personDao are not assigned in this class; they must be set before
	 * any method that uses them runs.
	 */
	private IOrgDepartmentsDao deptDao;

	private IOrgCompanysDao companyDao;

	private IOrgPersonsDao personDao;

	/**
	 * Fetched once from BeanFactory, when this object is created, not on each call.
	 */
	private OrgPersonMapDeptLogic orgPersonMapDeptLogic = BeanFactory.getBean("OrgPersonMapDeptLogic");

	public P_OrgDepartmentsEntry getByDepartmentCode(String departmentCode) throws Exception {
		return deptDao.getByDeptCode(departmentCode);
	}

	/**
	 * 部门的编码路径(如 D1/D2),不是部门时为空;includeCompany为true时前面加上顶级部门所属的机构编码
	 */
	public String getDepartmentCodePath(String departmentCode, boolean includeCompany) throws Exception {
		// Shares getDepartmentPath with the name-path variant; the false flag selects the stored
		// code path.
		return getDepartmentPath(departmentCode, includeCompany, false);
	}

	/** 部门的名称路径,与编码路径相同 */
	public String getDepartmentNamePath(String departmentCode, boolean includeCompany) throws Exception {
		return getDepartmentPath(departmentCode, includeCompany, true);
	}

	private String getDepartmentPath(String departmentCode, boolean includeCompany, boolean namePath) throws Exception {
		P_OrgDepartmentsEntry deptObj = getByDepartmentCode(departmentCode);
		// An unknown department code yields "" rather than null.
		if (deptObj == null) {
			return "";
		}
		// A stored path that is null also becomes "", so a missing path never prints as "null".
		String path = StringUtils.defaultString(namePath ? deptObj.getDepartmentNamePath() : deptObj.getDepartmentCodePath());
		if (includeCompany) {
			// The top department is the code path's first segment, even for name paths: D1/D2
			// looks up D1. A path without "/" is used whole, so a top-level D1 finds itself.
			P_OrgDepartmentsEntry topDept = getByDepartmentCode(StringUtils.substringBefore(deptObj.getDepartmentCodePath(), "/"));
			// The top department's parent code is treated as the company code. If either lookup
			// fails, the path is returned without a prefix.
			P_OrgCompanysEntry companyObj = topDept == null ? null : companyDao.getByCompanyCode(topDept.getParentDepartmentCode());
			if (companyObj != null) {
				// Example: code path D1/D2 under company C1 named HQ gives C1/D1/D2 for codes, or
				// HQ/ followed by the name path for names.
				path = (namePath ? companyObj.getCompanyName() : companyObj.getCompanyCode()) + "/" + path;
			}
		}
		return path;
	}

	/** 所有机构(异步树的第一级) */
	public String getCompanyJson() throws Exception {
		List<Document> nodes = new ArrayList<Document>();
		for (P_OrgCompanysEntry companyObj : companyDao.listAll()) {
			// A company is marked a leaf only when no department has its code as parent; this
			// costs one query per company.
			nodes.add(getNode(companyObj.getCompanyName(), companyObj.getCompanyCode(), deptDao.listSubDeptsByDeptCode(companyObj.getCompanyCode()).isEmpty()));
		}
		return JsonUtil.docs2Json(nodes);
	}

	/** 部门(或机构)的下一级部门 */
	public String getSubDepartmentJsonForSelect(String parentDepartmentCode) throws Exception {
		return JsonUtil.docs2Json(listSubDepartmentNodes(parentDepartmentCode, false));
	}

	/** 部门(或机构)的下一级部门以及这个部门中的用户(含兼职用户),人员选择用;部门节点都不是叶子 */
	public String getSubDepartmentAndPersionJsonForSelect(String parentDepartmentCode) throws Exception {
		// Department nodes come first, then user nodes.
		List<Document> nodes = listSubDepartmentNodes(parentDepartmentCode, true);
		for (P_OrgPersonsEntry personObj : personDao.listByFilters(orgPersonMapDeptLogic.getDeptPersonsFilters(parentDepartmentCode))) {
			// User nodes use userId as both value and key, and they are always leaves.
			nodes.add(getNode(personObj.getUserName(), personObj.getUserId(), true));
		}
		return JsonUtil.docs2Json(nodes);
	}

	private List<Document> listSubDepartmentNodes(String parentDepartmentCode, boolean withPersons) throws Exception {
		List<Document> nodes = new ArrayList<Document>();
		for (P_OrgDepartmentsEntry deptObj : deptDao.listSubDeptsByDeptCode(parentDepartmentCode)) {
			// With persons, any department may hold users, so none is marked a leaf, and && skips
			// the child query. Without persons, each child costs one extra query to test for
			// sub-departments.
			boolean isLeaf = !withPersons && deptDao.listSubDeptsByDeptCode(deptObj.getDepartmentCode()).isEmpty();
			nodes.add(getNode(deptObj.getDepartmentName(), deptObj.getDepartmentCode(), isLeaf));
		}
		return nodes;
	}

	/** 所有机构及其下的部门组成的树,选择控件用 */
	public String getAllDepartmentsJsonForTreeSelect() throws Exception {
		List<Document> roots = new ArrayList<Document>();
		HashMap<String, Document> nodes = new HashMap<String, Document>();
		for (P_OrgCompanysEntry companyObj : companyDao.listAll()) {
			// Companies start as leaves and share one code map with departments; buildTree flips
			// isLeaf once a department attaches. A department with a company's code replaces that
			// company in the map, so children with that parent code attach to the department.
			Document node = getNode(companyObj.getCompanyName(), companyObj.getCompanyCode(), true);
			nodes.put(companyObj.getCompanyCode(), node);
			roots.add(node);
		}
		List<Document> deptNodes = new ArrayList<Document>();
		// Kept index-aligned with deptNodes; buildTree pairs entry i of one list with entry i of
		// the other.
		List<String> parentCodes = new ArrayList<String>();
		for (P_OrgDepartmentsEntry deptObj : deptDao.listAll()) {
			Document node = getNode(deptObj.getDepartmentName(), deptObj.getDepartmentCode(), true);
			nodes.put(deptObj.getDepartmentCode(), node);
			deptNodes.add(node);
			parentCodes.add(deptObj.getParentDepartmentCode());
		}
		// roots holds the companies first, then any department whose parent code matches no node,
		// in listAll order.
		buildTree(nodes, deptNodes, parentCodes, roots);
		return JsonUtil.docs2Json(roots);
	}

	/** 所有部门的树,节点为部门的全部字段,部门管理用;上级不是部门的部门为根 */
	public String listAllDepartmentsJson() throws Exception {
		List<Document> roots = new ArrayList<Document>();
		HashMap<String, Document> nodes = new HashMap<String, Document>();
		List<Document> deptNodes = new ArrayList<Document>();
		List<String> parentCodes = new ArrayList<String>();
		for (P_OrgDepartmentsEntry deptObj : deptDao.listAll()) {
			// Each node carries every bean field except the Mongo _id. isLeaf is added only to
			// parents, set to false by buildTree.
			Document node = DocumentUtil.bean2Doc(deptObj);
			node.remove("_id");
			// Companies are left out of this map, so top-level departments, whose parents are
			// company codes, become roots.
			nodes.put(deptObj.getDepartmentCode(), node);
			deptNodes.add(node);
			parentCodes.add(deptObj.getParentDepartmentCode());
		}
		buildTree(nodes, deptNodes, parentCodes, roots);
		return JsonUtil.docs2Json(roots);
	}

	/** 每个部门节点放入其上级节点的children,没有上级节点时放入roots */
	@SuppressWarnings("unchecked")
	private static void buildTree(HashMap<String, Document> nodes, List<Document> deptNodes, List<String> parentCodes, List<Document> roots) {
		for (int i = 0; i < deptNodes.size(); i++) {
			// A parent code with no node, or one that points at the node itself, makes the node a
			// root, so a department never becomes its own child.
			Document parent = nodes.get(parentCodes.get(i));
			if (parent == null || parent == deptNodes.get(i)) {
				roots.add(deptNodes.get(i));
			} else {
				// Marks the parent as expandable and appends the node to its children, a list
				// created on the first child. The cast is needed because Document values are typed
				// as Object. Children keep the order of deptNodes.
				parent.put("isLeaf", false);
				((List<Document>) parent.computeIfAbsent("children", k -> new ArrayList<Document>())).add(deptNodes.get(i));
			}
		}
	}

	private static Document getNode(String title, String code, boolean isLeaf) {
		// Both value and key carry the code, and title carries the display text.
		Document node = new Document("title", title);
		node.put("value", code);
		node.put("key", code);
		node.put("isLeaf", isLeaf);
		return node;
	}
}
