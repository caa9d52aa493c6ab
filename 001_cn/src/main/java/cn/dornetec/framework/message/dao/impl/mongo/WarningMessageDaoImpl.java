/*
 * MongoDB DAO for warning messages, registered in app core as bean WarningMessageDao, adding an
 * unread-message query to the base DAO.
 */
package cn.dornetec.framework.message.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.message.dao.IWarningMessageDao;
import cn.dornetec.framework.message.model.P_WarningMessageEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

@BeanConfig(appId = "core", beanId = "WarningMessageDao", beanName = "预警消息Dao", beanType = "Dao")
public class WarningMessageDaoImpl extends MongoBaseDao<P_WarningMessageEntry> implements IWarningMessageDao {

	@Override
	public List<P_WarningMessageEntry> listUnReadMessage(String userId) throws Exception {
		// ne(readFlag, true) also matches documents where readFlag is missing, so messages stored
		// without the flag count as unread.
		return MongoUtil.listBeans(getCollection(), Filters.and(Filters.eq("userId", userId), Filters.ne("readFlag", true)), P_WarningMessageEntry.class);
	}
}
