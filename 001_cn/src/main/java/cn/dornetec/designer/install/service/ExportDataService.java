/*
 * Writes a list of design documents as one JSON text file under the attachment directory and
 * returns its path, in the form ImportDataService reads back.
 */
package cn.dornetec.designer.install.service;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

/**
 * 导出设计数据: 数据包为JSON数组,导入时按其中的文档导入
 */
public class ExportDataService {

	/**
	 * 把文档写入附件目录下designer/exports中的数据包文件(文件名加导出时间,扩展名.bson),返回文件的全路径
	 */
	public static String exportDesingerData(String fileName, List<Document> outdocs) throws Exception {
		String dir = AttachmentUtil.getAttachmentUpload().getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH) + "/designer/exports";
		// The characters \ / : * ? " < > | in the name become _, and a yyyyMMddHHmmss stamp is
		// appended. For example, the name a/b gives a_b_ followed by fourteen digits and .bson, so
		// exports made in different seconds do not share a file.
		File file = new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + DateTimeUtil.getNow("yyyyMMddHHmmss") + ".bson");
		// The content is JSON text in UTF-8, despite the .bson extension.
		FileUtils.writeStringToFile(file, DocumentUtil.docs2Json(outdocs), "UTF-8");
		return file.getAbsolutePath();
	}
}
