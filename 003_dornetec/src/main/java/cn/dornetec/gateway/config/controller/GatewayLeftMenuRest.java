/*
 * Builds the left-hand menu tree for the API gateway console at /rest/gateway/menus. The response
 * holds a fixed app name and one top-level RouterConfig node. That node's children are the current
 * user's gateway applications, led by an all-routers entry, each carrying its router count as a
 * string. Children are built as documents and converted to menu item beans. A further helper
 * builds a service-category tree with API counts, limited to the user's own APIs unless the user
 * is a system super admin.
 */
package cn.dornetec.gateway.config.controller;

import cn.dornetec.apiportal.dao.IApiPortalApiCategoryDao;
import cn.dornetec.apiportal.model.P_ApiPortalApiCategoryEntry;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IGatewayAppConfigDao;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;
import cn.dornetec.gateway.config.model.P_GatewayAppConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 配置服务区域左侧菜单
 *
 * 
 */
@BeanConfig(appId = "core", beanId = "GatewayLeftMenuRest",beanName="API网关左则菜单", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class GatewayLeftMenuRest {
	private IActionUrlConfigDao serviceDao;
	private IGatewayAppConfigDao appConfigDao;
	private IGatewayRouterConfigDao gatewayRouterConfigDao;
	private IApiPortalApiCategoryDao portalApiCategoryDao;
	@RestConfig(configName = "获取API网关左则菜单", method = "GET", url = "/rest/gateway/menus")
	public DocAndView listApiGatewayMenus() throws Exception {
		String categoryId = "core.gateway";
		List<P_AppMenuItemConfigEntry> menus = this.listAllChildrenMenuData("gateway", categoryId, "root");
		Document doc = new Document();
		doc.put("appName", "API网关");
		doc.put("menus", menus);
		return ViewUtil.getJsonView(doc);
	}

	/**
	 * 列出所有的子节点数据
	 * 
	 * @param appId
	 * @param categoryId
	 * @param nodeId
	 * @return
	 * @throws Exception
	 */
	private List<P_AppMenuItemConfigEntry> listAllChildrenMenuData(String appId, String categoryId, String nodeId) throws Exception {

        // docColl is the returned list; menus holds the fixed top-level entries before they are
        // decorated.
        List<P_AppMenuItemConfigEntry> docColl=new ArrayList<>();
		// 顶级菜单
		List<P_AppMenuItemConfigEntry> menus = new ArrayList<P_AppMenuItemConfigEntry>();

		// The router configuration node is the only top-level entry.
		P_AppMenuItemConfigEntry routerObj = new P_AppMenuItemConfigEntry();
		routerObj.setNodeId("RouterConfig");//路由配置
		routerObj.setMenuName("路由配置");
		routerObj.setId("RouterConfig_Menu");
		menus.add(routerObj);
		 
		for (P_AppMenuItemConfigEntry obj : menus) {

			// A case-insensitive match on the node id decides which entry receives the gateway
			// application children.
			if (obj.getNodeId().equalsIgnoreCase("RouterConfig")) {
				obj.getChildren().addAll(this.getApiGatewayAppsForRouter());
			}
			// Each top-level node is marked as a non-leaf under root. Its label is copied from the
			// menu name and its value from the node id.
			obj.setIcon("appstore");
			obj.setParentNodeId("root");
			obj.setLeafFlag(false);
			obj.setLabel(obj.getMenuName());
			obj.setValue(obj.getNodeId());
			docColl.add( obj);
		}
		return docColl;
	}
	/**
	 * 查询API网关下所有服务分类目录
	 * @return
	 * @throws Exception
	 */
    private List<P_AppMenuItemConfigEntry> getApiGatewayAppForApi() throws Exception{
    	// Category nodes come from the portal API category tree, starting at root.
    	String categoryId="gateway.ServiceCategory";
    	List<Document> allCategoryDocs=getChildrenNodeJsonAndServiceCount(categoryId, "root");
		Document doc=new Document();
		doc.put("label","所有注册API");
		doc.put("nodeId", "api.all");
		doc.put("isLeaf",true);
		doc.put("menuPath", "API注册/所有注册API");
		doc.put("id", "API_ALL");
		doc.put("props", "API");
		long count=0;
		// Super admins count all APIs of the gateway app; other users count only the ones they
		// created.
		if(AppContext.getUserContext().isSystemSuperAdmin()) {
			count=this.serviceDao.getCountByAppId("gateway");
		}else {
			Bson filters = Filters.and(Filters.eq("appId", "gateway"),Filters.eq("creator", AppContext.getUserId()));
			count=this.serviceDao.getCountByFilters(filters);
		}
		doc.put("count", String.valueOf(count));
		// The synthetic all-APIs entry is inserted at index 0 so it leads the category list.
		allCategoryDocs.add(0,doc);
    	return  DocumentUtil.docs2Beans(allCategoryDocs, P_AppMenuItemConfigEntry.class);
    }
    
    /**
     * Recursive. A node is a leaf when the category DAO reports no sub nodes, and only non-leaf
     * nodes get a children list, built by calling this method again with that node's id.
     */
    private List<Document> getChildrenNodeJsonAndServiceCount(String categoryId,String nodeId) throws Exception{
    	List<Document> docColl=new ArrayList<>();
		List<P_ApiPortalApiCategoryEntry> objList=this.portalApiCategoryDao.listSubNodesByNodeId(categoryId,nodeId);
		for(P_ApiPortalApiCategoryEntry objItem:objList) {
			String nodeName=objItem.getNodeText();
			String nodeItemId=objItem.getNodeId();
			boolean isLeaf=!this.portalApiCategoryDao.isExistSubNode(categoryId,nodeItemId);
			Document doc=new Document();
			doc.put("label",nodeName);
			doc.put("text",nodeName);
			doc.put("value",nodeItemId);
			doc.put("key",nodeItemId);
			doc.put("isLeaf",isLeaf);
			doc.put("props", "API");
			doc.put("id", nodeItemId);
			doc.put("menuPath", "API注册/"+nodeName);
			long count=0;
			if(AppContext.getUserContext().isSystemSuperAdmin()) {
				 // Super admins count by the category's own appId and node id. Other users count
				 // with appId fixed to gateway plus creator and category filters.
				 count=serviceDao.getCountByCategoryId(objItem.getAppId(), nodeItemId);
			}else {
				Bson filters = Filters.and(Filters.eq("appId", "gateway"),Filters.eq("creator", AppContext.getUserId()),Filters.eq("categoryId", nodeItemId));
				count=this.serviceDao.getCountByFilters(filters);
			}
			doc.put("count", String.valueOf(count));
			if(!isLeaf) {
				doc.put("children", getChildrenNodeJsonAndServiceCount(categoryId, nodeItemId));
			}
			docColl.add(doc);
		}
    	return docColl;
    }

    private List<P_AppMenuItemConfigEntry> getApiGatewayAppsForRouter() throws Exception{
		List<Document> docColl=new ArrayList<>();
		// Only the gateway applications listed for the current user id become menu entries.
		List<P_GatewayAppConfigEntry> objList=this.appConfigDao.listByUserId(AppContext.getUserId());
		for(P_GatewayAppConfigEntry objItem:objList) {
			String nodeName=objItem.getGatewayAppName();
			String nodeItemId=objItem.getGatewayAppId();
			// Applications with a blank gatewayAppId are skipped, because that id serves as node
			// id, key and router-count key.
			if(StringUtils.isBlank(nodeItemId)){
				continue;
			}
			Document doc=new Document();
			doc.put("label",nodeName);
			doc.put("text",nodeName);
			doc.put("nodeId",nodeItemId);
			doc.put("key",nodeItemId);
			doc.put("isLeaf",true);
			doc.put("menuPath", "路由配置/"+nodeName);
			// The id is built from the entry's own id, not from gatewayAppId; e.g. entry id 5f1
			// gives ROUTER_5f1.
			doc.put("id", "ROUTER_"+objItem.getId());
			doc.put("props", "router");
			// Counts are stored as strings, matching the other count fields in the menu.
			long count=gatewayRouterConfigDao.getCountByGatewayAppId(nodeItemId);
			doc.put("count", String.valueOf(count));

			docColl.add(doc);
		}
		Document doc=new Document();
		doc.put("label","所有路由配置");
		doc.put("nodeId", "router.all");
		doc.put("isLeaf",true);
		doc.put("menuPath", "路由配置/所有路由配置");
		doc.put("id", "ROUTER_ALL");
		doc.put("props", "router");

		long  count=gatewayRouterConfigDao.getCountByGatewayAppId("*");//路由所有的数据*
		doc.put("count", String.valueOf(count));
		// The all-routers entry goes to index 0, ahead of the per-application entries.
		docColl.add(0,doc);
		// Conversion to menu item beans lets the result be added directly to the top-level node's
		// children list.
		return  DocumentUtil.docs2Beans(docColl, P_AppMenuItemConfigEntry.class);
	}
	
}
