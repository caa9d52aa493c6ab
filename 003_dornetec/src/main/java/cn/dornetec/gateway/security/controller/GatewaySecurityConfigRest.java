/*
 * Serves the REST endpoints under /rest/core/security/config that save, fetch, page, delete and
 * export gateway security rules. They also edit each rule's embedded list of scope items, each
 * holding a url, title and action. save puts the stored scope list back on the entry and getById
 * blanks it, so the rule body and its scopes are edited through separate endpoints.
 * listMatchedRulesById loads every security rule and every warning rule, tags each with ruleName
 * and ruleType, and returns the enabled ones whose scope urls prefix-match an API's mapped url.
 * Callers who are not super admins are limited to rules they created when listing by page and
 * deleting.
 */
package cn.dornetec.gateway.security.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.security.dao.IGatewaySecurityConfigDao;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.waring.dao.IGatewayWaringConfigDao;
import cn.dornetec.gateway.waring.service.WaringRuleConfigServiceUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "GatewaySecurityConfigRest", beanName = "网关安全设置管理服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/security/config")
public class GatewaySecurityConfigRest {

	/**
	 * DAO for security rule entries, whose raw collection is also read in full by
	 * listMatchedRulesById.
	 */
	private IGatewaySecurityConfigDao dao;
	/**
	 * Used only to read every warning rule document when matching rules to an API.
	 */
	private IGatewayWaringConfigDao waringDao;
	/**
	 * Looks up an API definition by id to get its mapped url and app id.
	 */
	private IActionUrlConfigDao apiDao;
	
	//***基本信息管理***
	@RestConfig(configName="保存安全配置", method="POST", url="/save")
	public DocAndView save() throws Exception{
		// When the id names a stored entry, its scope items replace whatever the request carried;
		// with a blank or unknown id the entry is saved as sent.
		GatewaySecurityConfigEntry obj=RequestUtil.getBean(GatewaySecurityConfigEntry.class);
		String id=obj.getId();
		if(StringUtils.isNotBlank(id)) {
			GatewaySecurityConfigEntry oldobj=dao.getById(id);
			if(oldobj!=null) {
				obj.setScopeItems(oldobj.getScopeItems());
			}
		}
		dao.save(obj);
		return ViewUtil.getSuccessView("Y");
	}
	
	/**
	 * 根据唯一id获取安全规则对象
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="根据id获取安全规则信息", method="GET", url="/details/{id}")
	@Params({ @Param(id = "id", name="唯一id", required=true) })
	public DocAndView getById(String id) throws Exception{
		GatewaySecurityConfigEntry obj=dao.getById(id);
		if(obj==null) {
			return ViewUtil.getErrorView("安全规则不存在或已被删除!");
		}
		// Scope items are cleared so the detail response holds only the rule itself; they are read
		// through /scopeitems/list instead.
		obj.setScopeItems(null);
		return ViewUtil.getJsonView(obj);
	}
	
	@RestConfig(configName="根据id列出安全规则的作用范围", method="GET", url="/scopeitems/list")
	@Params({ @Param(id = "id", name="唯一id", required=true) })
	public DocAndView listScopeItems(String id) throws Exception{
		// searchFilters is a JSON object of which only its "url" key is used, as a substring
		// filter: {"url":"/api"} keeps items whose url contains "/api".
		String searchUrl="";
		String searchFilters=RequestUtil.getString("searchFilters");
		if(StringUtils.isNotBlank(searchFilters)) {
			Document sdoc=JsonUtil.json2doc(searchFilters);
			searchUrl=sdoc.getString("url");
		}
		GatewaySecurityConfigEntry obj=dao.getById(id);
		List<Document> docs=obj.getScopeItems();
		if(StringUtils.isNotBlank(searchUrl)) {
			// Items that do not match are removed from the entry's list in memory; no save follows
			// in this method.
			Iterator<Document> it=docs.iterator();
			while(it.hasNext()) {
				Document docItem=it.next();
				if(docItem.getString("url").indexOf(searchUrl)==-1) {
					it.remove();
				}
			}
		}
		Document returndoc=new Document();
		returndoc.put("rows", docs);
		returndoc.put("total", obj.getScopeItems().size());
		return ViewUtil.getJsonView(returndoc);
	}
	
	/**
	 * 根据唯一id删除安全规则的作用范围
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="根据id删除安全规则的作用范围", method="POST", url="/scopeitems/delete")
	@Params({ @Param(id = "id", name="规则的唯一id", required=true),
		@Param(id = "ids", name="Scope文档的唯一id", required=true)})
	public DocAndView deleteScopeItems(String id, String scopeItemIds) throws Exception{
		GatewaySecurityConfigEntry obj=dao.getById(id);
		List<Document> scopeItemDocs=obj.getScopeItems();
		// scopeItemIds is comma-separated and matched exactly against each item's document id; for
		// "a,b" against items a and c, one item is removed and 1 is returned.
		List<String> scopeItemIdsList=CommonUtil.splitAsList(scopeItemIds, ",");
		Iterator<Document> it=scopeItemDocs.iterator();
		int i=0;
		while(it.hasNext()) {
			Document doc=it.next();
			if(scopeItemIdsList.contains(DocumentUtil.getDocumentId(doc))) {
				it.remove();
				i++;
			}
		}
		obj.setScopeItems(scopeItemDocs);
		// The entry is saved even when no id matched, in which case the count is 0.
		dao.save(obj);
		return ViewUtil.getSuccessView(i);
	}
	
	@RestConfig(configName="保存安全规则的作用范围", method="POST", url="/scopeitems/save")
	@Params({ @Param(id = "id", name="规则的唯一id", required=true),
		@Param(id="scopeId", name="URL匹配规则的唯一id,修改时传入", required=false),
		@Param(id="url", name="有效的url", required=true),
		@Param(id="title", name="服各名称", required=true),
		@Param(id="action", name="contain表示包含,exclude表示排除", required=true)})
	public DocAndView saveScopeItems(String id, String scopeId, String url, String title, String action) throws Exception{
		GatewaySecurityConfigEntry obj=dao.getById(id);
		List<Document> scopeItemDocs=obj.getScopeItems();
		// With no scopeId the loop only looks for an item with the same url, ignoring case, and
		// returns an error before anything is saved; with a scopeId it updates each item with that
		// id and keeps its creatTime and creator.
		for(Document doc:scopeItemDocs) {
			if(StringUtils.isBlank(scopeId)) {
				if(doc.getString("url").equalsIgnoreCase(url)) {
					return ViewUtil.getErrorView("URL已经存在("+url+")!");
				}
			}else {
				if(doc.getString("id").equalsIgnoreCase(scopeId)) {
					//存在即修改
					doc.put("url", url);
					doc.put("title", title);
					doc.put("action", action);
				}
			}
		}
		// A new item gets a fresh id, the current time and user, and is inserted at index 0 so the
		// newest item lists first. A scopeId that matches no item adds nothing, yet the entry is
		// still saved and success is returned.
		if(StringUtils.isBlank(scopeId)) {
			//不存在即新增
			Document scopeDoc=new Document();
			scopeDoc.put("id", DocumentUtil.getNewDocumentId());
			scopeDoc.put("url", url);
			scopeDoc.put("title", title);
			scopeDoc.put("action", action);
			scopeDoc.put("creatTime", DateTimeUtil.getNow());
			scopeDoc.put("creator", AppContext.getUserId());
			scopeItemDocs.add(0,scopeDoc);
			obj.setScopeItems(scopeItemDocs);
		}
		dao.save(obj);
		return ViewUtil.getSuccessView("保存成功");
	}
	
	/**
	 * 根据唯一id删除多个安全规则
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="删除安全规则", method="POST", url="/delete")
	@Params({ @Param(id = "ids", name="唯一ids", required=true, tip="ids不能为空") })
	public DocAndView deleteById() throws Exception{
		// Ids with no stored entry are simply absent from the loop.
		String ids = RequestUtil.getString("ids");
		int r=0;
		//如果不是管理员，只能删除自己创建的规则
		for(GatewaySecurityConfigEntry obj : dao.listByIds(ids)) {
			// Super admins delete any listed rule, while others delete only rules whose creator
			// equals their user id; the rest are skipped without error, so "number" can be smaller
			// than the count of ids sent.
			if (AppContext.getUserContext().isSystemSuperAdmin() || AppContext.getUserId().equals(obj.getCreator())) {
				dao.delete(obj);
				r++;
			}
		}
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}

	@RestConfig(configName="分页列出所有安全规则", method="GET", url="/list")
	@Params({ @Param(id = "PageNo", name="当前页兼容page"), 
			@Param(id = "pageSize", name="每页显示数兼容rows"),
			@Param(id = "sort", name="动态排序字段"), 
			@Param(id = "order", name="排序方向ASC|DESC"),
			@Param(id = "filters", name="动态过滤条件", sampleValue="{\"fieldName\":\"value\"}"), 
			@Param(id = "searchFilters", name="动态搜索条件", sampleValue="{\"title\":\"test\",\"content\":\"test\"}"),
			@Param(id = "securityType", name="规则类型(0表示否，1表示超时,2表示错误码,3表示ip,4表示请求速度,5表示异常,6表示业务数据)", required=true)
	})
	public DocAndView listByPage() throws Exception {
		// Integer.parseInt throws NumberFormatException on a non-numeric securityType.
		int waringType=Integer.parseInt(RequestUtil.getString("securityType"));
		Bson filters=Filters.eq("securityType", waringType);
		// Users who are not super admins see only rules they created of the requested type.
		if (!AppContext.getUserContext().isSystemSuperAdmin()) {
			filters=Filters.and(filters, Filters.eq("creator", AppContext.getUserId()));
		}
		IBasePageBean<GatewaySecurityConfigEntry> pageBean = dao.listByPage(filters);
		for(GatewaySecurityConfigEntry obj:pageBean.getPageBeans()) {
			// The secret key is blanked on each returned entry so the page does not carry it; no
			// save follows.
			obj.setSecretkey("");
		}
		return ViewUtil.getJsonView(pageBean);
	}
	
	
	//***导入导出***
	/**
	 * 导出安全配置
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName="导出安全配置", method="POST", url="/export")
	@Params({@Param(id="ids", name="唯一id多个逗号分隔", required=true)})	
	public DocAndView exportConfigById() throws Exception{
		String ids = RequestUtil.getString("ids");
		String fileName = "";
		List<GatewaySecurityConfigEntry> configList = dao.listByIds(ids);
		List<Document> outdocs = new ArrayList<>();
		for(GatewaySecurityConfigEntry cfgObj : configList){
			Document outdoc = new Document();
			// The export file takes the first entry's configName; when no entry is found the name
			// stays empty.
			if(StringUtils.isBlank(fileName)){
				fileName = cfgObj.configName;
			}
			// Each exported document wraps one entry under its bean table name as the key.
			outdoc.put(BeanUtil.getBeanTableName(GatewaySecurityConfigEntry.class), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
		return ViewUtil.getSuccessView(filePath);
	}
	
	@RestConfig(configName="列出API所有匹配的规则", method="GET", url="/list/byapi")
	@Params({@Param(id="id", name="API唯一id", required=true)})
	public DocAndView listMatchedRulesById(String id) throws Exception{
		P_ActionUrlConfigEntry apiConfig=apiDao.getRestById(id);
		if(apiConfig==null) {
			// A missing API yields a JSON view carrying this message rather than an error view.
			return ViewUtil.getJsonView("API不存在或已被删除!");
		}
		String mapUrl=apiConfig.getMapUrl();
		// APIs whose app id is in the not-warning set get an empty rows list and no total.
		if(WaringRuleConfigServiceUtil.getNotWaringAppIds().contains(apiConfig.getAppId())) {
			Document rdoc=new Document();
			rdoc.put("rows", new ArrayList<Document>());
			return ViewUtil.getJsonView(rdoc);
		}
		// Both rule kinds are loaded whole and tagged in memory; ruleName copies configName or
		// waringName so both kinds share one field.
		List<Document> securityRuleDocs=MongoUtil.listAllDocs(dao.getCollection());
		for(Document securityDoc:securityRuleDocs) {
			securityDoc.put("ruleName", securityDoc.get("configName"));
			securityDoc.put("ruleType", "Security");
		}
		List<Document> waringRuleDocs=MongoUtil.listAllDocs(waringDao.getCollection());
		for(Document waringDoc:waringRuleDocs) {
			waringDoc.put("ruleName", waringDoc.get("waringName"));
			waringDoc.put("ruleType", "Waring");
		}
		List<Document> allDocs=new ArrayList<Document>();
		allDocs.addAll(waringRuleDocs);
		allDocs.addAll(securityRuleDocs);
		List<Document> allMatchedRules=new ArrayList<Document>();
		for(Document ruleDoc:allDocs) {
			// Rules whose state is "N" are skipped and never matched.
			if(DocumentUtil.getString(ruleDoc, "state").equals("N")) {
				continue;
			}
			List<Document> scopeItems=ruleDoc.getList("scopeItems", Document.class);
			boolean excludeUrlFlag=false;
			// First pass: any exclude item whose url is a prefix of mapUrl drops the rule,
			// whatever its contain items say; an item with no action counts as "contain".
			for(Document scopeDoc:scopeItems) {
				String action=DocumentUtil.getString(scopeDoc, "action", "contain");
				String url=scopeDoc.getString("url");
				if(mapUrl.startsWith(url)) {
					if(action.equals("exclude")) {
						excludeUrlFlag=true;
						break;
					}
				}
			}
			if(!excludeUrlFlag) {
				String ruleUrl="";
				boolean containUrlFlag=false;
				// Second pass comma-joins every contain url that prefixes mapUrl: mapUrl
				// "/api/user/list" with contain items "/api" and "/api/user" gives url
				// "/api,/api/user" and a match.
				for(Document scopeDoc:scopeItems) {
					String action=DocumentUtil.getString(scopeDoc, "action", "contain");
					String url=scopeDoc.getString("url");
					if(action.equals("contain")) {
						if(mapUrl.startsWith(url)) {
							containUrlFlag=true;
							if(StringUtils.isBlank(ruleUrl)) {
								ruleUrl=url;
							}else {
								ruleUrl=ruleUrl+","+url;
							}
						}
					}
				}
				// url is set and body removed on every non-excluded rule, matched or not, but only
				// matched rules are returned.
				ruleDoc.put("url", ruleUrl);
				if(containUrlFlag) {
					allMatchedRules.add(ruleDoc);
				}
				ruleDoc.remove("body");
			}
		}
		
		// Matched rules are sorted on their state field before the total is counted.
		DocumentsSortUtil.sort(allMatchedRules,false,"state");
		Document returnDoc=new Document();
		returnDoc.put("rows", allMatchedRules);
		returnDoc.put("total", allMatchedRules.size());
		return ViewUtil.getJsonView(returnDoc);
	}
}
