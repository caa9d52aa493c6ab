/*
 * Provides company management over one IOrgCompanysDao resolved when the controller is built. It
 * offers a field-uniqueness check, a paged list, delete by ids, fetch by path id, and save. Each
 * method reads request values through RequestUtil, makes a single DAO call and wraps the result in
 * a JSON, error or success view.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "core", beanId = "OrgCompanysRest", beanName = "公司管理服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class OrgCompanysRest {
	/**
	 * This single DAO instance is shared by every request, since the controller is a singleton.
	 */
	private IOrgCompanysDao dao = (IOrgCompanysDao) OrgDaoBeanFactory.getBean("OrgCompanysDao");

	/**
	 * Returns state true when the DAO reports that fieldValue already exists for fieldName. The id
	 * is passed with them to the DAO.
	 */
	public DocAndView validateCompanyCode() throws Exception {
		String id = RequestUtil.getString("id");
		String fieldName = RequestUtil.getString("fieldName");
		String fieldValue = RequestUtil.getString("fieldValue");
		boolean isExist = dao.isExistFieldValue(id, fieldName, fieldValue);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}
	
	@RestConfig(configName = "分页列出公司", method = "GET", url = "/rest/core/org/company/list")
	public DocAndView listByPage() throws Exception {
		// The DAO's page result is serialized to a JSON string before being wrapped.
		return ViewUtil.getJsonView(dao.listByPage().toJson());

	}
	
	@RestConfig(configName = "删除公司", method = "POST", url = "/rest/core/org/company/delete")
	public DocAndView deleteById() throws Exception {
		// All ids go to the DAO as one string. The count it returns is reported as "number".
		String ids = RequestUtil.getString("ids");
		int r= dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}
	
	@RestConfig(configName = "根据id获取公司信息", method = "GET", url = "/rest/core/org/company/{id}")
	public DocAndView getById(@GetParam("id") String id) throws Exception {
		P_OrgCompanysEntry actionConfig = dao.getById(id);
		DocAndView dv = null;
		// A missing company produces an error view whose message includes the requested id.
		if (actionConfig == null) {
			dv = ViewUtil.getErrorView("Can't found the company by " + id);
		} else {
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		}
		return dv;
	}
	
	@RestConfig(configName = "保存或更新公司信息", method = "POST", url = "/rest/core/org/company/save")
	public DocAndView save() throws Exception {
		// The entry is filled from the request parameters. Any exception from save propagates, and
		// the success view is returned only after save completes.
		P_OrgCompanysEntry obj=RequestUtil.getBean(P_OrgCompanysEntry.class);	
		dao.save(obj);
		return ViewUtil.getSuccessView("ok");
	}
}
