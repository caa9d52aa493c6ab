/*
 * Obtains a serial number (SN) from a remote registration service, writes it into the local
 * application.properties, and also reports the current SN. The scan-code and verify-code endpoints
 * resolve a user id from the request's "scene" through a remote user-cache lookup. They post that
 * id with the system UUID and counts of process and data-source configs. On a success reply they
 * put the returned SN and the properties path into the request before calling save, which reads
 * both back and rewrites the file. sendVerification returns the resolved uid, so a client can send
 * it to verifyCode, which uses it ahead of a fresh scene lookup.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.SpringbootApplication;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.boot.system.ApplicationHome;

@BeanConfig(appId = "core", beanId = "AppSNConfigRest", beanName = "SN服务类",beanType = "Controller", autowired = true,singleton = true,hotMode = true)
public class AppSNConfigRest {
    /**
     * Base address of the remote registration service; every outbound apply or verification call
     * appends its own path to it.
     */
    private String ETL_URL = "https://etl.vendor.example/app";

    @RestConfig(configName = "扫码获取SN",method = "GET",url = "/rest/core/scancode/sn")
    public DocAndView scanCodeGetSn() throws Exception {
        // This message is used when the uid lookup fails or the reply is blank; a reply with state
        // false replaces it with its own msg.
        String errorMsg = "获取sn失败;请联系Acmesoft技术人员!";
        String uid = getUidByScene();
        if(StringUtils.isNotBlank(uid)){
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("uid", uid);
            paramsMap.put("pCount", String.valueOf(getProcessCount()));
            paramsMap.put("dCount", String.valueOf(getDataSourceCount()));
            paramsMap.put("systemUUID", CommonUtil.getSystemUUID());
            // The reply is JSON with a boolean "state" and a "msg"; getBooleanValue treats a
            // missing state as false, and on success msg carries the new SN.
            String result = HttpUtil.post(ETL_URL + "/rest/apply/sn/3", paramsMap,new HashMap<>());
            if (StringUtils.isNotBlank(result)) {
                boolean state = false;
                JSONObject resultJson = JSONObject.parseObject(result);
                state = resultJson.getBooleanValue("state");
                if (state) {
                    // save() takes its input from the request, so the path and SN must be put
                    // there first; here the path is always the computed properties file, not one
                    // sent by the client.
                    RequestUtil.put("filePath", this.getPropertiesFilePath());
                    RequestUtil.put("sn", resultJson.getString("msg"));
                    return this.save();
                } else {
                    errorMsg = resultJson.getString("msg");
                }
            }
        }
        return ViewUtil.getErrorView(errorMsg);
    }

    @RestConfig(configName = "获取手机验证码",method = "POST",url = "/rest/core/sendVerificationNew")
    @Params(
            {
                    @Param(id = "tel", name = "手机号", required = true, tip = "请填写手机号"),
                    @Param(id = "scene", name = "用户id", required = true, tip = "请登陆后再获取手机验证码"),
            }
    )
    public DocAndView sendVerification() throws Exception {
        String errorMsg = "获取验证码失败;请联系Acmesoft技术人员";
        String uid = getUidByScene();
        // Unlike scanCodeGetSn, a missing uid ends here with a distinct re-login message before
        // any remote call is made.
        if(StringUtils.isBlank(uid)){
            return ViewUtil.getErrorView("用户信息已失效,请重新扫码登录");
        }
        String tel = RequestUtil.getString("tel");
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("uid", uid);
        paramsMap.put("tel", tel);
        String result = HttpUtil.post(ETL_URL + "/rest/apply/sendVerificationNew", paramsMap,new HashMap<>());
        if (StringUtils.isNotBlank(result)) {
            boolean state = false;
            JSONObject resultJson = JSONObject.parseObject(result);
            state = resultJson.getBooleanValue("state");
            if (state) {
                DocAndView successView = ViewUtil.getSuccessView(resultJson.getString("msg"));
                Document doc = successView.getDoc();
                // Echoing the uid lets the client pass it back to verifyCode, which then skips the
                // scene lookup.
                doc.put("uid",uid);
                return successView;
            } else {
                errorMsg = resultJson.getString("msg");
            }
        }
        return ViewUtil.getErrorView(errorMsg);
    }

    @RestConfig(configName = "申请一年sn序列号",method = "POST",url = "/rest/core/mob/security/verifyCode")
    @Params(
            {
                    @Param(id = "userName", name = "用户名", required = true, tip = "请填写用户名"),
                    @Param(id = "tel", name = "手机号", required = true, tip = "请填写手机号"),
                    @Param(id = "verifyCode", name = "验证码", required = true, tip = "请填写手机验证码"),
            }
    )
    @RestAuthType("0")
    public DocAndView verifyCode() throws Exception {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // A uid from the request takes precedence, and the scene lookup is only a fallback; if
        // both are blank, the request ends.
        String uid =RequestUtil.getString("uid");
        if(StringUtils.isBlank(uid)){
            uid = getUidByScene();
            if(StringUtils.isBlank(uid)){
                return ViewUtil.getErrorView("用户信息已失效,请重新扫码登录");
            }
        }
        paramsMap.put("userName", RequestUtil.getString("userName"));
        paramsMap.put("uid", uid);
        paramsMap.put("tel", RequestUtil.getString("tel"));
        paramsMap.put("verifyCode", RequestUtil.getString("verifyCode"));
        paramsMap.put("systemUUID", CommonUtil.getSystemUUID());
        paramsMap.put("pCount", String.valueOf(getProcessCount()));
        paramsMap.put("dCount", String.valueOf(getDataSourceCount()));
        String errorMsg = "获取验证码失败;请联系Acmesoft技术人员!";
        // Same flow as scanCodeGetSn but with the verification fields added and a different apply
        // path; a success writes the returned SN through save().
        String result = HttpUtil.post(ETL_URL + "/rest/apply/sn/12", paramsMap,new HashMap<>());
        if (StringUtils.isNotBlank(result)) {
            boolean state = false;
            JSONObject resultJson = JSONObject.parseObject(result);
            state = resultJson.getBooleanValue("state");
            if (state) {
                RequestUtil.put("filePath", this.getPropertiesFilePath());
                RequestUtil.put("sn", resultJson.getString("msg"));
                return this.save();
            } else {
                errorMsg = resultJson.getString("msg");
            }
        }
        return ViewUtil.getErrorView(errorMsg);
    }

    @RestConfig(configName = "申请永久序列号",method = "POST",url = "/rest/core/apply/info")
    @Params(
            {
                    @Param(id = "userName", name = "用户名", required = true, tip = "请填写用户名"),
                    @Param(id = "mail", name = "邮件", required = true, tip = "请填写联系邮箱地址"),
                    @Param(id = "tel", name = "电话", required = true, tip = "请填写联系电话"),
                    @Param(id = "enterpriseName", name = "企业名称", required = true, tip = "请填写企业名称"),
                    @Param(id = "verifyCode", name = "验证码", required = true, tip = "请填写手机验证码"),
            }
    )
    public DocAndView applyInfo() throws Exception {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("verifyCode", RequestUtil.getString("verifyCode"));
        // The uid comes only from the request here, with no scene fallback; a success just relays
        // the remote message and stores nothing locally.
        paramsMap.put("uid", RequestUtil.getString("uid"));
        paramsMap.put("userName", RequestUtil.getString("userName"));
        paramsMap.put("mail", RequestUtil.getString("mail"));
        paramsMap.put("tel", RequestUtil.getString("tel"));
        paramsMap.put("enterpriseName", RequestUtil.getString("enterpriseName"));
        paramsMap.put("systemUUID", CommonUtil.getSystemUUID());
        paramsMap.put("pCount", String.valueOf(getProcessCount()));
        paramsMap.put("dCount", String.valueOf(getDataSourceCount()));
        String result = HttpUtil.post(ETL_URL + "/rest/apply/info", paramsMap,new HashMap<>());
        if (StringUtils.isNotBlank(result)) {
            boolean state = false;
            JSONObject resultJson = JSONObject.parseObject(result);
            state = resultJson.getBooleanValue("state");
            if (state) {
                return ViewUtil.getSuccessView(resultJson.getString("msg"));
            } else {
                return ViewUtil.getErrorView(resultJson.getString("msg"));
            }
        }
        // Reached only when the remote reply is blank; any non-blank reply has already returned
        // above.
        return ViewUtil.getErrorView("申请SN失败;请前往ETL社区加入交流群联系Acmesoft技术人员");
    }

    @RestConfig(configName = "获取SN",method = "GET",url = "/rest/core/sn")
    public DocAndView getById() throws Exception {
        String sn = ConfigUtil.getLocalConfig("dornetec.sn");
        DocAndView dv = null;
        if (StringUtils.isBlank(sn)) {
            // Both branches return the same two keys, with sn empty in this one, so clients always
            // see one shape.
            dv = ViewUtil.getJsonView("{\"sn\":\"\",\"filePath\":\"" + this.getPropertiesFilePath() + "\"}");
        } else {
            Document rdoc = new Document();
            rdoc.put("sn", sn);
            rdoc.put("filePath", this.getPropertiesFilePath());
            dv = ViewUtil.getJsonView(rdoc);
        }
        return dv;
    }

    @RestConfig(configName = "保存SN",method = "POST",url = "/rest/core/sn/save")
    public DocAndView save() throws Exception {
        String propertiesFilePath = RequestUtil.getString("filePath");
        // An empty filePath is resolved inside updateSN to the computed properties path; the SN is
        // trimmed before it is written and before it is logged with the acting user id.
        String fileUpdateResult = this.updateSN(RequestUtil.getString("sn").trim(), propertiesFilePath);
        LogUtil.showInfo("sn changed by " + AppContext.getUserId(), RequestUtil.getString("sn").trim());
        // updateSN reports a refusal (file outside the config folder, or missing) as non-empty
        // text, which becomes the error view.
        if (StringUtils.isNotBlank(fileUpdateResult)) {
            return ViewUtil.getErrorView(fileUpdateResult);
        } else {
            return ViewUtil.getSuccessView("SN更新成功,刷新浏览器后即可生效!");
        }
    }

    /**
     * 更改本地配置文件
     */
    private String updateSN(String newSN, String propertiesFilePath) {
        try {
            if (StringUtils.isBlank(propertiesFilePath)) {
                propertiesFilePath = this.getPropertiesFilePath();
            }
            File file = FileUtils.getFile(propertiesFilePath);
            // The containment check runs before the existence check, so a path outside the folder
            // is refused even when it exists.
            if (!isInConfigFolder(file)) {
                return "要修改的配置文件(" + propertiesFilePath + ")不在配置目录中,请手动更新配置文件!";
            }
            if (!file.exists()) {
                return "要修改的配置文件(" + propertiesFilePath + ")不存在,请手动更新配置文件!";
            }
            // Every line that starts with "dornetec.sn" is replaced, so a longer key with that
            // prefix is overwritten too; if no line matches, the file is rewritten with the same
            // lines and no key is added.
            List<String> lines = FileUtils.readLines(file, "utf-8");
            int i = 0;
            for (String lineBody : lines) {
                if (lineBody.startsWith("dornetec.sn")) {
                    lines.set(i, "dornetec.sn=" + newSN);
                }
                i++;
            }
            // append=false overwrites the whole file; with no line ending given, commons-io writes
            // the platform separator after each line.
            FileUtils.writeLines(file, "utf-8", lines, false);
        } catch (Exception e) {
            // Failures are only logged; control then falls through to the empty return.
            ExceptionUtil.log(e);
        }
        return "";
    }

    private boolean isInConfigFolder(File file) throws java.io.IOException {
        // The allowed folder is the parent directory of the computed properties file, e.g.
        // "/opt/app/classes" for "/opt/app/classes/application.properties"; a null parent allows
        // nothing.
        File baseDir = FileUtils.getFile(this.getPropertiesFilePath()).getAbsoluteFile().getParentFile();
        if (baseDir == null) {
            return false;
        }
        // Both sides are canonicalized, so ".." segments and symlinks are resolved first, and
        // Path.startsWith compares whole name elements, so "/opt/app/classes2" does not count as
        // inside "/opt/app/classes".
        return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }

    private String getPropertiesFilePath() {
        // ApplicationHome locates the jar or class directory that holds SpringbootApplication, and
        // its parent is taken as the home.
        ApplicationHome home = new ApplicationHome(SpringbootApplication.class);
        String homePath = home.getSource().getParentFile().toString();
        String propertiesFilePath = homePath.replace("\\", "/");
        String localConfigPath = ConfigUtil.getLocalConfig("CompileClassPath");
        String compileClassPath = propertiesFilePath + "/classes/";
        if(StringUtils.isBlank(localConfigPath)){
            // Example: home "C:\app" becomes "C:/app", then "C:/app/classes/", then
            // "/C:/app/classes/application.properties" once the leading slash is added.
            if (!compileClassPath.startsWith("/")){
                compileClassPath = "/"+compileClassPath;
            }
        }else {
            // A configured CompileClassPath is used verbatim and the file name is appended
            // directly, so it needs its own trailing slash: "/opt/x/" gives
            // "/opt/x/application.properties".
            compileClassPath = localConfigPath;
        }
        return compileClassPath + "application.properties";
    }
    
    private String getUidByScene() throws Exception {
        String scene = RequestUtil.getString("scene");
        // The scene is URL-encoded into the query; when it is absent, string concatenation appends
        // the literal text "null".
        String userCacheBySceneUrl = "https://club.vendor.example/developers-server/rest/user/getUserCacheByScene?scene="
                + (scene == null ? null : URLEncoder.encode(scene, "UTF-8"));
        String response = HttpUtil.get(userCacheBySceneUrl);
        // The contains check skips JSON parsing for replies that cannot hold a uid; any miss,
        // including a null $.data.uid, yields an empty string, which callers treat as not logged
        // in.
        if(StringUtils.isNotBlank(response) && response.contains("uid")){
            Object uid = JsonPathUtil.readJsonPath(response, "$.data.uid");
            if(Objects.nonNull(uid)){
                return uid.toString();
            }
        }
        return "";
    }
    
    private int getDataSourceCount(){
        // Counts documents in the P_DataSourceConfig collection of the system Mongo database; the
        // value is sent to the remote service as dCount.
        int dataSourceCount = MongoUtil.getCount(AppContext.getSystemMongoDbName(), "P_DataSourceConfig");
        return dataSourceCount;
    }
    
    private int getProcessCount(){
        // Same kind of count for P_ETLProcessModelConfig, sent as pCount.
        int ProcessCount = MongoUtil.getCount(AppContext.getSystemMongoDbName(), "P_ETLProcessModelConfig");
        return ProcessCount;
    }
}
