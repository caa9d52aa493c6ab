/*
 * REST endpoints that manage data folders. Each folder is a record in IETLDataFileDao whose
 * filePath is an absolute directory, built from the configured etl.file.basepath plus the user id
 * when the folder is saved. The other endpoints load that record by id and use commons-io on its
 * directory: uploading and downloading by base name only, listing top-level files, deleting files
 * inside allowed roots and removing whole folders. Monitoring is delegated to ETLFileMonitorUtil,
 * whose monitor map is keyed by the same filePath string. List status, start, stop and folder
 * deletion all depend on that stored path.
 */
package cn.dornetec.etl.datafile.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.datafile.dao.IETLDataFileDao;
import cn.dornetec.etl.datafile.model.P_ETLDataFileEntry;
import cn.dornetec.etl.datafile.monitor.ETLFileMonitor;
import cn.dornetec.etl.datafile.monitor.ETLFileMonitorUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/****
 * 
 * @Title: ETLDataFileRest.java
 * @Description: ETL数据文件服务层
 * 
 */
@BeanConfig(appId = "etl", beanId = "ETLDataFileRest", beanName = "数据文件管理", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/datafile")
public class ETLDataFileRest {

	private IETLDataFileDao dao;

	@RestConfig(configName = "文件下载服务", method = "GET", url = "/download")
	@Params({ @Param(id = "id", name = "文件夹的唯一id", required = true),
			@Param(id = "fileName", name = "要下载的文件名", required = true) })
	public DocAndView download(String id, String fileName) throws Exception {

		P_ETLDataFileEntry fielConfig = dao.getById(id);
		String filePath = fielConfig.getFilePath();
		// 只取文件名部分，防止跳出文件夹
		String fullFilePath = filePath + "/" + FilenameUtils.getName(fileName);
		// The download name is the raw fileName, but the file read is its base name inside the
		// folder, so "../x.csv" reads x.csv from the folder.
		return ViewUtil.getFileView(fileName, fullFilePath);
	}

	@RestConfig(configName = "上传文件", method = "POST", url = "/upload", consumes = "multipart/form-data")
	@Params({ @Param(id = "appId", name = "指定要上传的应用Id", required = true),
			@Param(id = "id", name = "文件夹的唯一id", required = true) })
	public DocAndView uploadFile(List<FileItem> fileItems) throws Exception {

		RequestUtil.getString("appId");
		String id = RequestUtil.getString("id");
		P_ETLDataFileEntry fielConfig = dao.getById(id);
		String filePath = fielConfig.getFilePath();
		File file = new File(filePath);
		if (!file.exists()) {
			// mkdir creates only the last directory level, so the parent of filePath must already
			// exist.
			file.mkdir();
		}
		int i = 0;
		for (FileItem fileItem : fileItems) {
			// Client names are cut to their last segment, so "C:\in\a.csv" becomes "a.csv" and
			// "a/../b.csv" becomes "b.csv". This puts each upload directly in the folder.
			String fullFilePath = filePath + "/" + FilenameUtils.getName(fileItem.getName());
			File newFile = new File(fullFilePath);
			fileItem.write(newFile);
			i++;
		}
		// The success payload is the number of items written.
		return ViewUtil.getSuccessView(i);
	}

	/***
	 * 根据应用id列出
	 * 
	 * @param applicationId
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "分页列出文件夹", method = "GET", url = "/list")
	@Params(@Param(id = "applicationId", name = "应用Id", required = false))
	public DocAndView listByPage(String applicationId) throws Exception {

		/** 构建过滤条件 **/
		Bson userFilters = null;
		// Users who are not super admins see shared folders (folderType 1) plus the private
		// folders (type 0) they created. Super admins pass a null user filter.
		if (!AppContext.getUserContext().isSystemSuperAdmin()) {
			userFilters = Filters.or(Filters.eq("folderType", 1),
					Filters.and(Filters.eq("folderType", 0),
							Filters.eq("creator", AppContext.getUserId())));
		}
		Bson filters = ETLApplicationUtil.getApplicationFilters(userFilters, applicationId);
		IBasePageBean<Document> pageBean = dao.listDocsByPage(filters);

		for (Document doc : pageBean.getPageDocs()) {
			// 判断监听状态
			doc.put("filePath", doc.getString("filePath"));
			// A folder is marked as monitored ("1") only if a monitor is registered under exactly
			// this path string; otherwise it is marked "0".
			ETLFileMonitor monitor = ETLFileMonitorUtil.getFileMonitors().get(doc.getString("filePath"));
			if (monitor == null) {
				doc.put("status", "0");
			} else {
				doc.put("status", "1");
			}
		}
		return ViewUtil.getJsonView(pageBean);
	}

	/***
	 * 根据文件夹id，获取所有文件
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "分页列出文件", method = "GET", url = "/list/files")
	@Params(@Param(id = "id", name = "唯一id", required = true))
	public DocAndView listAllFiles(String id) throws Exception {

		// Optional JSON such as {"fileName":"log"}; only its fileName key is used as a filter.
		String searchFilters = RequestUtil.getString("searchFilters");
		String searchFileName = "";
		if (StringUtils.isNotBlank(searchFilters)) {
			Document sdoc = JsonUtil.json2doc(searchFilters);
			searchFileName = sdoc.getString("fileName");
		}

		P_ETLDataFileEntry fielConfig = dao.getById(id);
		String filePath = fielConfig.getFilePath();
		List<Document> docs = new ArrayList<Document>();
		File dir = new File(filePath);
		if (dir.exists()) {
			// A null directory filter makes listFiles skip subdirectories, so only files directly
			// in the folder are returned.
			Collection<File> files = FileUtils.listFiles(dir, FileFilterUtils.trueFileFilter(), null);
			for (File file : files) {
				// The match is a case-sensitive substring, so "log" keeps app.log but drops
				// APP.LOG.
				if (StringUtils.isNotBlank(searchFileName) && file.getName().indexOf(searchFileName) == -1) {
					continue;
				}
				Document doc = new Document();
				// The id is the UTF-8-encoded path; deleteFiles decodes its filePath parameter
				// with the matching decodeUtf8.
				doc.put("id", CommonUtil.encodeUtf8(file.getPath()));
				doc.put("fileName", file.getName());
				doc.put("filePath", file.getPath());
				// Integer division truncates, so 1500 bytes shows as "1k" and 500 bytes as "0k".
				doc.put("fileSize", file.length() / 1024 + "k");
				// This fixed-width format orders the same as the timestamps when compared as text.
				doc.put("editTime", DateTimeUtil.long2dateString(file.lastModified(), "yyyy-MM-dd HH:mm:ss"));
				docs.add(doc);
			}
		}
		// 倒序排序
		DocumentsSortUtil.sort(docs, false, new String[] { "editTime" });
		Document returnDoc = new Document();
		returnDoc.put("rows", docs);
		// total is the count after the name filter, and all matches are returned in one response
		// without paging.
		returnDoc.put("total", docs.size());
		return ViewUtil.getJsonView(returnDoc);
	}

	@RestConfig(configName = "删除文件夹", method = "POST", url = "/delete")
	public DocAndView deleteById() throws Exception {

		String ids = RequestUtil.getString("ids");
		// ids is a comma-separated list of folder record ids, handled one by one.
		String[] idsArray = ids.split(",");
		int i = 0;
		for (String id : idsArray) {
			P_ETLDataFileEntry fielConfig = dao.getById(id);
			String filePath = fielConfig.getFilePath();
			File dir = new File(filePath);
			if (dir.exists()) {
				// The monitor is stopped before the directory is deleted, and only when the
				// directory still exists.
				ETLFileMonitorUtil.stopMonitor(filePath);
				FileUtils.deleteDirectory(dir);
			}
			// The record is deleted even when its directory was already gone, so number counts
			// records, not directories.
			dao.delete(fielConfig);
			i++;
		}

		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", i);
		return docAndView;
	}

	@RestConfig(configName = "删除文件", method = "POST", url = "/delete/file")
	@Params(@Param(id = "ids", name = "文件名", required = false))
	public DocAndView deleteFiles() throws Exception {

		// 获取有效的路径
		String basePath = ConfigUtil.getConfig("etl.file.basepath");
		// Super admins may delete anywhere under the base path; other users may delete only under
		// base/userId.
		String userRootfolder = AppContext.getUserContext().isSystemSuperAdmin() ? basePath
				: basePath + "/" + AppContext.getUserId();
		List<File> rootDirs = new ArrayList<File>();
		// Roots are made canonical so they compare like the canonical target paths below.
		rootDirs.add(new File(userRootfolder).getCanonicalFile());
		// 共享文件夹(folderType 1)列给所有用户，其中的文件也可删除
		for (P_ETLDataFileEntry folder : dao.getDataFileAll()) {
			if (folder.getFolderType() == 1) {
				rootDirs.add(new File(folder.getFilePath()).getCanonicalFile());
			}
		}

		// filePath holds one or more comma-joined paths. StringUtils.split drops the empty tokens
		// that repeated commas would give.
		String fileNames = CommonUtil.decodeUtf8(RequestUtil.getString("filePath"));
		int i = 0;
		String[] fileNameArray = StringUtils.split(fileNames, ",");
		for (String filePath : fileNameArray) {
			// 规范化路径后再判断，防止通过 .. 跳出有效路径
			String normalizedPath = FilenameUtils.normalize(filePath.replace("\\", "/"), true);
			File file = new File(filePath);
			File canonicalFile = file.getCanonicalFile();
			// Path.startsWith compares whole name elements, so /data/12/x does not count as inside
			// root /data/1.
			if (normalizedPath == null || rootDirs.stream().noneMatch(dir -> canonicalFile.toPath().startsWith(dir.toPath()))) {
				continue;
			}
			if (file.exists()) {
				file.delete();
				// The count includes each existing file for which delete was called.
				i++;
			}
		}
		return ViewUtil.getSuccessView("成功删除(" + i + ")个文件!");
	}

	@RestConfig(configName = "根据id获取文件夹信息", method = "GET", url = "/getById")
	@Params(@Param(id = "id", name = "唯一id", required = true))
	public DocAndView getById(String id) throws Exception {

		P_ETLDataFileEntry obj = dao.getById(id);
		// 只返回用户文件夹内部的目录
		String basePath = ConfigUtil.getConfig("etl.file.basepath");
		String userRootfolder = basePath + "/" + AppContext.getUserId();
		// Strips the user root prefix: with basePath /data and user 7, /data/7/in gives /in. If
		// the stored path lacks that prefix, substringAfter yields an empty string.
		obj.setFilePath(StringUtils.substringAfter(obj.getFilePath(), userRootfolder));
		return ViewUtil.getJsonView(obj.toJson());
	}

	@RestConfig(configName = "创建文件夹", method = "POST", url = "/save")
	public DocAndView save() throws Exception {

		P_ETLDataFileEntry obj = RequestUtil.getBean(P_ETLDataFileEntry.class);
		String filePath = obj.getFilePath();
		// 判断用户的文件夹是否存在，不存在则自动创建
		String basePath = ConfigUtil.getConfig("etl.file.basepath");
		String userRootfolder = basePath + "/" + AppContext.getUserId();
		File file = new File(userRootfolder);
		if (!file.exists()) {
			file.mkdir();
		}
		// The client path is appended as is, so it is expected to start with a separator; "/in"
		// gives /data/7/in.
		String fullPath = userRootfolder + filePath;
		File rootDir = new File(userRootfolder).getCanonicalFile();
		file = new File(fullPath);
		// Rejects paths that resolve outside the user root, such as "/../8". The root itself
		// passes, because a path starts with itself.
		if (!file.getCanonicalFile().toPath().startsWith(rootDir.toPath())) {
			return ViewUtil.getErrorView("文件夹路径无效");
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		// The full path is stored without canonicalizing. It later serves as the monitor key and
		// as the prefix that getById strips.
		obj.setFilePath(fullPath);
		dao.save(obj);
		return ViewUtil.getSuccessView("ok");
	}

	/***
	 * 启动文件监听
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "启动文件监听", method = "POST", url = "/monitor/start")
	@Params(@Param(id = "id", name = "唯一id", required = true))
	public DocAndView startMonitor(String id) throws Exception {

		P_ETLDataFileEntry obj = dao.getById(id);
		String filePath = obj.getFilePath();
		long interval = obj.getInterval();
		boolean startResult = false;
		// Without a processId nothing is started and the call reports failure. Otherwise the
		// folder's interval and syncFlag are passed to the monitor.
		if (StringUtils.isNotBlank(obj.getProcessId())) {
			startResult = ETLFileMonitorUtil.startMonitor(filePath, interval, obj.getProcessId(), obj.getSyncFlag());
		}
		if (startResult) {
			return ViewUtil.getSuccessView("监听启动成功");
		} else {
			return ViewUtil.getErrorView("启动失败");
		}
	}

	/***
	 * 停止监听
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "停止文件监听", method = "POST", url = "/monitor/stop")
	@Params(@Param(id = "id", name = "唯一id", required = true))
	public DocAndView stopMonitor(String id) throws Exception {

		P_ETLDataFileEntry obj = dao.getById(id);
		String filePath = obj.getFilePath();
		boolean r = false;
		// A stop is attempted only when a processId is set, so a folder without one always reports
		// a failed stop.
		if (StringUtils.isNotBlank(obj.getProcessId())) {
			r = ETLFileMonitorUtil.stopMonitor(filePath);
			LogUtil.info("停止ETL文件目录(" + filePath + "),停止结果:" + r);
		}
		if (r) {
			return ViewUtil.getSuccessView("成功停止");
		} else {
			return ViewUtil.getErrorView("停止失败");
		}

	}

}
