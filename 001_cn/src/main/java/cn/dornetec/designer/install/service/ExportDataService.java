package cn.dornetec.designer.install.service;

import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

/**
 * 设计数据的导出: 写入导出目录(export.path,默认为系统临时目录下的export)中的JSON文件
 */
public class ExportDataService {

	/** 返回导出文件的路径 */
	public static String exportDesingerData(String fileName, List<Document> docs) throws Exception {
		File file = new File(ConfigUtil.getLocalConfig("export.path", System.getProperty("java.io.tmpdir") + "/export"), fileName + ".json");
		FileUtils.writeStringToFile(file, JsonUtil.docs2Json(docs), StandardCharsets.UTF_8);
		return file.getAbsolutePath();
	}
}
