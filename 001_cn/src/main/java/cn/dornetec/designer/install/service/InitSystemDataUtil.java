/*
 * Seeds the system Mongo database from a directory of .json files, one collection per file. The
 * import is gated by isInstalled and by a flag in the config-center cache, and the import sets
 * that flag to "true" when it finishes.
 */
package cn.dornetec.designer.install.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

/**
 * 系统的安装数据: 安装数据目录中每个"表名.json"文件为一个JSON数组,安装时保存到系统库的同名表中
 */
public class InitSystemDataUtil {

	private static String initDataImportFilePath;
	private static String initDataExportFilePath;

	public static void setInitDataImportFilePath(String path) {
		initDataImportFilePath = path;
	}

	/**
	 * initInstallTableData scans the directory set here, so set it before calling that method; a
	 * null path makes new File throw NullPointerException.
	 */
	public static void setInitDataExportFilePath(String path) {
		initDataExportFilePath = path;
	}

	/**
	 * 系统已安装时为true: 系统库中有用户
	 */
	public static boolean isInstalled() {
		return MongoUtil.getCount(AppContext.getSystemMongoDbName(), "P_OrgPersons") > 0;
	}

	/**
	 * 系统未安装,或配置中心缓存的StopInitInstallData为false(升级)时,导入安装数据包目录中的数据
	 */
	public static void initInstallTableData() throws Exception {
		// The import runs when no user exists yet, or when the flag is exactly "false"; on an
		// installed system, a missing flag skips it.
		if (isInstalled() && !"false".equals(CacheFactory.get(CacheFactory.ConfigCenterCache, "StopInitInstallData"))) {
			return;
		}
		File[] files = new File(initDataExportFilePath).listFiles((dir, name) -> name.endsWith(".json"));
		// listFiles returns null when the path is not a readable directory; that case is logged
		// and returns without an exception.
		if (files == null) {
			LogUtil.info("提示:安装数据目录(" + initDataExportFilePath + ")不存在");
			return;
		}
		for (File file : files) {
			// Cuts at the first dot: "P_OrgPersons.json" gives P_OrgPersons, and "a.b.json" gives
			// a.
			String tableName = file.getName().substring(0, file.getName().indexOf("."));
			for (Document doc : JsonUtil.jsonArray2docs(FileUtils.readFileToString(file, "UTF-8"))) {
				MongoUtil.save(AppContext.getSystemMongoDbName(), tableName, doc);
			}
			LogUtil.info("提示:安装数据(" + file.getName() + ")导入成功");
		}
		// The flag is written only after every file succeeds, so an exception leaves it as it was
		// and the next call imports again under the same condition.
		CacheFactory.put(CacheFactory.ConfigCenterCache, "StopInitInstallData", "true");
	}
}
