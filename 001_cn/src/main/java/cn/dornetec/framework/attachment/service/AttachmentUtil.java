package cn.dornetec.framework.attachment.service;

import cn.dornetec.framework.attachment.dao.IAttachmentRecordDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;

/**
 * 附件的记录和存放目录
 */
public class AttachmentUtil {

	/** 附件目录的configId */
	public static final String ATTACHMENTSPATH = "AttachmentsPath";

	/** 程序文件(如动态生成的脚本)目录的configId */
	public static final String ROOTPATH = "RootPath";

	public static IAttachmentRecordDao getDao() {
		return BeanFactory.getBean(IAttachmentRecordDao.class);
	}

	public static IAttachmentUpload getAttachmentUpload() {
		return BeanFactory.getBean(IAttachmentUpload.class);
	}

	/**
	 * 删除文档的附件中路径不是filePath的附件记录(如更换图标后的旧图标)
	 */
	public static int deleteOtherAttachmentByFilePath(String filePath, String parentDocId) {
		return MongoUtil.deleteByFilters(getDao().getCollection(), Filters.and(Filters.eq("parentDocId", parentDocId), Filters.ne("filePath", filePath)));
	}

	/**
	 * 路径在fileList(多个用逗号分隔)中的附件归属到文档parentDocId
	 */
	public static int updateParentDocId(String fileList, String parentDocId) {
		return MongoUtil.updateByFilters(getDao().getCollection(), Filters.in("filePath", CommonUtil.splitAsList(fileList)), new Document("parentDocId", parentDocId));
	}

	/** 附件目录(按其configId)的路径 */
	public static String getAttachmentBaseDir(String dirId) throws Exception {
		return getAttachmentUpload().getAttachmentBaseDir(dirId);
	}
}
