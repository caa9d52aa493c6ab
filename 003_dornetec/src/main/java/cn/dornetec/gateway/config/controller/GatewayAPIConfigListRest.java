/*
 * Serves REST endpoints under /rest/gateway/api that list registered API definitions and the
 * applications they can belong to. Both API list endpoints page through the action URL DAO. They
 * remove bulky documentation fields from each returned document before it is turned into JSON. The
 * application endpoint starts from the portal applications and then adds designer applications
 * only when their id is not already present. Callers who are not system super admins are narrowed
 * either by creator or by visible user ids.
 */
package cn.dornetec.gateway.config.controller;

import cn.dornetec.apiportal.dao.IApiPortalApplicationDao;
import cn.dornetec.apiportal.model.P_ApiProtalApplication;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 对应信息管理控制器
 *
 */
@BeanConfig(appId = "core", beanId = "GatewayAPIConfigListRest", beanName = "API网关服务管理", beanType = "Controller", autowired = true)
@RestConfig(configName = "分页列出所有注册的API列表", method = "GET", url = "/rest/gateway/api")
public class GatewayAPIConfigListRest {

	/**
	 * 注入的DAO对象
	 */
	private IApiPortalApplicationDao apiPortalApplicationDao;
	/**
	 * Supplies the API definition documents for both paged list endpoints.
	 */
	private IActionUrlConfigDao actionUrlConfigDao;
	/**
	 * Source of designer applications; it also decides, per application, whether the current user
	 * is one of its designer users.
	 */
	private IApplicationConfigDao devAppDao;

	/**
	 * 分页列出所有服务列表(不分权限)
	 * 
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "分页列出所有服务列表(不分权限)", method = "GET", url = "/list")
	@Params({
		@Param(id = "PageNo", name = "当前页兼容page"),
		@Param(id = "pageSize", name = "每页显示数兼容rows"),
		@Param(id = "sort", name = "动态排序字段"),
		@Param(id = "order", name = "排序方向ASC|DESC"),
		@Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
		@Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
	})	
	public DocAndView listApisByPage() throws Exception {
		// A null filter puts no restriction of its own on the paged query; this is the path taken
		// by system super admins.
		Bson filters = null;
		//判断非系统级超级管理员
		if(!AppContext.getUserContext().isSystemSuperAdmin()) {
			// Ordinary users only see APIs whose creator field equals their own user id.
			filters=Filters.eq("creator",AppContext.getUserId());
		}
		IBasePageBean<Document> pageBean = actionUrlConfigDao.listDocsByPage(filters);
		// Large documentation and sample fields are removed from each page document, so the list
		// response carries only summary data.
		for (Document doc : pageBean.getPageDocs()) {
            doc.remove("paramsDocs");
            doc.remove("responseDocs");
            doc.remove("responseSample");
            doc.remove("requestBodySampleStr");
			// Permission names are looked up by the API document's id and joined with commas. For
			// example, permissions read and write become "read,write".
			List<String> servicePermission = PermissionLogic.getPermissionsNameByResId(DocumentUtil.getDocumentId(doc));
			doc.put("permission", StringUtils.join(servicePermission, ","));
		}
		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "分页列出所有API列表", method = "GET", url = "/select")
	@Params({
			@Param(id = "PageNo", name = "当前页兼容page"),
			@Param(id = "pageSize", name = "每页显示数兼容rows"),
			@Param(id = "sort", name = "动态排序字段"),
			@Param(id = "order", name = "排序方向ASC|DESC"),
			@Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
			@Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
            @Param(id = "appId", name = "应用id", required = true),

	})
	public DocAndView listApisByPageForSelect() throws Exception {
        // appId is required here. Unlike /list, this endpoint filters only by appId and adds no
        // creator restriction.
        String appId=RequestUtil.getString("appId");
		Bson filters = Filters.eq("appId",appId);
		IBasePageBean<Document> pageBean = actionUrlConfigDao.listDocsByPage(filters);
        // Removes more fields than /list, including change logs, followers, comments and the
        // description body, leaving only summary fields for a selection list.
        for (Document doc : pageBean.getPageDocs()) {
            doc.remove("paramsDocs");
            doc.remove("responseDocs");
            doc.remove("changeLogDocs");
            doc.remove("followUserList");
            doc.remove("commentDocs");
            doc.remove("describeBody");
            doc.remove("requestBodySampleStr");
            doc.remove("responseSample");
        }
		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "列出所有应用列表(包含API门户中的)", method = "GET", url = "/applications/select")
	public DocAndView listApplications() throws Exception {
		// Super admins get every portal application whose portalAppId is not the empty string.
		Bson filters = Filters.ne("portalAppId","");
		HashSet<String> allAppIds=new HashSet<>();
		if(!AppContext.getUserContext().isSystemSuperAdmin()) {
			// For other users this replaces the filter. An application matches when visibleUserIds
			// is absent or contains the user id as a whole comma-separated item. With user u1,
			// "u2, u1 ,u3" matches but "u10" does not. Pattern.quote stops characters in the id
			// from acting as regex syntax.
			filters = Filters.or(Filters.regex("visibleUserIds", "(^|,)\\s*" + Pattern.quote(AppContext.getUserId()) + "\\s*(,|$)"),Filters.exists("visibleUserIds", false));
		}
		List<P_ApiProtalApplication> applications = apiPortalApplicationDao.listByFilters(filters);
		//组装门户中已有的应用id
		for (P_ApiProtalApplication application : applications) {
			// The collected ids are used below to skip designer apps already in the portal list.
			// Display names become name(id), e.g. Orders(ord).
			allAppIds.add(application.getPortalAppId());
			application.setPortalAppName(application.getPortalAppName()+"("+application.getPortalAppId()+")");
		}

		//合并设计器中的应用
		List<P_ApplicationConfigEntry> listApps=devAppDao.listAllApps();
		// An explicit iterator allows entries to be removed in place; removing through the list
		// inside a for-each loop would throw ConcurrentModificationException.
		for (Iterator<P_ApplicationConfigEntry> it = listApps.iterator(); it.hasNext(); ) {
			P_ApplicationConfigEntry appConfig = it.next();
			// Designer apps the current user is not a designer user of are dropped. Core apps are
			// also dropped when hiding is configured.
			if(!devAppDao.isDesignerUser(appConfig)) {
				it.remove();
			}else {
				//进行隐藏操作
				if(hiddenCoreApp(appConfig.getAppId())) {
					it.remove();
				}
			}
		}
		//合并List<P_ApplicationConfigEntry> 进入List<P_ApiProtalApplication>
		//判断此应用是否进入API门户中，如果没有则加入
		for (P_ApplicationConfigEntry devAppItem : listApps) {
			// Only designer apps missing from the portal set are appended as new portal-style
			// entries, so a portal entry wins when both share an id.
			if(!allAppIds.contains(devAppItem.getAppId())) {
				P_ApiProtalApplication portalAppobj=new P_ApiProtalApplication();
				portalAppobj.setPortalAppId(devAppItem.getAppId());
				portalAppobj.setPortalAppName(devAppItem.getAppName()+"("+devAppItem.getAppId()+")");
				applications.add(portalAppobj);
			}
		}
		return ViewUtil.getJsonView(applications);
	}


	/**
	 * Returns true only when the config system.config.hidden equals "true" in any letter case and
	 * appId is among the server's core app ids. The default "false" keeps every app visible.
	 */
	private boolean hiddenCoreApp(String appId){
		String hiddenCoreAppFlag= ConfigUtil.getConfig("system.config.hidden","false");
		if(hiddenCoreAppFlag.equalsIgnoreCase("true")){
			if(ServerContext.getCoreAppIds().contains(appId)){
				return true;
			}
		}
		return false;
	}


}
