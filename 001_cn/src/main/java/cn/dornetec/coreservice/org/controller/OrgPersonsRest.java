/*
 * Serves REST endpoints for person records: listing, lookup, deletion, field-existence checks, and
 * create or update. Reads and deletes go through the person DAO. save() checks the company and
 * department DAOs so that a user id never equals a company code or department code, then persists
 * through OrgPersonLogic. scanCodeSave() resolves a scene value with a remote HTTP lookup and
 * fills request parameters with default profile values before calling save(), which reads those
 * same parameters back through RequestUtil. Lookups mask the password with "-" before serialising.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;
import cn.dornetec.framework.org.model.P_OrgRolesMembersEntry;
import cn.dornetec.framework.org.service.OrgPersonLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "OrgPersonsRest", beanName = "用户管理服务类", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class OrgPersonsRest {

	/**
	 * Person DAO used by the list, lookup, delete and validate endpoints; save() reaches person
	 * records through orgPersonLogic instead.
	 */
	private IOrgPersonsDao dao;

	private OrgPersonLogic orgPersonLogic;

	/**
	 * Resolved at field initialisation, before the constructor body runs; only save() uses it, to
	 * reject user ids that equal a department code.
	 */
	private IOrgDepartmentsDao deptDao = OrgDaoBeanFactory.getBean("OrgDepartmentsDao");

	private IOrgCompanysDao orgCompanysDao;

	/**
	 * The DAOs and the person logic bean are looked up once here, so each endpoint reuses these
	 * references instead of resolving beans per request.
	 */
	public OrgPersonsRest() {
		dao = OrgDaoBeanFactory.getBean("OrgPersonsDao");
		orgPersonLogic = (OrgPersonLogic) BeanFactory.getBean("OrgPersonLogic");
		orgCompanysDao = OrgDaoBeanFactory.getBean("OrgCompanysDao");
	}

	@RestConfig(configName = "获取当前用户所具有的系统模块列表(选择用)", method = "GET", url = "/rest/core/org/user/modules")
	public DocAndView listUserModules() throws Exception
	{
		// Assumes the cache entry exists; the module list is read from its "modules" key, in the
		// comma-separated form the fallback below shows.
		HashMap<String, String> mapinfo = (HashMap<String, String>) CacheFactory.get("SystemInfoCache", "LogMapInfo");
		String modules = mapinfo.get("modules");
		// With no configured list, a fixed default of seven module codes is used.
		if (modules == null) {
			modules = "designer,test,apidoc,gateway,monitor,discovery,org";
		}
		List<String> modulesArray = CommonUtil.splitAsList(modules);
		List<Document> docs = new ArrayList<Document>();
		for (String modeleItem : modulesArray) {
			// The config module is never offered for selection.
			if (modeleItem.equals("config")) {
				continue;
			}
			Document doc = new Document();
			// The document is added before it is filled; the later puts still show up because the
			// list holds the same reference.
			docs.add(doc);
			String text = "";
			// Known codes get a display label and are matched case-insensitively; any other code
			// is shown as its own text, such as apidoc from the default list.
			if (modeleItem.equalsIgnoreCase("designer")) {
				text = "API开发平台";
			} else if (modeleItem.equalsIgnoreCase("monitor")) {
				text = "API监控";
			} else if (modeleItem.equalsIgnoreCase("org")) {
				text = "组织权限";
			} else if (modeleItem.equalsIgnoreCase("test")) {
				text = "API测试平台";
			} else if (modeleItem.equalsIgnoreCase("etl")) {
				text = "ETL平台";
			} else if (modeleItem.equalsIgnoreCase("ds")) {
				text = "数据源管理";
			} else if (modeleItem.equalsIgnoreCase("mqbus")) {
				text = "消息总线";
			} else if (modeleItem.equalsIgnoreCase("sap")) {
				text = "SAP链接器";
			} else if (modeleItem.equalsIgnoreCase("datav")) {
				text = "数据大屏";
			} else if (modeleItem.equalsIgnoreCase("cdc")) {
				text = "CDC传输";
			} else {
				text = modeleItem;
			}
			doc.put("text", text);
			doc.put("value", modeleItem);
		}
		// A platformset entry is always appended last, whatever modules are configured.
		Document doc = new Document();
		doc.put("text", "平台设置");
		doc.put("value", "platformset");
		docs.add(doc);
		return ViewUtil.getJsonView(docs);
	}

	@RestHelp(value = "从用户表中分页获取所有用户")
	@RestConfig(configName = "从用户表中分页列出所有用户", method = "GET", url = "/rest/core/org/user/list")
	public DocAndView listByPage() throws Exception {
		return ViewUtil.getJsonView(dao.listByPage().toJson());
	}

	@RestHelp(value = "按部门编码分页获取用户列表,不含兼职用户")
	@RestConfig(configName = "按部门从用户表中分页列出用户", method = "GET", url = "/rest/core/org/user/list/{deptCode}")
	public DocAndView listByDeptCode() throws Exception {
		// The deptCode path variable is read through the request parameters.
		String deptCode = RequestUtil.getString("deptCode");
		return ViewUtil.getJsonView(dao.listByDeptCode(deptCode).toJson());
	}

	@RestConfig(configName = "根据id删除用户", method = "POST", url = "/rest/core/org/user/delete")
	public DocAndView deleteByUserId() throws Exception {
		String userId = RequestUtil.getString("userId");
		// The DAO's result is returned unchanged under "number".
		int r = dao.deleteByUserId(userId);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
		return docAndView;
	}

	@RestConfig(configName = "根据id获取用户数据", method = "GET", url = "/rest/core/org/user/{id}")
	public DocAndView getById(@GetParam("id") String id) throws Exception {
		P_OrgPersonsEntry obj = dao.getById(id);
		DocAndView dv = null;
		if (obj == null) {
			dv = ViewUtil.getErrorView("Can't found the user by " + id);
			
		} else {
			// Masks the password on the returned entry so the JSON never carries it; "-" is also
			// the marker save() treats as "keep the current password".
			obj.setPassword("-");
			dv = ViewUtil.getJsonView(obj.toJson());
		}	
		return dv;
	}

	@RestConfig(configName = "根据userId获取用户数据", method = "GET", url = "/rest/core/org/userinfo/byuserid")
	@Params({ @Param(id = "userId", name = "用户帐号userId", required = true, sample = "") })
	public DocAndView getByUserId(String userId) throws Exception {
		P_OrgPersonsEntry obj = dao.getByUserId(userId);
		DocAndView dv = null;
		if (obj == null) {
			dv = ViewUtil.getErrorView("Can't found the user by " + userId);
			
		} else {
			// Masked the same way as in getById.
			obj.setPassword("-");
			dv = ViewUtil.getJsonView(obj.toJson());
		}	
		return dv;
	}
	
	@RestHelp(value = "扫码注册或更新用户信息")
	@RestConfig(configName = "保存或更新用户", method = "POST", url = "/rest/core/org/user/scancode/save")
	@RestAuthType(value = "0")
	public DocAndView scanCodeSave() throws Exception {
		String scene = RequestUtil.getString("scene");

		// A blank scene stops the request before any remote call is made.
		if (StringUtils.isBlank(scene)) {
			return ViewUtil.getErrorView("登录信息过期！请重新扫码登录");
		}
		String url = "https://devclub.example/developers-server/rest/user/getUserCacheByScene?scene=" + URLEncoder.encode(scene, "UTF-8");
		// The scene is URL-encoded into the lookup query; a blank or uid-less response falls
		// through to the error at the end.
		String response = HttpUtil.get(url);

		// The contains check is only a text test; the parse below still expects a data object that
		// holds uid.
		if (StringUtils.isNotBlank(response) && response.contains("uid")) {
			JSONObject responseJson = JSONObject.parseObject(response);
			String uid = responseJson.getJSONObject("data").getString("uid");
			String userName = uid;
			// A random UUID becomes the password and is not returned to the caller.
			String password = UUID.randomUUID().toString();
			// The uid is stored both as vxUid and as the userId that save() binds into the person
			// entry.
			RequestUtil.put("vxUid", uid);

			RequestUtil.put("userName", "测试用户");
			RequestUtil.put("password", password);
			RequestUtil.put("departmentCode", "TEST");
			RequestUtil.put("userId", userName);
			RequestUtil.put("state", "1");
			RequestUtil.put("sort", "1");
			RequestUtil.put("jobDesc", "普通员工");
			RequestUtil.put("language", "CN");
			// The password change time is set 14 days after today.
			RequestUtil.put("pwdChangeTime", LocalDate.now().plusDays(14));
			// type scanCode makes save() answer with success, not an error, when the user id
			// already exists.
			RequestUtil.put("type", "scanCode");
			// An empty id sends save() down its create branch.
			RequestUtil.put("id", "");
			
			// save() reads all these values back from the request, so every put must come before
			// this call.
			return save();
		}

		return ViewUtil.getErrorView("未识别正确的 登录信息  请重新扫码登录！");

	}
	
	@RestHelp(value = "注册或更新用户信息")
	@RestConfig(configName = "保存或更新用户", method = "POST", url = "/rest/core/org/user/save")
	public DocAndView save() throws Exception {
		String type = RequestUtil.getString("type");
		// The entry is bound from request parameters, including any that scanCodeSave() put there.
		P_OrgPersonsEntry personObj = RequestUtil.getBean(P_OrgPersonsEntry.class);
		
		String password = personObj.getPassword();
		if (password == null) {// 修改用户时未传密码与"-"一样不修改密码
			// A missing password is only allowed on update; a new user (blank id) must supply one.
			if (StringUtils.isBlank(personObj.getId())) {
				return ViewUtil.getErrorView("密码不能为空!");
			}
			password = "-";
			personObj.setPassword(password);
		}
		// The "-" marker skips the checks. Any other password must match the configured regular
		// expression, and the 30-character limit applies only when such a rule is set.
		if (!password.equals("-")) {
			String passwordRules = ConfigUtil.getConfig("user.password.rule");
			if (StringUtils.isNotBlank(passwordRules)) {
				boolean r = password.matches(passwordRules);
				if (!r || password.length() > 30) {
					return ViewUtil.getErrorView("密码复杂度不够,密码建议由大写字母，小写字母、数字、特殊字符组成!");
				}
			}
		} 
		
		// User ids share a namespace with company codes and department codes, so a match with
		// either rejects the save.
		P_OrgCompanysEntry companyObj = orgCompanysDao.getByCompanyCode(personObj.getUserId());
		if (companyObj != null) {
			return ViewUtil.getErrorView("用户Id(" + personObj.getUserId() + ")不能与机构编码重复!");
		}
		P_OrgDepartmentsEntry deptObj = deptDao.getByDeptCode(personObj.getUserId());
		if (deptObj != null) {
			return ViewUtil.getErrorView("用户id(" + personObj.getUserId() + ")不能与部门id重复!");
		}
		
		String tokenExpiresTime = personObj.getTokenExpiresTime();
		// Allowed expiry forms are blank, a value starting with minute#, or digits only; for
		// example 120 and minute#30 pass, while 2h fails.
		if (StringUtils.isNotBlank(tokenExpiresTime) && !tokenExpiresTime.startsWith("minute#") && !StringUtils.isNumeric(tokenExpiresTime)) {
			return ViewUtil.getErrorView("用户token有效期设置错误!");
		}

		// A blank id means create; otherwise the existing entry is edited.
		if (StringUtils.isBlank(personObj.getId())) {
			P_OrgPersonsEntry oldPersonObj = orgPersonLogic.getPersonDao().getByUserId(personObj.getUserId());
			if (oldPersonObj != null) {
				// For scan-code logins an existing user is a normal case. It gets the same success
				// body as a save, and neither the record nor its attachments are touched.
				if (StringUtils.isNotBlank(type) && "scanCode".equals(type)) {
					DocAndView docAndView = ViewUtil.getJsonView();
					docAndView.getDoc().put("state", true);
					docAndView.getDoc().put("msg", 1);
					return docAndView;
				}
				return ViewUtil.getErrorView("用户id(" + personObj.getUserId() + "已经存在!)");
			
			}
			// New users get a fixed module set, and the edit branch overwrites modules with the
			// same set.
			personObj.setModules("ds,etl,org");
			// The returned entry replaces personObj because its id is used below to link
			// attachments.
			personObj = orgPersonLogic.regNewPerson(personObj);
			// Each newly registered user is also saved as a USER member of the appdesigner role.
			String roleCode = "appdesigner";
			String memberCode = personObj.getUserId(); 
			String memberName = personObj.getUserName(); 
			String memberType = "USER";
			// This local dao shadows the person DAO field inside the create block.
			IOrgRolesMembersDao dao = (IOrgRolesMembersDao) BeanFactory.getBean("OrgRolesMembersDao");
			P_OrgRolesMembersEntry obj = new P_OrgRolesMembersEntry();
			obj.setMemberCode(memberCode);
			obj.setMemberName(memberName);
			obj.setMemberType(memberType);
			obj.setRoleCode(roleCode);
			obj.setRoleName("开发者角色(系统)");
			dao.save(obj);
		} else {
			personObj.setModules("ds,etl,org");
			personObj = orgPersonLogic.editPerson(personObj);
		}
		// After create or edit, the person's id is passed to the attachment calls below.
		String parentDocId = personObj.getId();
		String icon = RequestUtil.getString("imgUrl");
		if (StringUtils.isNotBlank(icon)) {
			// Called only when an imgUrl parameter is present, with that path and the person id.
			AttachmentUtil.deleteOtherAttachmentByFilePath(icon, parentDocId);
		}
		String fileList = RequestUtil.getString("fileList");
		if (StringUtils.isNotBlank(fileList)) {
			// Called only when a fileList parameter is present, pairing that list with the person
			// id.
			AttachmentUtil.updateParentDocId(fileList, parentDocId);
		}
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", true);
		docAndView.getDoc().put("msg", 1);
		return docAndView;
	}
	
	@RestConfig(configName = "验证用户是否已存在", method = "POST", url = "/rest/core/org/user/validate")
	public DocAndView validateUser() throws Exception {
		String id = RequestUtil.getString("id");
		String fieldName = RequestUtil.getString("fieldName");
		String fieldValue = RequestUtil.getString("fieldValue");
		// The id, field name and value are passed to the DAO as received, and its boolean answer
		// is returned under "state".
		boolean isExist = dao.isExistFieldValue(id,fieldName,fieldValue);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("state", isExist);
		return docAndView;
	}

}
