/*
 * Passes commands to every server of a cluster through a shared MongoDB collection in the system
 * database. sendClusterCommand inserts a command with its params, time and creator. Each server's
 * runClusterCommand then picks up the commands its id has not yet been recorded on, oldest first,
 * runs each one and adds its id to runServerIds. Only clearCache does anything; other names are
 * logged and skipped.
 */
package cn.dornetec.framework.cluster.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import org.bson.Document;

/**
 * 集群命令: 发给集群中每台服务器执行的命令(commandName及其参数params),保存在系统库的P_ClusterCommand表中,
 * 已执行的服务器记入runServerIds
 */
public class ClusterCommandUtil {

	private static final String CLUSTER_COMMAND_TABLE = "P_ClusterCommand";

	/**
	 * 执行本服务器还没有执行过的命令: clearCache清除缓存(params.configName)中的params.key
	 */
	public static void runClusterCommand() throws Exception {
		String serverId = ServerContext.getCurrentServerId();
		MongoCollection<Document> collection = MongoUtil.getCollection(AppContext.getSystemMongoDbName(), CLUSTER_COMMAND_TABLE);
		// ne against the array matches every command whose runServerIds lacks this id, including
		// commands with no such field yet. The sort is by createTime ascending.
		for (Document command : MongoUtil.listDocs(collection, Filters.ne("runServerIds", serverId), "createTime", 1)) {
			// A command with no params gets an empty Document, so the getString calls return null.
			Document params = command.get("params", new Document());
			if ("clearCache".equals(command.getString("commandName"))) {
				CacheFactory.remove(params.getString("configName"), params.getString("key"));
			} else {
				LogUtil.info("提示:不支持的集群命令(" + command.getString("commandName") + ")");
			}
			// Unsupported commands are marked too, so they are not looked at again. If
			// CacheFactory.remove throws, the loop ends before this line, and the command runs
			// again on the next call. addToSet keeps each id only once.
			collection.updateOne(Filters.eq("_id", command.get("_id")), Updates.addToSet("runServerIds", serverId));
		}
	}

	/** 发出集群命令,各服务器(包括本服务器)执行集群命令时执行它 */
	public static void sendClusterCommand(String commandName, Document params) throws Exception {
		Document command = new Document("commandName", commandName);
		// The params are copied into a fresh Document before they are stored.
		command.put("params", new Document(params));
		command.put("createTime", DateTimeUtil.getNow());
		command.put("creator", AppContext.getUserId());
		// runServerIds starts out absent, so every server, the sender included, runs the command.
		MongoUtil.insert(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), CLUSTER_COMMAND_TABLE), command);
	}
}
