/*
 * Reads and writes roles in Mongo through the MongoBaseDao helpers. Lists are ordered by roleCode,
 * and single lookups go either by document id or by roleCode. The bean id OrgRolesDao matches the
 * name that OrgDaoBeanFactory expects for IOrgRolesDao.
 */
package cn.dornetec.framework.org.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 角色Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "OrgRolesDao", beanName = "角色Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgRolesDaoImpl extends MongoBaseDao<P_OrgRolesEntry> implements IOrgRolesDao {

	@Override
	public IBasePageBean<P_OrgRolesEntry> listByPage() throws Exception {
		// Pages over all roles, since no filter is given.
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_OrgRolesEntry> listAll() throws Exception {
		// Every role sorted ascending by roleCode (direction 1), as the interface promises.
		return MongoUtil.listAllBeans(getCollection(), "roleCode", 1, P_OrgRolesEntry.class);
	}

	@Override
	public P_OrgRolesEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_OrgRolesEntry.class);
	}

	@Override
	public P_OrgRolesEntry getByRoleCode(String roleCode) throws Exception {
		// Exact roleCode match; roleCode works as the business key that membership rows refer to.
		return MongoUtil.getBean(getCollection(), Filters.eq("roleCode", roleCode), P_OrgRolesEntry.class);
	}

	@Override
	public Document save(P_OrgRolesEntry obj) throws Exception {
		// Uses the inherited saveBean and returns its document.
		return saveBean(obj);
	}
}
