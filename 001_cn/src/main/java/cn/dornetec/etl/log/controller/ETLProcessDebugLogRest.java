package cn.dornetec.etl.log.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLProcessDebugLogRest",beanName = "流程调试日记服务",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
@RestConfig(url = "/rest/etl/debuglog")
public class ETLProcessDebugLogRest {

    @RestConfig(configName = "显示所有日志文件",method = "GET",url = "/logfiles/list")
    @Params({@Param(id="processId",name="流程processId")})
    public DocAndView listByPage(String processId) throws Exception {
        Document returnDoc = new Document();

        List<Document> dataDocs = new ArrayList<>();
        Collection<File> files = LogUtil.getAllLogFileList();
        for(File file : files) {
            // A blank processId lists every file; otherwise the id must appear anywhere in the
            // file name.
            if(StringUtils.isNotBlank(processId) && !file.getName().contains(processId)) {
                continue;
            }
            Document datadoc = new Document();
            String path = file.getPath();
            datadoc.put("filePath", path);
            // 将文件路径转换为URL格式, 例如：/日期目录/文件名.log
            String basePathWithDate = StringUtils.substringBeforeLast(path, File.separator);
            // The "date" is the name of the file's parent directory; for example,
            // /logs/123/abc.log gives date "123" and fileName "/123/abc.log".
            String date = StringUtils.substringAfterLast(basePathWithDate, File.separator);
            datadoc.put("fileName", "/" + date + "/" + file.getName());
            // The size is in whole kilobytes, truncated, so 2047 bytes shows as 1.
            datadoc.put("size", file.length() / 1024);
            datadoc.put("date", date);
            // Inserting at index 0 reverses the listing order before the sort.
            dataDocs.add(0, datadoc);
        }

        // Bubble-sorts ascending by the parent directory name parsed as a long. Equal values are
        // never swapped, so they keep the reversed order, and a non-numeric directory name throws
        // NumberFormatException and fails the request.
        for (int i = 0; i < dataDocs.size() - 1; i++) {
            for (int j = 0; j < dataDocs.size() - i - 1; j++) {
                String date = (String) dataDocs.get(j).get("date");
                long l = Long.parseLong(date);
                String date1 = (String) dataDocs.get(j + 1).get("date");
                long l1 = Long.parseLong(date1);
                //大的文档放到后面
                if (l > l1) {
                    Document temp = dataDocs.get(j);
                    dataDocs.set(j, dataDocs.get(j + 1));
                    dataDocs.set(j + 1, temp);
                }
            }
        }

        returnDoc.put("files",dataDocs);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "下载日志文件",method = "GET",url = "/logfiles/download")
    @Params({@Param(id = "fileName",name="文件名称")})
    public DocAndView download(String fileName) throws Exception {
        // Drops the last '/' segment of the log directory; fileName is expected to start with '/'
        // and is appended directly.
        String basePath = StringUtils.substringBeforeLast(LogUtil.getLogFileDir(), "/");
        File file = new File(basePath + fileName);
        //只允许下载日志目录下的文件
        if (!file.getCanonicalPath().startsWith(new File(basePath).getCanonicalPath() + File.separator)) {
            return ViewUtil.getErrorView("非法的文件路径");
        }
        // The open stream is handed to the view, which becomes responsible for it.
        FileInputStream fileInputStream = new FileInputStream(file);
        return ViewUtil.getFileStreamView(fileName, fileInputStream);
    }

    @RestConfig(configName = "显示当前流程的日志信息",method = "GET",url = "/processlog/show")
    @Params({@Param(id = "processId",name="流程唯一Id"),
            @Param(id = "max",name="最大显示行数",defaultValue = "5000")})
    public DocAndView showLog(String processId,int max) throws Exception{
        String logFileName = processId + ".log";
        if (!isPlainFileName(logFileName)) {
            return ViewUtil.getErrorView("非法的文件路径");
        }
        String logStr = LogUtil.getLogBody(max,logFileName);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.put("LogStr",logStr);
        return docAndView;
    }

    @RestConfig(configName = "清空当前流程的日志信息",method = "POST",url = "/processlog/clear")
    @Params({@Param(id = "processId",name="流程唯一Id")})
    public DocAndView clearLog(String processId) throws Exception{
        String logFileName = processId + ".log";
        if (!isPlainFileName(logFileName)) {
            return ViewUtil.getErrorView("非法的文件路径");
        }
        boolean r = LogUtil.clearLog(logFileName);
        if (r){
            return ViewUtil.getSuccessView("清空成功");
        }
        return ViewUtil.getErrorView("清空日记失败");
    }

    /**
     * Accepts only a bare name: for example, "abc.log" passes, while "a/b.log" or "..\\x.log"
     * fails the separator tests.
     */
    private static boolean isPlainFileName(String name) {
        return !name.contains("/") && !name.contains("\\")
                && name.equals(new File(name).getName());
    }

}
