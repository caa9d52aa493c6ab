package cn.dornetec.framework.org.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import com.mongodb.client.model.Filters;

/**
 * 用户Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "OrgPersonsDao", beanName = "用户Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgPersonsDaoImpl extends MongoBaseDao<P_OrgPersonsEntry> implements IOrgPersonsDao {

	@Override
	public P_OrgPersonsEntry getByUserId(String userId) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("userId", userId), P_OrgPersonsEntry.class);
	}

	@Override
	public P_OrgPersonsEntry getByVxUid(String vxUid) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("vxUid", vxUid), P_OrgPersonsEntry.class);
	}
}
