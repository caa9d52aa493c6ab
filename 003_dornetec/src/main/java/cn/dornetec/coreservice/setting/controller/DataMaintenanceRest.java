/*
 * Exports and imports the whole system Mongo database as JSON files in a zip, and removes orphaned
 * model column records. Export writes one JSON file per collection into an exports folder, zips
 * that folder and then deletes the JSON files. Import first checks that every zip entry stays
 * inside the imports temp folder, then unzips it and saves each JSON file's rows into the
 * collection named by the file. It deletes both the upload and the temp folder afterwards. Both
 * paths share the attachment base directory.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.attachment.service.IAttachmentUpload;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.ZipUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "DataMaintenanceRest", beanName = "平台数据维护服务", beanType = "Controller")
@RestConfig(url = "/rest/core/datamaintenance")
public class DataMaintenanceRest {

	@RestConfig(configName = "导出平台所有数据", method = "POST", url = "/all/exports")
	public DocAndView listByPage() throws Exception {
		// Returns the zip file name, not its contents, inside a success view.
		String fileName = backupAllData();
		return ViewUtil.getSuccessView(fileName);
	}

	@RestConfig(configName = "导入数据", method = "POST", url = "/all/imports", consumes = "multipart/form-data")
	@Params({ @Param(id = "file", type = "file", name = "数据导入zip格式", validateBeanId = "ValidFileUpload", validateBeanArgs = ".zip", hidden = true, required = true) })
	public String uploadfile(List<File> fileItems) throws Exception {
		
		// Only the first uploaded file is imported, because the loop returns on its first pass. An
		// empty list falls through to the prompt asking for a zip file.
		for (File fileItem : fileItems) {
			return importAllData(fileItem);
		}
		return "请上传一个zip的数据包文件";
	}

	/**
	 * 导入平台所有数据,来自另外的平台导出的zip文件
	 * @param zipFile 来自另外的平台导出的zip文件
	 * @return 导入结果提示
	 * @throws Exception 导入过程中有任何异常
	 */
	private static String importAllData(File zipFile) throws Exception {
		IAttachmentUpload attachmentUpload = AttachmentUtil.getAttachmentUpload();
		String unZipTempDir = attachmentUpload.getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH)+"/platform/imports";
		// The entries are checked before anything is extracted, so a bad zip is deleted and never
		// touches the disk.
		if (!isAllEntriesInDir(zipFile, unZipTempDir)) {
			zipFile.delete();
			return "数据包中包含无效的文件路径";
		}
		File unZipTempDirObj = FileUtils.getFile(unZipTempDir);
		int i = 0;
		try {
		ZipUtil.unZipFiles(zipFile, unZipTempDir);
		// A null directory filter means subfolders are not searched, so only .json files at the
		// top level of the temp folder are imported.
		Collection<File> listFiles = FileUtils.listFiles(unZipTempDirObj, FileFilterUtils.suffixFileFilter("json"), null);
		for (File jsonFile : listFiles) {
			String fileName = jsonFile.getName();
			// The collection name is the text before the first dot: "P_User.json" becomes
			// "P_User", and "a.b.json" becomes "a". A file named ".json" gives an empty name.
			int spos = fileName.indexOf(".");
			String tableName = fileName.substring(0,spos);
			LogUtil.info("准备导入数据包文件:" + jsonFile.getName());
			String jsonRows = FileUtils.readFileToString(jsonFile, "UTF-8");
			List<Document> docs = JsonUtil.jsonArray2docs(jsonRows);
			for(Document indoc : docs) {
				// Each document is saved one at a time into the system database. The counter below
				// counts files, not documents.
				MongoUtil.save(AppContext.getSystemMongoDbName(), tableName, indoc);
			}
			LogUtil.info("数据包文件:" + fileName + "导入成功!");
			i += 1;
		}
		} finally {
		// Cleanup runs whether or not every file imported, so no extracted file stays behind
		// for the next import.
		zipFile.delete();
		FileUtils.deleteDirectory(unZipTempDirObj);
		}
		return "共导入(" + i + ")个数据包文件,请重启tomcat或应用服务器后生效!";
	}

	private static boolean isAllEntriesInDir(File zipFile, String dir) throws IOException {
		File baseDir = new File(dir);
		// The trailing separator makes the prefix test match only on whole folder names. With the
		// base "/x/imports/", the target "/x/imports2/f/" fails, and so does an entry like "../f",
		// which resolves to "/x/f/".
		String basePath = baseDir.getCanonicalPath() + File.separator;
		try (ZipFile zf = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				String target = new File(baseDir, entries.nextElement().getName()).getCanonicalPath() + File.separator;
				if (!target.startsWith(basePath)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 备份平台所有数据
	 * @return 备份文件名
	 */
	private String backupAllData() throws Exception {
		IAttachmentUpload attachmentUpload = AttachmentUtil.getAttachmentUpload();
		String outFileDir = attachmentUpload.getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH)+"/platformdata/exports";
		String dbName = AppContext.getSystemMongoDbName();
		List<Document> tableList = MongoUtil.listAllTables(dbName);
		File dir = new File(outFileDir);
		if (!dir.exists()) {
			// mkdir creates only the last folder level, so the attachment base path must already
			// contain "platformdata".
			dir.mkdir();
		}
		List<File> files = new ArrayList<File>();
		for (Document tableDoc : tableList) {
			String tableName = tableDoc.getString("tableName");
			// The URL access log collection is never exported, and the name match ignores case.
			if (tableName.equalsIgnoreCase("P_ActionUrlAccessLog")) {
				continue;
			}
			String filePath ;
			filePath = outFileDir + "/" + tableName + ".json";
			List<Document> docs = MongoUtil.listAllDocs(dbName, tableName);
			String jsonStr = JsonUtil.docs2Json(docs);
			File file = FileUtils.getFile(filePath);
			files.add(file);
			FileUtils.writeStringToFile(file, jsonStr, "utf-8");
		}
		// The name carries only the date, so two exports on the same day produce the same zip
		// name.
		String zipFileName = "DorneTecV" + DateTimeUtil.getNow("yyyyMMdd");
		ZipUtil.fileToZip(outFileDir, outFileDir, zipFileName);
		LogUtil.info("提示:成功导出所有数据到" + outFileDir + "/" + zipFileName);
		// Only the JSON files are deleted; the zip stays in the exports folder so its name can be
		// returned.
		for(File file : files) {
			file.delete();
		}
		return zipFileName+".zip";
	}

	@RestConfig(configName = "维护数据模型的列(删除孤儿数据)", method = "GET", url = "/deleteCloumns")
	public DocAndView getUser() throws Exception {
		String sysdb = AppContext.getSystemMongoDbName();
		List<Document> cdocs = MongoUtil.listAllDocs(sysdb, "P_ModelColumnsConfig");
		int i = 0;
		for (Document cdoc : cdocs) {
			// A column record counts as orphaned when no P_ModelConfig document has the id in its
			// parentId. Such records are deleted and counted.
			Document mdoc = MongoUtil.getDocById(sysdb, "P_ModelConfig",
					cdoc.getString("parentId"));
			if (mdoc == null) {
				i += 1;
				MongoUtil.deleteByDoc(sysdb, "P_ModelColumnsConfig", cdoc);
			}
		}
		return ViewUtil.getSuccessView("共成功清除(" + i + ")个数据模型的列");
	}
}
