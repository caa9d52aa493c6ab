/*
 * Stores uploaded files and records them as attachments of a parent document, then serves them
 * back by record id. Each stored file gets a new id-based name. With dirId MongoFile it goes to
 * GridFS in the system file database; otherwise it goes under the base directory that
 * IAttachmentUpload resolves for dirId. The record keeps dirId as baseDirId plus filePath, and a
 * download resolves that base directory again, so the file is found only while the dirId's config
 * still points to the same place.
 */
package cn.dornetec.framework.attachment.service;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 附件的记录和存放目录
 */
public class AttachmentUtil {

	/** 附件目录的configId */
	public static final String ATTACHMENTSPATH = "AttachmentsPath";
	/** 资源文件目录的configId */
	public static final String RESOURCEPATH = "ResourcePath";
	/** 程序根目录的configId */
	public static final String ROOTPATH = "RootPath";
	/** 存放在MongoDB(GridFS)中的附件 */
	public static final String MONGOFILE = "MongoFile";

	public static IAttachmentRecordDao getDao() {
		return BeanFactory.getBean(IAttachmentRecordDao.class);
	}

	public static IAttachmentUpload getAttachmentUpload() {
		return BeanFactory.getBean(IAttachmentUpload.class);
	}

	/** 以dirId为configId的附件目录 */
	public static String getAttachmentBaseDir(String dirId) throws Exception {
		return getAttachmentUpload().getAttachmentBaseDir(dirId);
	}

	/**
	 * 删除文档的附件中路径不是filePath的附件记录(如更换图标后的旧图标)
	 */
	public static int deleteOtherAttachmentByFilePath(String filePath, String parentDocId) {
		// Acts on the record collection only; stored files are not touched here. Example: with
		// filePath "/a/new.png", every record of parentDocId whose path differs is removed.
		return MongoUtil.deleteByFilters(getDao().getCollection(), Filters.and(Filters.eq("parentDocId", parentDocId), Filters.ne("filePath", filePath)));
	}

	/**
	 * 路径在fileList(多个用逗号分隔)中的附件归属到文档parentDocId
	 */
	public static int updateParentDocId(String fileList, String parentDocId) {
		// fileList is split into a list of paths, e.g. "/x/1.png,/x/2.png", and each record whose
		// filePath is one of them gets parentDocId.
		return MongoUtil.updateByFilters(getDao().getCollection(), Filters.in("filePath", CommonUtil.splitAsList(fileList)), new Document("parentDocId", parentDocId));
	}

	/** 属于这个文档的附件 */
	public static List<P_AttachmentRecordEntry> listAllFiles(String parentDocId) throws Exception {
		return getDao().listAll(parentDocId);
	}

	/**
	 * 保存请求中上传的文件(由调度器从request中解析)并记录: dirId为MongoFile时存入文件库的GridFS,
	 * 否则存入以dirId为configId的目录下的/应用/日期/新文件名。返回附件记录的JSON数组,没有上传文件时为[]
	 */
	public static String uploadFile(String appId, String parentDocId, HttpServletRequest request, String dirId) throws Exception {
		List<P_AttachmentRecordEntry> records = new ArrayList<P_AttachmentRecordEntry>();
		for (FileItem fileItem : AppContext.getInFileParamsList()) {
			// Keeps only the last name segment of the client-supplied name, which may carry a
			// client-side path.
			String fileName = FilenameUtils.getName(fileItem.getName());
			// Example: "report.pdf" becomes "<newId>.pdf"; a name without an extension gets no
			// dot.
			String newName = DocumentUtil.getNewDocumentId() + (FilenameUtils.getExtension(fileName).isEmpty() ? "" : "." + FilenameUtils.getExtension(fileName));
			String filePath;
			if (MONGOFILE.equals(dirId)) {
				filePath = newName;
				try (InputStream stream = fileItem.getInputStream()) {
					MongoUtil.saveFile(AppContext.getSystemFileDbName(), filePath, stream);
				}
			} else {
				// Example: appId "crm" gives "/crm/yyyyMMdd/<newName>" with the current date; a
				// blank appId drops the first segment. The leading "/" is needed because the base
				// directory is joined by plain concatenation.
				filePath = (StringUtils.isBlank(appId) ? "" : "/" + FilenameUtils.getName(appId)) + "/" + DateTimeUtil.getNow("yyyyMMdd") + "/" + newName;
				File file = new File(getAttachmentBaseDir(dirId) + filePath);
				// Creates the app and date directories before the write.
				file.getParentFile().mkdirs();
				fileItem.write(file);
			}
			P_AttachmentRecordEntry record = new P_AttachmentRecordEntry();
			record.setAppId(appId);
			record.setParentDocId(parentDocId);
			record.setFileName(fileName);
			record.setFilePath(filePath);
			record.setBaseDirId(dirId);
			record.setFileSize(fileItem.getSize());
			// Saved per file inside the loop, so a failure on a later file leaves earlier files
			// and their records in place.
			getDao().save(record);
			records.add(record);
		}
		return JsonUtil.beans2Json(records);
	}

	/**
	 * 下载附件记录id的文件,文件名为上传时的文件名
	 */
	public static DocAndView downloadFile(String id) throws Exception {
		P_AttachmentRecordEntry record = getDao().getById(id);
		if (record == null) {
			return ViewUtil.getErrorView("文件不存在!");
		}
		if (MONGOFILE.equals(record.getBaseDirId())) {
			GridFSDBFile file = MongoUtil.getFile(AppContext.getSystemFileDbName(), record.getFilePath());
			return file == null ? ViewUtil.getErrorView("文件不存在!") : ViewUtil.getFileStreamView(record.getFileName(), file.getInputStream());
		}
		File file = new File(getAttachmentBaseDir(record.getBaseDirId()) + record.getFilePath());
		return file.isFile() ? ViewUtil.getFileView(record.getFileName(), file.getPath()) : ViewUtil.getErrorView("文件不存在!");
	}
}
