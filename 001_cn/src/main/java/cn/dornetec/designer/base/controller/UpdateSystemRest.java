/*
 * Runs an in-place upgrade of a Tomcat deployment from a REST endpoint. The endpoint either
 * refreshes bean configuration, reloads bundled initial data, or runs a full upgrade. A full
 * upgrade downloads a zip into <tomcat>/update/ and extracts it there. It then appends a jar-swap
 * block to the startup script and moves the static resources under WEB-INF/classes, and the new
 * jars are only swapped into WEB-INF/lib by that script on the next Tomcat start. The static
 * helpers share no state and are chained by the endpoint in that order.
 */
package cn.dornetec.designer.base.controller;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.etl.common.ETLUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestPermissions;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统升级
 */
@BeanConfig(appId = "base", beanId = "UpdateSystemRest",
        beanName = "系统升级程序",
        beanType = "Controller",
        autowired = true,
        singleton = true,
        hotMode = true)
@RestPermissions("core.appdesigner")
public class UpdateSystemRest{

    /**
     * Command-line entry that only downloads the configured package to a fixed local directory,
     * without extracting or installing it.
     */
    public static void main(String[] args) {
        String downloadUrl = ConfigUtil.getLocalConfig("dornetec.update", "https://updates.example/developers-server/rest/down/downloadUpgrade?version=last&path=/data/downloadFile");
        String updateInfoPath = "D:\\";
        try {
            downloadNet(downloadUrl, updateInfoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自动完成跨版本升级
     */
    @RestConfig(configName="低版本向高版本升级",method="GET",url="/rest/base/system/update")
    @Params({@Param(id = "type", name = "升级选项", required = false)})
    public DocAndView autoUpdateDorneTecSystem()throws Exception{
        // The type parameter selects the branch: "3" or "4" run a single step, and anything else,
        // including a missing value, runs the full upgrade; updateVersion is only used by the full
        // upgrade.
        String updateType = RequestUtil.getString("type");
        String updateVersion = RequestUtil.getString("updateVersion");

        if("3".equals(updateType)){
            //更新配置
            ETLUtil.updateBeanConfigFromJar();
        }else if("4".equals(updateType)){
            //重新取安装包里的初始化数据
            String etlcorePath = URLDecoder.decode(InitSystemDataUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            // The install root is everything before the last "webapps" in the decoded code-source
            // path, e.g. /opt/tomcat/webapps/ROOT/WEB-INF/lib/a.jar gives /opt/tomcat/, so the
            // update folder is /opt/tomcat//update/.
            String updatePath = etlcorePath.substring(0, etlcorePath.lastIndexOf("webapps"));
            String updateInfoPath = updatePath + "/update/";
            InitSystemDataUtil.setInitDataExportFilePath(updateInfoPath + "initdata");
            InitSystemDataUtil.initInstallTableData();
        }else{
            //从配置中获取升级包的下载地址
            String downloadUrl = ConfigUtil.getLocalConfig("dornetec.update", "https://updates.example/developers-server/rest/down/downloadUpgrade?version=last");
            String etlcorePath = InitSystemDataUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // Decoding turns escapes such as %20 back into real characters so the path can be used
            // with File.
            etlcorePath = URLDecoder.decode(etlcorePath, "UTF-8");
            //tomcat启动方式
            if(!etlcorePath.contains("webapps")){
                // The install root is derived from the webapps folder, so any other layout is
                // refused before anything is downloaded.
                return ViewUtil.getErrorView("该功能只支持tomcat升级");
            }
            String updatePath = etlcorePath.substring(0, etlcorePath.lastIndexOf("webapps"));
            String updateInfoPath = updatePath + "/update/";

            // downloadNet needs the path query parameter on the request, so a default one is added
            // when the configured URL has none.
            if(!downloadUrl.contains("path=")){
                downloadUrl += "&path=/data/downloadFile";
            }
            // The trailing slash of updateInfoPath matters, because downloadNet and unzip build
            // file paths by plain string concatenation.
            String zipName = downloadNet(downloadUrl, updateInfoPath);
            if(StringUtils.isBlank(zipName)){
                return ViewUtil.getErrorView("更新包下载失败,请稍后重试！");
            }
            String zipFilePath = updateInfoPath + zipName;

            //解压文件到update文件夹
            unzip(zipFilePath, updateInfoPath);

            //将解压包文件中的jar放到lib下
            String startScript = isWindows() ? updatePath + "\\bin\\startup.bat":updatePath + "/bin/catalina.sh";
            // The startup script is only modified once; exitUpdateScript looks for markers that
            // updateScript writes, so repeated upgrades do not stack copies of the block.
            File startUpFile = new File(startScript);
            //判断启动脚本中是否需要追加更新jar的脚本
            if(!exitUpdateScript(startUpFile)){
                updateScript(startUpFile);
            }
            //将static下的资源文件移动到classes/static下
            String moveResult = moveFile(updateInfoPath + "static",updatePath + "/webapps/ROOT/WEB-INF/classes/static");
            // A package without a static folder is accepted, and any other non-null result aborts
            // the upgrade before the data and version keys are changed.
            if(moveResult != null && !"缺少升级包".equals(moveResult)){
                return ViewUtil.getErrorView(moveResult);
            }

            //重新取安装包里的初始化数据
            CacheFactory.put(CacheFactory.ConfigCenterCache,"StopInitInstallData", "false");
            // The export path must be set before initInstallTableData so the data is read from the
            // freshly extracted initdata folder.
            InitSystemDataUtil.setInitDataExportFilePath(updateInfoPath + "initdata");
            InitSystemDataUtil.initInstallTableData();
            //更新配置
            //同步升级ETL包
            ETLUtil.updateKey("1","needUpdateJar");
            // The version key is written last, after every earlier step has succeeded.
            ETLUtil.updateKey(updateVersion,"dornetec.version");
        }
        return ViewUtil.getSuccessView("升级成功,请重新启动tomcat");
    }

    /**
     * 判断操作系统是否是Windows
     *
     * @return 如果是Windows系统返回true, 反之返回false
     */
    public static boolean isWindows() {
        // Matches any os.name containing "windows" in any case, e.g. "Windows 10" gives true.
        return java.lang.System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") >= 0;
    }

    /**
     * 在启动脚本末尾追加启动时用update/lib下的jar替换lib下jar的脚本
     * @param file 启动脚本
     */
    public static void updateScript(File file){
        FileWriter fw = null;
        try {
            // Opening in append mode adds the block after the existing script content instead of
            // replacing it.
            fw = new FileWriter(file,true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        PrintWriter pw = new PrintWriter(fw);
        if(isWindows()){
            // The batch block runs only when update\lib holds jars: it creates updateBack, moves
            // matching old jars from WEB-INF\lib into it, then moves all new jars into
            // WEB-INF\lib.
            pw.println("\n" +
                    "\n" +
                    "if exist \"%CATALINA_HOME%\\update\\lib\\*.jar\" (\n" +
                    "\tif not exist \"%CATALINA_HOME%\\updateBack\" (\n" +
                    "\t\tmd %CATALINA_HOME%\\updateBack\n" +
                    "\t)\n" +
                    "\tif exist \"%CATALINA_HOME%\\update\\lib\\restcloud-etl*.jar\" (\n" +
                    "\t\tmove \"%CATALINA_HOME%\\webapps\\ROOT\\WEB-INF\\lib\\restcloud-etl*.jar\"  \"%CATALINA_HOME%\\updateBack\"\n" +
                    "\t)\n" +
                    "\tmove \"%CATALINA_HOME%\\update\\lib\\*.jar\"  \"%CATALINA_HOME%\\webapps\\ROOT\\WEB-INF\\lib\\\"\n" +
                    ")");
        }else{
            // The shell block resolves the Tomcat root from the directory above $PRGDIR and counts
            // jars with ls | wc -l, so the moves run only when update/lib is non-empty; old etl
            // jars go to updateBack before the new jars replace them.
            pw.println("\n" +
                    "\n" +
                    "CATALINA_HOME_BASE=`cd \"$PRGDIR/..\" >/dev/null; pwd`\n" +
                    "update_files=$(ls \"$CATALINA_HOME_BASE\"/update/lib/*.jar 2> /dev/null | wc -l);\n"+
                    "update_etl_files=$(ls \"$CATALINA_HOME_BASE\"/webapps/ROOT/WEB-INF/lib/dornetec-etl*.jar 2> /dev/null | wc -l);\n"+
                    "if [ \"$update_files\" != \"0\" ] ;then  #如果存在文件\n" +
                    "        if [ ! -e \"$CATALINA_HOME_BASE\"/updateBack ] ;then  #如果目录不存在\n" +
                    "                mkdir \"$CATALINA_HOME_BASE\"/updateBack \n" +
                    "        fi\n"+
                    "        \n"+
                    "        if [ \"$update_etl_files\" != \"0\" ] ;then  #如果存在文件\n" +
                    "                mv  \"$CATALINA_HOME_BASE\"/webapps/ROOT/WEB-INF/lib/dornetec-etl*.jar  \"$CATALINA_HOME_BASE\"/updateBack \n" +
                    "        fi\n"+
                    "        mv \"$CATALINA_HOME_BASE\"/update/lib/*.jar  \"$CATALINA_HOME_BASE\"/webapps/ROOT/WEB-INF/lib/\n" +
                    "fi");
        }
        pw.flush();
        try {
            fw.flush();
            pw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断启动脚本中是否已包含更新jar的脚本
     * @param file 启动脚本
     */
    public boolean exitUpdateScript(File file){
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String st;
            while ((st = br.readLine()) != null) {
                // These three strings are fragments of the batch and shell blocks written by
                // updateScript, so a match means the block is already present.
                if(st.contains("update\\lib\\restcloud-etl*.jar") || st.contains("update/lib/dornetec-etl*.jar") || st.contains("update_etl_files=")){
                    return true;
                }
            }
        }catch (Exception e){
            // An unreadable or missing script counts as not containing the block, so the caller
            // will try to append it.
            return false;
        } finally {
            if(Objects.nonNull(br)) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     *
     * @param dir zip文件所在目录
     */
    private String getOldZipName(String dir){
        File fileDir = new File(dir);
        String oldZipName = "";
        if(fileDir.exists()){
            File[] files = fileDir.listFiles();
            for (File file : files) {
                // When several files match both "zip" and "Update", the last one returned by
                // listFiles wins, and an empty string means none matched or the directory does not
                // exist.
                if(file.getName().indexOf("zip") != -1 && file.getName().contains("Update")){
                    oldZipName = file.getName();
                }
            }
        }

        return oldZipName;
    }

    /**
     * 移动整个文件夹里的资源文件到指定的目录
     * @param fileFullNameCurrent 源文件路径
     * @param fileFullNameTarget  目标目录
     */
    private static String moveFile(String fileFullNameCurrent,String fileFullNameTarget) {

        File updateFile = new File(fileFullNameCurrent);
        if (!updateFile.exists()) {
            // The caller treats this exact text as "nothing to move" rather than as a failure, so
            // the string must stay in sync with the check in autoUpdateDorneTecSystem.
            return "缺少升级包";
        }

        File  file =new File(fileFullNameTarget);
        // The current target is kept as <target>.back until the move succeeds; any older backup is
        // deleted first so the rename has a free name.
        File backFile =new File(fileFullNameTarget + ".back");
        if(file.exists()){
            deleteDirectory(backFile);
            if(!file.renameTo(backFile)){
                return "移动文件失败";
            }
        }
        File newFile =new File(fileFullNameTarget);
        String pfile=newFile.getParent();
        File pdir =new File(pfile);
        if(!pdir.exists()){
            pdir.mkdirs();
        }
        // File.renameTo signals failure only through its return value, so on failure the backup is
        // renamed back to restore the previous target.
        if(!updateFile.renameTo(newFile)){
            backFile.renameTo(newFile);
            return "移动文件失败";
        }
        deleteDirectory(backFile);

        return null;
    }

    /**
     * 删除文件，可以是文件或文件夹
     * @param file 要删除的文件夹的所在位置
     */
    public static void deleteDirectory(File file) {

        if (file.isFile()) {

            // A directory is deleted only after its children, since File.delete does not remove a
            // non-empty directory; when listFiles returns null nothing is deleted.
            file.delete();
        } else {
            File[] list = file.listFiles();
            if (list != null) {
                for (File f : list) {
                    deleteDirectory(f);
                }
                file.delete();
            }
        }
    }

    /**
     * 从网络Url中下载文件
     * @param downLoadUrl 下载地址
     * @param downLoadZipPath 下载压缩包的本地目录
     * @return 下载的文件名称
     * @throws Exception 下载失败时抛出
     */
    public static String downloadNet(String downLoadUrl, String downLoadZipPath) throws Exception {
        // 下载网络文件
        int byteread = 0;

        URL url = new URL(downLoadUrl);
        //判断目录是否存在,不存在就创建目录
        File downLoadZipFile = new File(downLoadZipPath);
        if(!downLoadZipFile.exists()){
            // mkdir creates only the last path segment, so the parent of the download directory
            // must already exist.
            downLoadZipFile.mkdir();
        }

        URLConnection conn = url.openConnection();
        /**获取下载压缩包的文件名**/
        String fileName = conn.getHeaderField("Content-Disposition");
        if(StringUtils.isNotBlank(fileName)){
            // The header bytes are reinterpreted as GBK and the text after "filename=" is
            // URL-decoded, e.g. attachment;filename=Update.zip yields Update.zip.
            fileName = new String(fileName.getBytes("ISO-8859-1"), "GBK");
            fileName = URLDecoder.decode(fileName.substring(fileName.indexOf("filename=") + 9),"UTF-8");//解码中文文件名
            String filePath = downLoadZipPath + fileName;

            /**文件不能有重名,删除已下载的旧的文件包**/
            File downLoadZipFilePath = new File(filePath);
            if(downLoadZipFilePath.exists()){
                // An earlier download with the same name is removed so the new file is written
                // from scratch.
                downLoadZipFilePath.delete();
            }

            // 获取下载文件
            try (InputStream inStream = conn.getInputStream();
                 FileOutputStream fs = new FileOutputStream(filePath)) {
                byte[] buffer = new byte[1204];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
            }
        }

        // Returns null or blank when the response has no Content-Disposition header, and in that
        // case nothing is written; the endpoint reports this as a failed download.
        return fileName;
    }


    /**
     * 解压.zip包
     * @param zippath zip文件路径
     * @param resourcepath 解压目录
     */
    public static void unzip(String zippath, String resourcepath) {

        File pathFile = new File(resourcepath);

        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        ZipFile zp = null;
        try {
            // Entry names are decoded as GBK, so archives whose names use that encoding extract
            // with their names intact.
            zp = new ZipFile(zippath, Charset.forName("gbk"));
            String basePath = pathFile.getCanonicalPath() + File.separator;
            Enumeration entries=zp.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry =(ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                // Zip names always use '/', which is swapped for the platform separator before the
                // path is checked and written.
                String outpath = (resourcepath+zipEntryName).replace("/", File.separator);
                //只解压位于解压目录内的条目
                if(!new File(outpath).getCanonicalPath().startsWith(basePath)){
                    continue;
                }
                //创建父目录,目录条目本身不需要解压
                File file = new File(outpath.substring(0,outpath.lastIndexOf(File.separator)));
                if(!file.exists()){
                    file.mkdirs();
                }
                if(new File(outpath).isDirectory()){
                    continue;
                }
                try (InputStream in =zp.getInputStream(entry);
                     OutputStream out = new FileOutputStream(outpath)) {
                    byte[] bf = new byte[2048];
                    int len;
                    while((len=in.read(bf))>0) {
                        out.write(bf,0,len);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any extraction error is rethrown unchecked, which aborts the upgrade request after
            // the zip is closed in finally.
            throw new IllegalStateException(e);
        } finally {
            if(zp != null){
                try {
                    zp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 备份旧的文件
     * @param path 要备份的文件路径
     * @throws IOException 复制文件失败时抛出
     */
    public void backupsFile(String path) throws IOException {
        File oldFile = new File(path);
        String toPath = oldFile.getParent() + "/" + oldFile.getName() + ".back";
        File newFile = new File(toPath);
        // An existing backup is removed first, because renaming onto an existing file can fail on
        // some platforms.
        if(newFile.exists()){
            newFile.delete();
        }

        // When renaming fails, the file is copied byte by byte to the .back name and the original
        // is deleted afterwards, so the original path is empty either way.
        if(!oldFile.renameTo(newFile)){
            try (InputStream is = new FileInputStream(oldFile);
                 OutputStream os = new FileOutputStream(newFile)) {
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            }
            oldFile.delete();
        }
    }
}
