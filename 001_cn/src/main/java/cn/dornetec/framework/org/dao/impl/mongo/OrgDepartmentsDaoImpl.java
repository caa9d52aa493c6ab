/*
 * Reads and writes departments in their Mongo collection. The tree hangs together through
 * parentDepartmentCode: a top-level department stores its company's code there, so a lookup by a
 * company code lists the top-level departments. Lists come back sorted ascending by
 * departmentCode, which fixes sibling order in every tree that OrgDepartmentsLogic builds.
 */
package cn.dornetec.framework.org.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 部门Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "OrgDepartmentsDao", beanName = "部门Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgDepartmentsDaoImpl extends MongoBaseDao<P_OrgDepartmentsEntry> implements IOrgDepartmentsDao {

	@Override
	public IBasePageBean<P_OrgDepartmentsEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_OrgDepartmentsEntry> listAll() throws Exception {
		// Every department sorted by code, used to build the full trees in a single pass.
		return MongoUtil.listAllBeans(getCollection(), "departmentCode", 1, P_OrgDepartmentsEntry.class);
	}

	@Override
	public List<P_OrgDepartmentsEntry> listSubDeptsByDeptCode(String deptCode) throws Exception {
		// Returns only the direct children, not deeper levels. For example, passing company C1
		// yields the departments whose parent code is C1, and an empty list means the node has no
		// sub-departments.
		return MongoUtil.listBeans(getCollection(), Filters.eq("parentDepartmentCode", deptCode), "departmentCode", 1, P_OrgDepartmentsEntry.class);
	}

	@Override
	public P_OrgDepartmentsEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_OrgDepartmentsEntry.class);
	}

	@Override
	public P_OrgDepartmentsEntry getByDeptCode(String deptCode) throws Exception {
		// Exact match on departmentCode; getDepartmentPath calls this both for the target
		// department and for its top department.
		return MongoUtil.getBean(getCollection(), Filters.eq("departmentCode", deptCode), P_OrgDepartmentsEntry.class);
	}

	@Override
	public Document save(P_OrgDepartmentsEntry obj) throws Exception {
		return saveBean(obj);
	}
}
