/*
 * MongoDB DAO for mock response configurations, registered in app core as bean
 * MockResponseConfigDao.
 */
package cn.dornetec.framework.mock.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;

@BeanConfig(appId = "core", beanId = "MockResponseConfigDao", beanName = "模拟响应配置Dao", beanType = "Dao")
public class MockResponseConfigDaoImpl extends MongoBaseDao<P_MockResponseConfigEntry> implements IMockResponseConfigDao {

	@Override
	public P_MockResponseConfigEntry getById(String id) throws Exception {
		// Reads one document from this DAO's collection by id and maps it to
		// P_MockResponseConfigEntry.
		return MongoUtil.getBeanById(getCollection(), id, P_MockResponseConfigEntry.class);
	}
}
