/*
 * Three GET endpoints that report platform state as JSON views, each starting from the system info
 * map that SystemModulesUtil returns. getPlatformInfo merges that map with local config, the
 * current server's context and the Mongo client addresses. The other two endpoints expose
 * license-related fields, and they depend on the "ValidateSN" flag held in the SystemInfoCache.
 * The class keeps no state of its own, so the endpoints can be called in any order.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.MongoClient;

import java.net.InetAddress;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "BasePlatformConfigRest", beanName = "平台设置服务类", beanType = "Controller")
@RestConfig(url = "/rest/base/platformConfig")
public class BasePlatformConfigRest {

	@RestConfig(configName = "获取平台相关信息", method = "GET", url = "/platforminfo")
	public DocAndView getPlatformInfo() throws Exception {
		HashMap<String, String> mapinfo = SystemModulesUtil.getSystemMapInfo();
		DocAndView dv = ViewUtil.getJsonView();
		dv.getDoc().put("CopyRight", mapinfo.get("copyRight"));
		// Falls back to "4.5" when the local config has no version entry; dataLocation below falls
		// back to "mongo" the same way.
		dv.getDoc().put("version", ConfigUtil.getLocalConfig("version", "4.5"));
		dv.getDoc().put("NO", mapinfo.get("no"));
		dv.getDoc().put("ServiceTime", mapinfo.get("date"));
		dv.getDoc().put("UUID", CommonUtil.getSystemUUID());
		dv.getDoc().put("dataLocation", ConfigUtil.getLocalConfig("platform.data.location", "mongo"));
		dv.getDoc().put("datasourceid", AppContext.getPlatformConfigDataSourceId());
		String serverId = ServerContext.getCurrentServerId();
		// The reported IP is whatever the local host name resolves to, and a resolution failure
		// propagates out of the method as an exception.
		InetAddress address = InetAddress.getLocalHost();
		dv.getDoc().put("ServerIP", address.getHostAddress());
		dv.getDoc().put("ServerId", serverId);
		dv.getDoc().put("HttpPort", ServerContext.getCurrentServerPort());
		String currentAppIds = ServerContext.getCurrentServerRunAppId();
		// A blank run-app list is shown as the "all applications" label instead of an empty value.
		if (StringUtils.isBlank(currentAppIds)) {
			currentAppIds = "所有应用";
		}
		dv.getDoc().put("CurrentRunAppIds", currentAppIds);
		dv.getDoc().put("CurrentServerClusterFlag", ServerContext.getCurrentServerClusterFlag());
		// MongoDS is only set when a platform client exists, so the key is absent otherwise.
		if (MongoDataSource.getMongoClient() != null) {
			dv.getDoc().put("MongoDS", MongoDataSource.getMongoClient().getAllAddress().toString());
		}
		dv.getDoc().put("MongoDbName", AppContext.getSystemMongoDbName());
		// This is a reference comparison, so the two fields are rewritten only when the log client
		// is a different object from the platform client. The new values label the platform and
		// log parts, and the platform part lists both the system and tester database names.
		if (MongoDataSource.getClientMap().get(MongoDataSource.LOGCLIENT) != MongoDataSource.getMongoClient()) {
			dv.getDoc().put("MongoDS","平台"+ MongoDataSource.getMongoClient().getAllAddress().toString()+",日志"+ ((MongoClient) MongoDataSource.getClientMap().get(MongoDataSource.LOGCLIENT)).getAllAddress().toString());
			dv.getDoc().put("MongoDbName", "平台["+AppContext.getSystemMongoDbName()+","+AppContext.getSystemTesterDbName()+"],日志"+AppContext.getSystemLogDbName());
		}
		return dv;
	}
	
	@RestAuthType("0")
	@RestConfig(configName = "获取版权及系统功能的相关信息", method = "GET", url = "/system/permissions")
	public DocAndView getSystemPermissions() throws Exception {
		HashMap<String, String> mapinfo = SystemModulesUtil.getSystemMapInfo();
		// A null info map yields an error view, and none of the fields are filled.
		if (mapinfo==null) {
			return ViewUtil.getErrorView("获取序号错误!");
		}
		DocAndView dv = ViewUtil.getJsonView();
		dv.getDoc().put("apps", mapinfo.get("apps"));
		dv.getDoc().put("newApp", mapinfo.get("newApp"));
		dv.getDoc().put("footer", mapinfo.get("footer"));
		dv.getDoc().put("footUrl", mapinfo.get("footUrl"));
		// The cached flag is passed through as it is and may be null.
		String validateFlag = (String) CacheFactory.get("SystemInfoCache", "ValidateSN");
		dv.getDoc().put("validate", validateFlag);
		return dv;
	}
	
	@RestConfig(configName = "获取系统信息", method = "GET", url = "/system/info")
	public DocAndView getCopyRightInfo() throws Exception {
		HashMap<String, String> mapinfo = SystemModulesUtil.getSystemMapInfo();
		String validateFlag = (String) CacheFactory.get("SystemInfoCache", "ValidateSN");
		// Only the exact value "1" opens this branch; a null flag or any other value goes to the
		// error view with an empty message.
		if (validateFlag!=null&& validateFlag.equals("1")) {
			String modules = mapinfo.get("modules");
			// Super admins see every module from the info map. Other users see their own module
			// list, or just "apidoc" when that list is blank.
			if (!AppContext.getUserContext().isSystemSuperAdmin()) {
				String userModules = AppContext.getUserContext().getModules();
				if (StringUtils.isNotBlank(userModules)) {
					modules = userModules;
				} else {
					modules = "apidoc";
				}
			}
			Document doc = new Document();
			doc.put("apps", mapinfo.get("apps"));
			doc.put("newapp", mapinfo.get("newApp"));
			doc.put("modules", modules);
			doc.put("connector", mapinfo.get("connector"));
			// "environment.tip" comes from the general config, not the local one, and defaults to
			// the development-environment label.
			doc.put("environment", ConfigUtil.getConfig("environment.tip", "开发环境"));
			return ViewUtil.getJsonView(doc);
		} else {
			return ViewUtil.getErrorView("");
		}
	}
	
}
