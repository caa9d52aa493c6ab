/*
 * Serves company records over REST by passing request values directly to one IOrgCompanysDao,
 * taken from OrgDaoBeanFactory when the controller is built. Each method reads its input through
 * RequestUtil or a path parameter and wraps the DAO result in a DocAndView.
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

/**
 * 公司管理服务
 */
@BeanConfig(appId = "core", beanId = "OrgCompanysRest", beanName = "公司管理服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class OrgCompanysRest {

	/**
	 * Looked up once per instance. Because the bean is configured as a singleton, every request
	 * uses this same DAO.
	 */
	private IOrgCompanysDao dao = (IOrgCompanysDao) OrgDaoBeanFactory.getBean("OrgCompanysDao");

	public DocAndView validateCompanyCode()throws Exception{
		String id = RequestUtil.getString("id");
		String fieldName = RequestUtil.getString("fieldName");
		String fieldValue = RequestUtil.getString("fieldValue");
		boolean isExist = dao.isExistFieldValue(id, fieldName, fieldValue);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}
	
	@RestConfig(configName = "分页列出公司", method = "GET", url = "/rest/core/org/company/list")
	public DocAndView listByPage()throws Exception{
		DocAndView docAndView = ViewUtil.getJsonView(dao.listByPage().toJson());
		return docAndView;
	}

	@RestConfig(configName = "删除公司", method = "POST", url = "/rest/core/org/company/delete")
	public DocAndView deleteById()throws Exception{
		// The ids string reaches the DAO unparsed, and the count the DAO returns comes back as
		// "number".
		String ids = RequestUtil.getString("ids");
		int count = dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", count);
		return docAndView;
	}

	@RestConfig(configName = "根据id获取公司信息", method = "GET", url = "/rest/core/org/company/{id}")
	public DocAndView getById(@GetParam("id") String id)throws Exception{
		P_OrgCompanysEntry actionConfig = dao.getById(id);
		DocAndView dv;
		// A missing company produces an error view that names the id, not an empty body.
		if(actionConfig == null)
			dv = ViewUtil.getErrorView("Can't found the company by " + id);
		else
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		return dv;
	}

	@RestConfig(configName = "保存或更新公司信息", method = "POST", url = "/rest/core/org/company/save")
	public DocAndView save()throws Exception{
		// The whole request is bound onto a company entry and saved with no further checks, and
		// the reply is always a fixed "ok".
		P_OrgCompanysEntry obj = (P_OrgCompanysEntry) RequestUtil.getBean(P_OrgCompanysEntry.class);
		dao.save(obj);
		return ViewUtil.getSuccessView("ok");
	}

}
