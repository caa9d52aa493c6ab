/*
 * Answers the task-board query with one Mongo read and holds no state; the collection is looked up
 * again on every call.
 */
package cn.dornetec.designer.task.dao.impl;

import cn.dornetec.designer.task.dao.IAppTaskDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 任务Dao的Mongo实现类,任务存放在系统库的P_AppTask表中
 */
@BeanConfig(appId = "core", beanId = "AppTaskDao", beanName = "任务看板Dao", beanType = "Dao")
public class AppTaskDaoImpl implements IAppTaskDao {

	@Override
	public List<Document> listAllTaskForBoard(int topNum, String state) throws Exception {
		// Matches state exactly, puts the newest createTime first and returns raw documents, e.g.
		// state "1" with topNum 10 gives the ten latest tasks in that state.
		return MongoUtil.listTopDocs(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), "P_AppTask"), "createTime", -1, Filters.eq("state", state), topNum);
	}
}
