/*
 * Reads notices from the collection that MongoBaseDao supplies and converts the newest documents
 * into P_AppNoticesEntry beans.
 */
package cn.dornetec.designer.notice.dao.impl;

import cn.dornetec.designer.notice.dao.IAppNoticesDao;
import cn.dornetec.designer.notice.model.P_AppNoticesEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

@BeanConfig(appId = "core", beanId = "AppNoticesDao", beanName = "通知消息Dao", beanType = "Dao")
public class AppNoticesDaoImpl extends MongoBaseDao<P_AppNoticesEntry> implements IAppNoticesDao {

	@Override
	public List<P_AppNoticesEntry> listTopNews(String userId, int topNum) throws Exception {
		// Sorts by createTime descending (-1) with no filter, so userId does not narrow the
		// result; topNum caps the count, e.g. 5 returns the five latest notices.
		return DocumentUtil.docs2Beans(MongoUtil.listTopDocs(getCollection(), "createTime", -1, null, topNum), P_AppNoticesEntry.class);
	}
}
