/*
 * Exports every collection of the system MongoDB database as JSON files packed into a dated zip,
 * and imports such a zip back by saving each JSON array into the collection named after its file.
 * Before the import extracts anything, it checks that every zip entry stays inside the extraction
 * directory. It deletes the uploaded zip and the extracted files once it ends, whether or not it
 * succeeded. A separate endpoint deletes model column configs whose parent model config no longer
 * exists.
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
        // Despite its name, this handler runs the full export and replies with the zip file name,
        // not a page.
        String fileName = backupAllData();
        return ViewUtil.getSuccessView(fileName);
    }

    @RestConfig(configName = "导入数据", method = "POST", url = "/all/imports", consumes = "multipart/form-data")
    @Params({
            @Param(id = "file", name = "数据导入zip格式", type = "file",
                    validateBeanId = "ValidFileUpload",
                    validateBeanArgs = ".zip", required = true,hidden = true
            )
    })
    public String uploadfile(List<File> fileItems) throws Exception {
        // only the first uploaded file is imported
        for (File fileItem : fileItems) {
            return importAllData(fileItem);
        }
        // Reached only when the upload list is empty.
        return "请上传一个zip的数据包文件";
    }

    private static String importAllData(File zipFile) throws Exception {
        IAttachmentUpload attachmentUpload = AttachmentUtil.getAttachmentUpload();
        String unZipTempDir = attachmentUpload.getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH) + "/platform/imports";
        // The check runs before anything is unzipped, so a bad entry stops the import with an
        // IOException and nothing is written to disk.
        checkZipEntries(zipFile, unZipTempDir);
        File unZipTempDirObj = FileUtils.getFile(unZipTempDir);
        int i = 0;
        try {
        ZipUtil.unZipFiles(zipFile, unZipTempDir);
        // A null directory filter makes listFiles search only the top level of the extraction
        // directory, so JSON files in zip subfolders are not imported.
        Collection<File> listFiles = FileUtils.listFiles(unZipTempDirObj, FileFilterUtils.suffixFileFilter("json"), null);
        for (File jsonFile : listFiles) {
            String fileName = jsonFile.getName();
            int spos = fileName.indexOf(".");
            // The table name is everything before the first dot: "P_User.json" gives "P_User", but
            // "a.b.json" gives "a". This matches the "<table>.json" names the export writes.
            String tableName = fileName.substring(0, spos);
            LogUtil.info("准备导入数据包文件:" + jsonFile.getName());
            String jsonRows = FileUtils.readFileToString(jsonFile, "UTF-8");
            List<Document> docs = JsonUtil.jsonArray2docs(jsonRows);
            for (Document indoc : docs) {
                MongoUtil.save(AppContext.getSystemMongoDbName(), tableName, indoc);
            }
            LogUtil.info("数据包文件:" + fileName + "导入成功!");
            // The counter counts only files whose documents were all saved. If a save throws, the
            // finally block still cleans up and the exception propagates, so no count message is
            // returned.
            i++;
        }

        } finally {
        // Cleanup runs whether or not every file imported, so neither the upload nor the
        // extracted files stay behind. Deleting the directory keeps its files out of the next import.
        zipFile.delete();
        FileUtils.deleteDirectory(unZipTempDirObj);
        }
        return "共导入(" + i + ")个数据包文件,请重启tomcat或应用服务器后生效!";
    }

    private static void checkZipEntries(File zipFile, String destDir) throws IOException {
        String basePath = new File(destDir).getCanonicalPath();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against the destination and canonicalised, so "../"
                // segments and links are resolved before the comparison.
                String entryPath = new File(destDir, entry.getName()).getCanonicalPath();
                // Appending the separator makes the check reject sibling paths that merely share
                // the prefix, e.g. ".../imports2/x" when the base is ".../imports".
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    throw new IOException("压缩包中的文件路径不在解压目录内:" + entry.getName());
                }
            }
        }
    }

    private String backupAllData() throws Exception {
        IAttachmentUpload attachmentUpload = AttachmentUtil.getAttachmentUpload();
        String outFileDir = attachmentUpload.getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH) + "/platformdata/exports";
        String dbName = AppContext.getSystemMongoDbName();
        List<Document> tableList = MongoUtil.listAllTables(dbName);

        File dir = new File(outFileDir);

        if (!dir.exists()) {
            dir.mkdir();
        }


        List<File> files = new ArrayList<>();
        File file;
        for (Document tableDoc : tableList) {
            String tableName = tableDoc.getString("tableName");

            // The access log collection is skipped, compared case-insensitively.
            if (tableName.equalsIgnoreCase("P_ActionUrlAccessLog"))//排除系统日志
                continue;

            // Each collection becomes one "<table>.json" file in the export directory, holding
            // every document of that collection as a JSON array.
            String filePath = outFileDir + "/" + tableName + ".json";

            List<Document> docs = MongoUtil.listAllDocs(dbName, tableName);

            String jsonStr = JsonUtil.docs2Json(docs);


            file = FileUtils.getFile(filePath);
            files.add(file);
            FileUtils.writeStringToFile(file, jsonStr, "utf-8");
        }


        // The zip name carries only the date, so every export on the same day uses the same name.
        String zipFileName = "DorneTecV" + DateTimeUtil.getNow("yyyyMMdd");
        ZipUtil.fileToZip(outFileDir, outFileDir, zipFileName);

        LogUtil.info("提示:成功导出所有数据到" + outFileDir + "/" + zipFileName);

        // Only the JSON files are removed; the zip stays in the export directory so the returned
        // name can be used to fetch it.
        for (File f : files) {
            f.delete();
        }


        // The zip utility is given the name without an extension, so ".zip" is appended here to
        // report the full file name.
        return zipFileName + ".zip";
    }

    @RestConfig(configName = "维护数据模型的列(删除孤儿数据)", method = "GET", url = "/deleteCloumns")
    public DocAndView getUser() throws Exception {
        String sysdb = AppContext.getSystemMongoDbName();
        List<Document> cdocs = MongoUtil.listAllDocs(sysdb, "P_ModelColumnsConfig");
        int i = 0;
        for (Document cdoc : cdocs) {
            // A column config counts as an orphan when looking up its parentId in P_ModelConfig
            // returns null; each orphan is deleted and counted.
            Document mdoc = MongoUtil.getDocById(sysdb, "P_ModelConfig", cdoc.getString("parentId"));
            if (mdoc == null) {
                i++;
                MongoUtil.deleteByDoc(sysdb, "P_ModelColumnsConfig", cdoc);
            }
        }

        return ViewUtil.getSuccessView("共成功清除(" + i + ")个数据模型的列");
    }
}
