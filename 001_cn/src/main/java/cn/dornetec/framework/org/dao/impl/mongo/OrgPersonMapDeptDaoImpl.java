/*
 * Reads and writes links between users and departments in Mongo. Paging accepts any caller filter,
 * such as partTimeFlag = "0". The department lookup feeds getDeptPersonsFilters, which turns the
 * linked userIds into an $in clause, so the userId and departmentCode stored here must match those
 * in the user and department collections.
 */
package cn.dornetec.framework.org.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 用户与部门关系Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "OrgPersonMapDeptDao", beanName = "用户与部门关系Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgPersonMapDeptDaoImpl extends MongoBaseDao<P_OrgPersonMapDeptEntry> implements IOrgPersonMapDeptDao {

	@Override
	public IBasePageBean<P_OrgPersonMapDeptEntry> listByPage(Bson filters) throws Exception {
		// Passes the caller's filter straight to the paging helper.
		return MongoPageUtil.listByPage(this, filters);
	}

	@Override
	public List<P_OrgPersonMapDeptEntry> listByDeptCode(String deptCode) throws Exception {
		// Returns the department's links unsorted and unpaged; getDeptPersonsFilters only needs
		// their userIds.
		return MongoUtil.listBeans(getCollection(), Filters.eq("departmentCode", deptCode), P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public P_OrgPersonMapDeptEntry getById(String id) throws Exception {
		// Looks up a link by its document id, not by userId.
		return MongoUtil.getBeanById(getCollection(), id, P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public Document save(P_OrgPersonMapDeptEntry obj) throws Exception {
		return saveBean(obj);
	}
}
