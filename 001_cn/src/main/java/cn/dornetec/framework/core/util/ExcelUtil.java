/*
 * Thin Excel layer over EasyExcelUtil that creates missing parent directories before writing and
 * reads a file from its path.
 */
package cn.dornetec.framework.core.util;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

/**
 * Excel文件与Document的转换(见EasyExcelUtil)
 */
public class ExcelUtil extends EasyExcelUtil {

	/** 文档写入Excel文件(见EasyExcelUtil.docs2Excel),文件所在的目录不存在时先创建 */
	public static void docs2Excel(List<Document> docs, Map<String, String> head, String filePath, String sheetName) throws Exception {
		// forceMkdirParent creates any missing parent directories and throws if one cannot be
		// created.
		FileUtils.forceMkdirParent(new File(filePath));
		EasyExcelUtil.docs2Excel(docs, head, filePath, sheetName);
	}

	/** Excel文件第一个sheet中的行,第一行为字段名 */
	public static List<Document> excel2Docs(File file) throws Exception {
		return readExcel(file.getPath(), 1, null, false);
	}
}
