/*
 * Creates an ascending userId index on P_OrgPersons in the system database, then logs completion;
 * createIndex leaves an existing identical index in place, so repeated startups repeat nothing.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.LogUtil;

import com.mongodb.client.model.Indexes;

/**
 * 启动时检查并创建系统库的索引
 */
public class MongoIndexsUtil {

	public static void startAndCheckSystemDbIndexs() {
		// 登录按userId查找用户
		MongoUtil.getCollection(AppContext.getSystemMongoDbName(), "P_OrgPersons")
				.createIndex(Indexes.ascending("userId"));
		LogUtil.info("提示:系统库索引检查完成");
	}
}
