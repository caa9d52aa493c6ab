/*
 * Manages alert rules and the URL scope list kept inside each rule, with handlers that load rules
 * from dao, change them in memory and write the whole rule back with save. Scope items are
 * Documents stored in the rule, so every scope change is a read-modify-save of the parent rule.
 * The plain save handler copies the stored scope items over the incoming ones, so editing a rule
 * leaves its scope untouched. A caller who is not a system super admin lists and deletes only
 * rules whose creator is their own user id. Listing also fills each rule's run count from the
 * trigger history DAO.
 */
package cn.dornetec.gateway.waring.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.waring.dao.IGatewayWaringConfigDao;
import cn.dornetec.gateway.waring.dao.IGatewayWaringTriggerHistoryDao;
import cn.dornetec.gateway.waring.model.GatewayWaringConfigEntrys;
import cn.dornetec.gateway.waring.service.WaringRuleConfigServiceUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId="core",beanId="GatewayWaringConfigRest", beanName = "网关警告规则管理服务",beanType = "Controller",autowired = true,singleton = true,hotMode=true)
@RestConfig(url = "/rest/core/waring")
public class GatewayWaringConfigRest{
	private IGatewayWaringConfigDao dao;
	@NotAutowired
	private IGatewayWaringTriggerHistoryDao logdao =WaringRuleConfigServiceUtil.getGatewayWaringTriggerHistoryDao();

	@RestConfig(configName = "保存警告规则", method = "POST", url = "/save")
	public  DocAndView save() throws Exception{
		GatewayWaringConfigEntrys obj=RequestUtil.getBean(GatewayWaringConfigEntrys.class);
		String id=obj.getId();
		//保存时要存入原来的scopeItem，如果移除掉后，就无法再次有scopeItem了
		if(StringUtils.isNotBlank(id)){
			GatewayWaringConfigEntrys oldobj=dao.getById(id);
			if(oldobj!=null){
				obj.setScopeItems(oldobj.getScopeItems());
			}
		}
		dao.save(obj);
		return ViewUtil.getSuccessView("Y");
	}
	
	@RestConfig(configName = "根据id获取警告规则信息", method = "GET", url = "/details/{id}")
	@Params({
		@Param(id = "id", name="唯一id", required = true)
    })
	public  DocAndView getById(String id) throws Exception{	
		GatewayWaringConfigEntrys obj=dao.getById(id);
		if(obj==null){
			return ViewUtil.getErrorView("警告规则不存在("+id+")!");
		}
		// Blanked so the details response omits the list; scope items are served by
		// /scopeitems/list.
		obj.setScopeItems(null);
		return ViewUtil.getJsonView(obj);
	}
	
	@RestConfig(configName = "根据id列出警告规则的作用范围", method = "GET", url = "/scopeitems/list")
	@Params({
		@Param(id = "id", name="唯一id", required = true)
    })
	public  DocAndView listScopeItems(String id) throws Exception{		
		
		String searchUrl="";
		
		// searchFilters is a JSON object; only its "url" key is read, and a blank value means no
		// filtering.
		String searchFilters=RequestUtil.getString("searchFilters");
		if(StringUtils.isNotBlank(searchFilters)){
			Document sdoc=JsonUtil.json2doc(searchFilters);
			searchUrl=sdoc.getString("url");
		}
		
		GatewayWaringConfigEntrys obj=dao.getById(id);
		List<Document> docs=obj.getScopeItems();
		if(StringUtils.isNotBlank(searchUrl)){
			Iterator<Document> it=docs.iterator();
			while(it.hasNext()){
				Document docItem=it.next();
				// Case-sensitive substring match: a search for "order" keeps "/api/order/list" and
				// drops "/api/Order".
				if(docItem.getString("url").indexOf(searchUrl)==-1){
					it.remove();
				}
			}
		}
		Document returndoc=new Document();
		returndoc.put("rows", docs);
		returndoc.put("total", obj.getScopeItems().size());
		return ViewUtil.getJsonView(returndoc);
	}
	
	@RestConfig(configName = "根据id删除警告规则的作用范围", method = "POST", url = "/scopeitems/delete")
	@Params({
		@Param(id = "id", name="规则的唯一id", required = true),
		@Param(id = "ids", name="Scope文档的唯一id", required = true)
    })
	public  DocAndView deleteScopeItems(String id,String scopeItemIds) throws Exception{
		GatewayWaringConfigEntrys obj=dao.getById(id);
		List<Document> scopeItemDocs=obj.getScopeItems();
		// The ids are split on commas and compared with each item's document id; ids that match
		// nothing are ignored, and the rule is saved even if nothing was removed.
		List<String> scopeItemIdsList=CommonUtil.splitAsList(scopeItemIds,",");
		int i=0;
		Iterator<Document> it=scopeItemDocs.iterator(); 
		while (it.hasNext()) {
			Document doc=it.next();
			if(scopeItemIdsList.contains(DocumentUtil.getDocumentId(doc))){
				it.remove();
				i++;
			}
		}	
		obj.setScopeItems(scopeItemDocs);
		//更新
		dao.save(obj);
		// i counts removed items, so an id repeated in the input still counts once.
		return ViewUtil.getSuccessView(i);
	}
	
	@RestConfig(configName = "保存警告规则的作用范围", method = "POST", url = "/scopeitems/save")
	@Params({
		@Param(id = "id", name="规则的唯一id", required = true),
		@Param(id = "scopeId", name="URL匹配规则的唯一id,修改时传入", required = false),
		@Param(id = "url", name="有效的url", required = true),
		@Param(id = "title", name="服各名称", required = true),
		@Param(id = "action", name="contain表示包含,exclude表示排除", required = true)
    })
	public  DocAndView saveScopeItems(String id,String scopeId,String url,String title,String action) throws Exception{
		GatewayWaringConfigEntrys obj=dao.getById(id);
		List<Document> scopeItemDocs=obj.getScopeItems();
		//先进行验证是否有重复的URL
		for (Document doc : scopeItemDocs) {
			// Blank scopeId means add: a URL equal to an existing one, ignoring case, is rejected
			// before anything is saved. A given scopeId means edit: the item whose "id" matches,
			// ignoring case, gets the new url, title and action, with no duplicate check.
			if(StringUtils.isBlank(scopeId)){
				if(doc.getString("url").equalsIgnoreCase(url)){
					return ViewUtil.getErrorView("URL已经存在("+url+")!");
				}
			}else{
				if(doc.getString("id").equalsIgnoreCase(scopeId)){
					doc.put("url", url);
					doc.put("title", title);
					doc.put("action", action);
				}
			}
		}
		// Only the add path builds a new item; an edit whose scopeId matches no item changes
		// nothing but still saves the rule.
		if(StringUtils.isBlank(scopeId)){
			Document scopeDoc=new Document();
			scopeDoc.put("id", DocumentUtil.getNewDocumentId());
			scopeDoc.put("url", url);
			scopeDoc.put("title", title);
			scopeDoc.put("action", action);
			scopeDoc.put("creatTime", DateTimeUtil.getNow());
			scopeDoc.put("creator", AppContext.getUserId());
			//加到第一位置
			scopeItemDocs.add(0, scopeDoc);
			obj.setScopeItems(scopeItemDocs);
		}
		//更新
		dao.save(obj);
		return ViewUtil.getSuccessView("保存成功");
	}
	
	@RestConfig(configName = "删除警告规则", method = "POST", url = "/delete")
	@Params({
		@Param(id = "ids", name="唯一ids", required = true, tip="ids不能为空")
	})
	public  DocAndView deleteById() throws Exception{
		String ids=RequestUtil.getString("ids");
		int r=0;
		//如果不是管理员，只能删除自己创建的规则
		for (GatewayWaringConfigEntrys obj : dao.listByIds(ids)) {
			if(AppContext.getUserContext().isSystemSuperAdmin() || AppContext.getUserId().equals(obj.getCreator())){
				dao.delete(obj);
				r++;
			}
		}
		DocAndView docAndView=ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "分页列出所有警告规则", method = "GET", url = "/list")
	@Params({
		@Param(id = "PageNo", name="当前页兼容page"),
		@Param(id = "pageSize", name="每页显示数兼容rows"),
		@Param(id = "sort", name="动态排序字段"),
		@Param(id = "order", name="排序方向ASC|DESC"),
		@Param(id = "filters", name="动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
		@Param(id = "searchFilters", name="动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
		@Param(id = "waringType", name="规则类型(0表示否，1表示超时,2表示错误码,3表示ip,4表示请求速度,5表示异常,6表示业务数据)", required = true)
    })
	public  DocAndView listByPage() throws Exception{	
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric waringType, so
		// the request fails instead of listing every type.
		int waringType=Integer.parseInt(RequestUtil.getString("waringType"));
		Bson filters=Filters.eq("waringType", waringType);
		//如果不是管理员，则加入creator查询条件
		if(!AppContext.getUserContext().isSystemSuperAdmin()){
			filters=Filters.and(filters, Filters.eq("creator",AppContext.getUserId()));
		}
		IBasePageBean<GatewayWaringConfigEntrys> pageBean=dao.listByPage(filters);
		for (GatewayWaringConfigEntrys obj : pageBean.getPageBeans()) {	
			// One history count per rule on the current page, keyed by today's date as yyyy-MM-dd
			// and the rule id.
			obj.setTotalRunCount(logdao.getCount(DateTimeUtil.getNow("yyyy-MM-dd"),obj.getId()));
		}
		return ViewUtil.getJsonView(pageBean);
	}
	
	/**
	 * 导出警告配置
	 * @return
	 * @throws Exception
	 */
	@RestConfig(configName = "导出警告配置", method = "POST", url = "/export")
	@Params({
		@Param(id = "ids", name="唯一id多个逗号分隔", required = true)
	})
	public  DocAndView exportConfigById() throws Exception{
		String ids=RequestUtil.getString("ids");
		String fileName="";
		List<GatewayWaringConfigEntrys> configList=dao.listByIds(ids);
		List<Document> outdocs=new ArrayList<Document>();
		for (GatewayWaringConfigEntrys cfgObj : configList) {
			Document outdoc=new Document();
			// fileName comes from the first rule, in listByIds order, with a non-blank waringName;
			// if none has one it stays empty.
			if(StringUtils.isBlank(fileName)){
				fileName=cfgObj.getWaringName();
			}
			// Each exported entry is a one-key Document mapping the rule's table name to the rule
			// converted to a Document.
			outdoc.put(BeanUtil.getBeanTableName(GatewayWaringConfigEntrys.class), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
		}
		// The path returned by the export service is the success payload.
		String filePath=ExportDataService.exportDesingerData(fileName,outdocs);
		return ViewUtil.getSuccessView(filePath);
	}
}
