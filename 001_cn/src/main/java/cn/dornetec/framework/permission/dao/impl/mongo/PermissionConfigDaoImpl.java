/*
 * Mongo-backed permission config Dao: each method delegates to the collection from MongoBaseDao
 * and the shared MongoUtil or MongoPageUtil helpers, with P_PermissionConfigEntry as the bean
 * type. isExistFieldValue and deleteByIds are not written here, so they are inherited.
 */
package cn.dornetec.framework.permission.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * 权限配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "PermissionConfigDao", beanName = "权限配置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PermissionConfigDaoImpl extends MongoBaseDao<P_PermissionConfigEntry> implements IPermissionConfigDao {

	@Override
	public IBasePageBean<P_PermissionConfigEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_PermissionConfigEntry> listAll() throws Exception {
		// Sorted ascending (the 1) on permissionId, which gives the ordering the interface
		// promises.
		return MongoUtil.listAllBeans(getCollection(), "permissionId", 1, P_PermissionConfigEntry.class);
	}

	@Override
	public P_PermissionConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_PermissionConfigEntry.class);
	}

	/**
	 * Delegates to the inherited saveBean and passes its Document back unchanged.
	 */
	@Override
	public Document save(P_PermissionConfigEntry obj) throws Exception {
		return saveBean(obj);
	}
}
