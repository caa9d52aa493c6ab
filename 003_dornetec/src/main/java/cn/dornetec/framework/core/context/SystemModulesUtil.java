/*
 * Reads the module list, the connector list and the expiry date from the "LogMapInfo" map in
 * SystemCoreInfoCache, using built-in defaults where a key is missing. The module list is also
 * narrowed for the current user. Every method depends on startup having filled that cache entry.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>系统应用模块统一工具类
 */
public class SystemModulesUtil {

	/**
	 * 获取系统配置中定义的首页显示应用模块
	 * */
	public static List<String> getConfigShowModules() throws Exception {
		// "show.module" defaults to an empty string when it is not configured.
		return CommonUtil.splitAsList(ConfigUtil.getConfig("show.module",""));
	}


	/**
	 * 获取系统模块
	 */
	public static List<String> getSystemModules() throws Exception {
		HashMap<String,String> mapinfo = getSystemMapInfo();
		String modules =mapinfo.get("modules");
		// Super admins get the cached list, or this full default list when the map has no
		// "modules" key.
		if(modules == null)modules="designer,apidoc,gateway,monitor,discovery,config,org,test,ds,mqbus";
		// Other users get their own modules when these are non-blank, for example "org,test"; a
		// user with none gets only "apidoc".
		if(!AppContext.getUserContext().isSystemSuperAdmin()){
			String userModules = AppContext.getUserContext().getModules();
			if(StringUtils.isNotBlank(userModules)){
				modules =userModules;
			}else{
				modules ="apidoc";
			}
		}
		return CommonUtil.splitAsList(modules);
	}
	
	/**
	 * 获取系统默认可用连接器
	 */
	public static List<String> getSystemConnector() throws Exception {
		HashMap<String,String> mapinfo = getSystemMapInfo();
		String modules =mapinfo.get("connector");
		// With no "connector" key the single entry "*" is returned.
		if(modules == null)modules="*";
		return CommonUtil.splitAsList(modules);
	}

	
	/**
	 * 获取系统SN授权到期日期
	 */
	public static String getSystemEndDate() throws Exception {
		HashMap<String,String> mapinfo = getSystemMapInfo();
		return mapinfo.get("date");
	}

	/**
	 * 检测系统SN授权是否到期
	 */
	public static String checkSystemEndDate() throws Exception {
		HashMap<String,String> mapinfo = getSystemMapInfo();
		String modules =mapinfo.get("modules");
		if(modules == null)modules="designer,apidoc,gateway,monitor,discovery,config,org,test,ds,mqbus";
		String endDate =mapinfo.get("date");
		// Returns the expiry message once the current time is past the cached "date"; otherwise it
		// returns "ok".
		if(DateTimeUtil.startTimeGreaterEndTime(DateTimeUtil.getNow(), endDate)){
			return "SN已过期，请联系更换一个新的SN,在未更新之前请不要重启tomcat!";
		}
		return "ok";
	}
	
	/**
	 * 获取系统SN授权信息
	 */
	public static HashMap<String,String> getSystemMapInfo() throws Exception {
		// Unchecked cast of the cached entry, which the methods above dereference directly.
		return (HashMap<String,String>)CacheFactory.get(CacheFactory.SystemCoreInfoCache,"LogMapInfo");
	}
}
