/*
 * Serves read-only platform details: license fields from SystemModulesUtil's info map, server and
 * Mongo connection facts, a remote check for a newer release, and app and module permissions. The
 * permissions and system-info endpoints both read the "ValidateSN" flag from SystemInfoCache, but
 * only system info requires that flag to be "1". Every endpoint builds a fresh view and only reads
 * shared state.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "BasePlatformConfigRest", beanName = "平台设置服务类", beanType = "Controller")
@RestConfig(url = "/rest/base/platformConfig")
public class BasePlatformConfigRest {
    /**
     * The reply's "data" array is searched for an entry of type 3 to find the latest release.
     */
    private static final String versionUrl = "https://club.vendor.example/developers-server/rest/admin/version/queryIsRelease?isRelease=1";

    @RestConfig(configName = "获取平台相关信息",method = "GET",url = "/platforminfo")
    public DocAndView getPlatformInfo() throws Exception {
        HashMap<String, String> mapinfo = SystemModulesUtil.getSystemMapInfo();
        DocAndView dv = ViewUtil.getJsonView();


        // The info map can be null; the license fields are then left out, while the rest of the
        // document is still filled.
        if (Objects.nonNull(mapinfo)) {
            dv.getDoc().put("CopyRight", mapinfo.get("copyRight"));
            dv.getDoc().put("NO", mapinfo.get("no"));
            dv.getDoc().put("ServiceTime", mapinfo.get("date"));
            dv.getDoc().put("processNum", mapinfo.get("processNum"));
            dv.getDoc().put("serverNum", mapinfo.get("serverNum"));
        }
        // Falls back to "4.5" when no version is configured; the data location likewise defaults
        // to "mongo".
        dv.getDoc().put("version", ConfigUtil.getLocalConfig("version", "4.5"));
        dv.getDoc().put("UUID", CommonUtil.getSystemUUID());
        dv.getDoc().put("dataLocation", ConfigUtil.getLocalConfig("platform.data.location", "mongo"));
        dv.getDoc().put("datasourceid", AppContext.getPlatformConfigDataSourceId());
        String serverId = ServerContext.getCurrentServerId();
        // getLocalHost resolves this machine's own name, and if that fails the exception
        // propagates out of the endpoint.
        InetAddress address = InetAddress.getLocalHost();

        dv.getDoc().put("ServerIP", address.getHostAddress());
        dv.getDoc().put("ServerId", serverId);
        dv.getDoc().put("HttpPort", ServerContext.getCurrentServerPort());

        String currentAppIds = ServerContext.getCurrentServerRunAppId();
        // A blank run-app list is replaced by a fixed label meaning all apps run on this server.
        if(StringUtils.isBlank(currentAppIds)){
            currentAppIds = "所有应用";
        }

        dv.getDoc().put("CurrentRunAppIds", currentAppIds);
        dv.getDoc().put("CurrentServerClusterFlag", ServerContext.getCurrentServerClusterFlag());

        // The plain platform address is set first and may be overwritten by the combined listing
        // below.
        if(MongoDataSource.getMongoClient()!=null){
            dv.getDoc().put("MongoDS", MongoDataSource.getMongoClient().getAllAddress().toString());
        }
        dv.getDoc().put("MongoDbName", AppContext.getSystemMongoDbName());

        // 日志库使用独立的Mongo客户端时,同时展示平台库与日志库
        if( MongoDataSource.getClientMap().get(MongoDataSource.LOGCLIENT)!=MongoDataSource.getMongoClient()){
            // This is a reference comparison, so only a distinct client object for the log
            // database triggers the combined platform and log listing, which also adds the tester
            // and log database names.
            dv.getDoc().put("MongoDS", "平台"+MongoDataSource.getMongoClient().getAllAddress().toString()+",日志"+ MongoDataSource.getClientMap().get(MongoDataSource.LOGCLIENT).getAllAddress().toString());
            dv.getDoc().put("MongoDbName", "平台["+AppContext.getSystemMongoDbName()+","+ AppContext.getSystemTesterDbName()+"],日志"+ AppContext.getSystemLogDbName());
        }


        return dv;
    }

    @RestConfig(configName = "获取版本信息",method = "GET",url = "/versionInfo")
    public DocAndView getNewVersionInfo() throws Exception {
        DocAndView dv = ViewUtil.getJsonView();
        Document data = new Document();
        String newVersion = "";
        try{
            String res = HttpUtil.get(versionUrl);
            if(StringUtils.isNotBlank(res)){
                JSONObject jsonRes = JSONObject.parseObject(res);
                JSONArray datas = jsonRes.getJSONArray("data");
                // The first entry with type 3 wins, and later matches are ignored.
                for(int i =0 ;i<datas.size();i++){
                    JSONObject dataJson = datas.getJSONObject(i);
                    // getInteger returns a boxed value, so an entry without a type throws on
                    // unboxing and, like network or parse errors, lands in the catch with
                    // newVersion still empty.
                    if(dataJson.getInteger("type")==3){
                        newVersion = dataJson.getString("version");
                        break;
                    }
                }
            }
        }catch (Exception e){
            // 版本检查失败时忽略,newVersion保持为空
        }

        String nowVersion = ConfigUtil.getLocalConfig("version", "");
        data.put("newVersion",newVersion);
        data.put("nowVersion",nowVersion);
        // dif is a plain inequality, not an ordering: remote "4.6" against local "4.5" gives true,
        // but so would remote "4.4"; an empty remote version always gives false.
        data.put("dif", StringUtils.isNotBlank(newVersion) && !newVersion.equals(nowVersion));
        dv.setDoc(data);
        return dv;
    }

    @RestAuthType("0")
    @RestConfig(configName = "获取版权及系统功能的相关信息",method = "GET",url = "/system/permissions")
    public DocAndView getSystemPermissions() throws Exception {
        HashMap<String, String> mapinfo = SystemModulesUtil.getSystemMapInfo();
        // A null info map is reported as an error instead of an empty body.
        if(mapinfo==null){
            return  ViewUtil.getErrorView("获取序号错误!");
        }
        DocAndView dv = ViewUtil.getJsonView();
        dv.getDoc().put("apps", mapinfo.get("apps"));
        dv.getDoc().put("newApp", mapinfo.get("newApp"));
        dv.getDoc().put("footer", mapinfo.get("footer"));
        dv.getDoc().put("footUrl", mapinfo.get("footUrl"));

        // The flag is passed through unchecked here, unlike /system/info, which requires it to be
        // "1".
        String validateFlag = (String) CacheFactory.get("SystemInfoCache", "ValidateSN");
        dv.getDoc().put("validate", validateFlag);

        return dv;
    }

    @RestConfig(configName = "获取系统信息",method = "GET",url = "/system/info")
    public DocAndView getCopyRightInfo() throws Exception {
        HashMap<String, String> mapinfo = SystemModulesUtil.getSystemMapInfo();
        String validateFlag = (String) CacheFactory.get("SystemInfoCache", "ValidateSN");

        // This check is null-safe: anything other than the string "1", including a missing cache
        // entry, yields an error view with an empty message.
        if (validateFlag!=null&&validateFlag.equals("1")){
            String modules = mapinfo.get("modules");
            // Non-super-admins see their own module list, or only "apidoc" when theirs is blank;
            // super admins get the full list from the info map.
            if(!AppContext.getUserContext().isSystemSuperAdmin()){
                String userModules = AppContext.getUserContext().getModules();
                if(StringUtils.isNotBlank(userModules)){
                    modules = userModules;
                }else {
                    modules = "apidoc";
                }
            }
            Document doc = new Document();
            doc.put("apps", mapinfo.get("apps"));
            // The key is lowercase "newapp" here but "newApp" in /system/permissions, so clients
            // must read the matching spelling.
            doc.put("newapp", mapinfo.get("newApp"));
            doc.put("modules",modules);
            doc.put("connector", mapinfo.get("connector"));
            // Uses getConfig rather than getLocalConfig, with a fixed default label when
            // environment.tip is unset.
            doc.put("environment", ConfigUtil.getConfig("environment.tip","开发环境"));

            return ViewUtil.getJsonView(doc);
        }else {
            return ViewUtil.getErrorView("");
        }
    }
}
