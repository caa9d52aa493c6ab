/*
 * REST controller for Java bean configuration under /rest/core. Each endpoint reads its input from
 * RequestUtil or from method arguments, hands the work to the DAO fields, BeanFactory or
 * reflection helpers, and wraps the result in a DocAndView built by ViewUtil. The select-list
 * endpoints build JSON arrays of {"text","value"} objects by string concatenation. save,
 * copyBeansById and exportBeansById keep a bean configuration record and its code repository entry
 * paired by beanId: save writes starter source when no entry exists, copy clones both under a new
 * serial id, and export writes both side by side.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.coderepository.dao.ICodeRepositoryEntryDao;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.scan.ScanBeanConfig;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.PackageUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Java Bean的服务接口
 */
@BeanConfig(appId = "core",beanId = "BeanConfigRest",beanName = "null",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
public class BeanConfigRest {
	private IBeanConfigDao dao;
	/**
	 * Counts the service configurations attached to a beanId; the appId argument "*" is what
	 * listControllorBeans substitutes for a blank appId.
	 */
	private IActionUrlConfigDao serviceDao;
	/**
	 * Code repository entries keyed by beanId, read by copy and export; save looks up its own
	 * instance from BeanFactory instead of using this field.
	 */
	private ICodeRepositoryEntryDao codeRepositoryEntryDao;
	/**
	 * Supplies source templates by config id, read only by save, with ids of the form
	 * "JavaBeanTemplateCode." plus the bean type.
	 */
	private IPlatformTemlateConfigDao platformTemlateConfigDao;

	@RestConfig(configName = "自动扫描JavaBean并注册到容器中", method = "GET", url = "/rest/core/beans/scan")
	@Params(@Param(id = "appId", name = "要扫描的应用appId空表示所有应用",required=true))
	public DocAndView scanAllJavaBeanAndReg() throws Exception {
		// The appId comes from the request rather than from a method argument, and the scanner's
		// returned text becomes the success message as is.
		String appId= RequestUtil.getString("appId");
		String tip= ScanBeanConfig.scanJavaBean(appId);
		return ViewUtil.getSuccessView(tip);
	}

	@RestConfig(configName = "获取Java Bean的方法", method = "GET", url = "/rest/core/beans/methods/{beanid}")
	public DocAndView listMethodsByBeanId() throws Exception {
		StringBuilder jsonStr = new StringBuilder();
		String beanId = RequestUtil.getString("beanid");
		// Methods are read from the live container instance for the beanid path variable, not from
		// stored configuration.
		List<Method> methods = BeanUtil.getAllMethods(BeanFactory.getBean(beanId));
		// A null method list yields an error view naming the beanId instead of an empty array.
		if (methods == null) {
			return ViewUtil.getErrorView("Can not get the methods by beanId " + beanId);
		}
		for (Method method : methods) {
			// Only public methods are listed; with @RestHelp("保存") on save, the entry's text is
			// "save | 保存" and its value is "save".
			if (Modifier.isPublic(method.getModifiers())) {
				String helpText = "";
				RestHelp methodHelp = method.getAnnotation(RestHelp.class);
				if (methodHelp != null) {
					helpText = " | " + methodHelp.value();
				}
				// The comma goes before every entry but the first, judged by the builder's length,
				// so no trailing comma is left.
				if (jsonStr.length() > 0) {
					jsonStr.append(",");
				}
				jsonStr.append("{\"text\":\"" + method.getName() + helpText + "\",\"value\":\"" + method.getName() + "\"}");
			}
		}
		// The brackets are added after the loop, so a bean with no matching methods gives "[]".
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "获取Java Bean的方法", method = "GET", url = "/rest/core/beans/allMethods/{beanid}")
	public DocAndView listAllMethodsByBeanId() throws Exception {
		StringBuilder jsonStr = new StringBuilder();
		String beanId = RequestUtil.getString("beanid");
		List<Method> methods = BeanUtil.getAllMethods(BeanFactory.getBean(beanId));
		if (methods == null) {
			return ViewUtil.getErrorView("Can not get the methods by beanId " + beanId);
		}
		for (Method method : methods) {
			String helpText = "";
			RestHelp methodHelp = method.getAnnotation(RestHelp.class);
			if (methodHelp != null) {
				helpText = " | " + methodHelp.value();
			}
			if (jsonStr.length() > 0) {
				jsonStr.append(",");
			}
			jsonStr.append("{\"text\":\"" + method.getName() + helpText + "\",\"value\":\"" + method.getName() + "\"}");
		}
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}


	@RestConfig(configName = "根据Class路径获取Java Bean的方法", method = "POST", url = "/rest/core/beans/class/methods")
	@Params(@Param(id = "classPath", name = "class的全路径",required=true))
	public DocAndView getMethodsByClassPath(String classPath) throws Exception {
		// Tracks names already emitted so overloaded methods appear once, in the order they are
		// first met.
		Set<String> methodSets=new HashSet<String>();
		StringBuilder jsonStr = new StringBuilder();
		Object beanObj= null;
		// A registered container bean for the class path is preferred; otherwise ClassLoaderUtil
		// supplies an object for the class.
		if (BeanFactory.isExistsBeanByClassPath(classPath)){
			beanObj=BeanFactory.getBeanByClassPath(classPath);
		}else {
			beanObj= ClassLoaderUtil.getObjectByJvm(classPath);
		}
		List<Method> methods = BeanUtil.getAllMethods(beanObj);
		for (Method method : methods) {
			String methodName=method.getName();
			if (!methodSets.contains(methodName)) {
				if (jsonStr.length() > 0) {
					jsonStr.append(",");
				}
				jsonStr.append("{\"text\":\"" + methodName + "\",\"value\":\"" + methodName + "\"}");
				methodSets.add(methodName);
			}
		}
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "获取Java Bean的所有属性名称", method = "GET", url = "/rest/core/beans/fields/{beanId}")
	public DocAndView listFieldsByBeanId() throws Exception {
		StringBuilder jsonStr = new StringBuilder();
		String beanId = RequestUtil.getString("beanId");
		// Fields are collected from the runtime class of the container instance for the beanId
		// path variable.
		List<Field> fields = BeanUtil.getAllFields(BeanFactory.getBean(beanId).getClass());
		for (Field field : fields) {
			if (jsonStr.length() > 0) {
				jsonStr.append(",");
			}
			jsonStr.append("{\"text\":\"" + field.getName() + "\",\"value\":\"" + field.getName() + "\"}");
		}
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "获得指定包名下的所有classes", method = "GET", url = "/rest/core/beans/package/classes")
	public DocAndView listAllClassForSelect() throws Exception {
		// The package to list comes from the "PackageName" config entry; each class name serves as
		// both text and value.
		String packageName= ConfigUtil.getConfig("PackageName");
		List<String> listClass= PackageUtil.getClasses(packageName);
		StringBuilder jsonStr = new StringBuilder();
		for (String className : listClass) {
			if (jsonStr.length() > 0) {
				jsonStr.append(",");
			}
			jsonStr.append("{\"text\":\"" + className + "\",\"value\":\"" + className + "\"}");
		}
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	@RestConfig(configName = "根据接口类路径列出所有实现类", method = "GET", url = "/rest/core/beans/interface")
	@Params(@Param(id = "interface", name = "接口的类路径",required=true))
	public DocAndView listBeansByInterfacePath(String interfaceClasPath) throws Exception {
		// Each entry's beanName is rewritten in memory to "beanId(beanName)", e.g. "UserDao(用户)",
		// before serialization; nothing is saved back.
		List<P_BeanConfigEntry> beanConfigEntrys=dao.listBeansByInterface(interfaceClasPath);
		for(P_BeanConfigEntry beanConfigEntry:beanConfigEntrys){
			beanConfigEntry.setBeanName(beanConfigEntry.getBeanId()+"("+beanConfigEntry.getBeanName()+")");
		}
		return ViewUtil.getJsonView(beanConfigEntrys);
	}

	@RestConfig(configName = "列出容器中指定类型的Bean选择用", method = "GET", url = "/rest/core/beans/listBeansByTypes")
	@Params({
			@Param(id = "beanTypes", name = "bean类型", required = true),
			@Param(id = "appId", name = "是否按应用列出空表示全部应用")
	})
	public DocAndView listBeansByTypesForSelect() throws Exception {
		String beanType = RequestUtil.getString("beanTypes");
		String appId = RequestUtil.getString("appId");
		// The beanTypes parameter is passed to the DAO as one string; per the parameter
		// description, an empty appId means all apps.
		List<P_BeanConfigEntry> configList = dao.listBeansByTypes(beanType, appId);
		StringBuilder jsonStr = new StringBuilder();
		for (P_BeanConfigEntry cfgObj : configList) {
			if (jsonStr.length() > 0) {
				jsonStr.append(",");
			}
			String beanName = cfgObj.getBeanName();
			// A non-blank name adds " | name" to the text, so "OrderDao" named "订单" shows
			// "OrderDao | 订单" while the value stays "OrderDao".
			if (StringUtils.isNotBlank(beanName)) {
				beanName = " | " + beanName;
			} else {
				beanName = "";
			}
			// Unlike the other list builders, both text and value pass through escapeJsonText.
			jsonStr.append("{\"text\":\"" + escapeJsonText(cfgObj.getBeanId() + beanName) + "\",\"value\":\"" + escapeJsonText(cfgObj.getBeanId()) + "\"}");
		}
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr.toString());
	}

	/**
	 * Doubles backslashes first and then escapes quotes; in the other order the backslash added
	 * before a quote would be doubled too, turning a"b into a\\"b, which ends the JSON string
	 * early.
	 */
	private static String escapeJsonText(String s) {
		return StringUtils.replace(StringUtils.replace(s, "\\", "\\\\"), "\"", "\\\"");
	}

	@RestConfig(configName = "列出容器中指定类型的Bean选择用", method = "GET", url = "/rest/core/beans/listBeansByCategoryId")
	@Params({
			@Param(id = "appId", name = "应用Id", required = true),
			@Param(id = "categoryId", name = "分类 Id"),
			@Param(id = "keyword", name = "搜索关键字")
	})
	public DocAndView listBeansByCategoryId(String appId,String categoryId,String keyword) throws Exception {
		List<P_BeanConfigEntry> configList = dao.listBeansByCategoryId(appId, categoryId,keyword);
		// The DAO returns the whole match list, so the page bean holds every match on one page,
		// with the total equal to the list size.
		IBasePageBean<P_BeanConfigEntry> pageBean=RdbUtil.getPageBean(P_BeanConfigEntry.class);
		pageBean.setPageBeans(configList);
		pageBean.setTotal(configList.size());
		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "获取所有Java Bean的配置", method = "GET", url = "/rest/core/beans")
	public DocAndView listBeansByPage() throws Exception {
		// Each document on the page gets a serviceCount, stored as a string and counted across all
		// apps via "*".
		IBasePageBean<Document> pageBean = dao.listDocsByPage();
		for (Document doc : pageBean.getPageDocs()) {
			String beanId=doc.getString("beanId");
			long serviceCount=serviceDao.getCountByBeanId("*",beanId);
			doc.put("serviceCount",String.valueOf(serviceCount));
		}
		return ViewUtil.getJsonView(pageBean.toJson());
	}

	@RestConfig(configName = "获取所有实例化出错的Bean配置", method = "GET", url = "/rest/core/beans/error")
	public DocAndView listInstanceErrorBeansByPage() throws Exception {
		IBasePageBean<Document> pageBean = dao.listBeanErrorDocsByPage();
		return ViewUtil.getJsonView(pageBean.toJson());
	}

	@RestConfig(configName = "获取所有Java Bean的配置及服务数", method = "GET", url = "/rest/core/listControllorBeans")
	public DocAndView listControllorBeans() throws Exception {
		String appId= RequestUtil.getString("appId");
		// A blank appId widens the service count to all apps.
		if(StringUtils.isBlank(appId)){
			appId="*";
		}
		IBasePageBean<Document> pageBean = dao.listDocsByPage();
		List<Document> docs=new ArrayList<>();
		for (Document doc : pageBean.getPageDocs()) {
			String beanId=doc.getString("beanId");
			long serviceCount=serviceDao.getCountByBeanId(appId,beanId);
			doc.put("serviceCount",String.valueOf(serviceCount));
			//去掉base应用中没有服务的
			if(doc.getString("appId").equals("base")&&serviceCount<1){
				continue;
			}
			docs.add(doc);
		}
		// The filtered list replaces the page's documents before serialization.
		pageBean.setPageDocs(docs);
		return ViewUtil.getJsonView(pageBean.toJson());
	}

	@RestConfig(configName = "删除Java Bean配置", method = "POST", url = "/rest/core/beans/delete")
	public DocAndView deleteBeansById() throws Exception {
		String ids = RequestUtil.getString("ids");
		// The raw ids string goes to the DAO as received, and the number of deleted records is
		// returned under "number".
		int r=dao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number",r);
		return docAndView;
	}

	@RestConfig(configName = "获取Bean配置信息", method = "GET", url = "/rest/core/beans/{id}")
	public DocAndView getById(@GetParam("id")String id) throws Exception {
		P_BeanConfigEntry actionConfig = dao.getBeanById(id);
		DocAndView dv = null;
		// A missing record gets status 404, both passed to getErrorView and set as the response
		// code.
		if (actionConfig == null) {
			dv = ViewUtil.getErrorView("Can't found the java bean by "+id,404);
			dv.setResponseCode(404);
		} else {
			dv = ViewUtil.getJsonView(actionConfig.toJson());
		}
		return dv;
	}

	@RestConfig(configName = "获取Bean配置信息", method = "GET", url = "/rest/core/beans/beanid")
	@Params(@Param(id = "beanId",name = "JavaBean的唯一id",required = true))
	public DocAndView getByBeanId(String beanId) throws Exception {
		// Looks up by the bean's beanId rather than by record id, and a miss returns an error view
		// without an explicit status code.
		P_BeanConfigEntry beanConfig = dao.getByBeanId(beanId);
		DocAndView dv = null;
		if (beanConfig == null) {
			dv = ViewUtil.getErrorView("Can't found the java bean by "+beanId);
		} else {
			dv = ViewUtil.getJsonView(beanConfig.toJson());
		}
		return dv;
	}

	@RestConfig(configName = "保存Java Bean配置", method = "POST", url = "/rest/core/beans/save")
	public DocAndView save() throws Exception {
		// The request is bound into a bean config object; its trimmed beanId keys both the code
		// lookup and the saved record.
		P_BeanConfigEntry obj = RequestUtil.getBean(P_BeanConfigEntry.class);
		String beanId=obj.getBeanId().trim();
		String beanName=obj.getBeanName();
		//首先检查代码库中是否存在代码
		ICodeRepositoryEntryDao codeRepositoryEntryDao=BeanFactory.getBean(ICodeRepositoryEntryDao.class);
		P_CodeRepositoryEntry codeRepositoryEntry=codeRepositoryEntryDao.getByBeanId(beanId);
		// When code already exists for the beanId, it is left unchanged and only the configuration
		// is saved.
		if(codeRepositoryEntry==null){
			//接口模板
			String code="";
			String beanType=obj.getBeanType();
			// For bean type "Dao" the template id is "JavaBeanTemplateCode.Dao"; a blank result
			// falls back to the built-in source below.
			code=platformTemlateConfigDao.getByConfigId("JavaBeanTemplateCode."+beanType);
			if(StringUtils.isNotBlank(code)){
				// Template placeholders are filled from the request and context; {className} also
				// receives the beanId, so the generated class is named after the bean, and
				// {beanType} is lowercased.
				code=code.replace("{beanName}",beanName);
				code=code.replace("{beanId}",beanId);
				code=code.replace("{className}",beanId);
				code=code.replace("{beanType}",obj.getBeanType().toLowerCase());
				code=code.replace("{appId}",obj.getAppId());
				code=code.replace("{time}",DateTimeUtil.getNow());
				code=code.replace("{userId}",AppContext.getUserId());
				code=code.replace("{userName}",AppContext.getUserName());
			}else {
				// Built-in starter source: appId "CRM" with type "Controller" gives package
				// cn.dornetec.userapp.crm.controller, a class named by beanId and annotated as a
				// controller whatever type was chosen, a class url "/crm", and one GET "/test"
				// method.
				code="package cn.dornetec.userapp."+obj.getAppId().toLowerCase()+"."+obj.getBeanType().toLowerCase()+";\n" +
						"\n" +
						"import org.bson.Document;\n" +
						"import cn.dornetec.framework.client.RestClient;\n" +
						"import cn.dornetec.framework.core.annotation.bean.*;\n" +
						"import cn.dornetec.framework.core.annotation.rest.*;\n" +
						"import cn.dornetec.framework.validate.ValidType;\n" +
						"import cn.dornetec.framework.view.base.DocAndView;\n" +
						"import cn.dornetec.framework.view.util.ViewUtil;\n" +
						"import cn.dornetec.framework.core.util.*;\n" +
						"import cn.dornetec.framework.core.util.db.rdb.*;\n" +
						"import cn.dornetec.framework.core.context.*;\n" +
						"import java.sql.*;\n" +
						"/**\n" +
						"通过JavaBean发布API\n" +
						beanName+"\n" +
						DateTimeUtil.getNow()+"\n" +
						AppContext.getUserName()+"\n" +
						"*/\n" +
						"@BeanConfig(appId = \""+obj.getAppId()+"\",beanId = \""+beanId+"\",beanName = \""+beanName+"\",beanType = BeanType.CONTROLLER)\n" +
						"@RestConfig(url = \"/"+obj.getAppId().toLowerCase()+"\")\n" +
						"public class "+beanId+" {\n" +
						"\t\n" +
						"\t@RestConfig(configName = \""+beanName+"\",method = MethodType.GET,url = \"/test\")\n" +
						"\t@Params({\n" +
						"\t\t@Param(id = \"userId\", name = \"用户名\",required=true)\n" +
						"\t})\n" +
						"\tpublic DocAndView helloWorld(String userId) throws Exception{\n" +
						"\t     Document doc=new Document();\n" +
						"        Connection conn=RdbUtil.getConnection(\"mysql\");//获取一个数据源\n" +
						"        String sql=\"select * from bpm_orguserlist where userid=?\";//组成sql并用?号代替变量\n" +
						"        Document dataDoc=RdbUtil.getDoc(conn,sql,userId);//执行sql并传入变量参数\n" +
						"        doc.put(\"state\",false);\n" +
						"        doc.put(\"errcode\",0);\n" +
						"        doc.put(\"data\",dataDoc);//返回数据\n" +
						"        return ViewUtil.getJsonView(doc);\n" +
						"\t}\n" +
						"\t\n" +
						"}\n";
			}
			// The generated code is stored as version "1.0" under the trimmed beanId, before the
			// configuration itself is saved.
			codeRepositoryEntry=new P_CodeRepositoryEntry();
			codeRepositoryEntry.setCode(code);
			codeRepositoryEntry.setVersion("1.0");
			codeRepositoryEntry.setBeanId(beanId);
			codeRepositoryEntryDao.save(codeRepositoryEntry);
		}
		// The beanId is trimmed on the object so the stored configuration matches the key of the
		// code entry.
		obj.setBeanId(obj.getBeanId().trim());
		dao.save(obj);
		return ViewUtil.getSuccessView("ok");
	}

	@RestConfig(configName = "验证BeanId是否已经存在", method = "POST",url = "/rest/core/beans/validate")
	@Params({
			@Param(id = "id", name = ""),
			@Param(id = "fieldName", name = "字段名不能为空", required = true),
			@Param(id = "fieldValue", name = "字段值不能为空", required = true)
	})
	public DocAndView validate() throws Exception {
		String id = RequestUtil.getString("id");
		String fieldName = RequestUtil.getString("fieldName");
		String fieldValue = RequestUtil.getString("fieldValue");
		boolean isExist=dao.isExistBeanId(id,fieldName, fieldValue);
		DocAndView docAndView = ViewUtil.getJsonView();
		// "state" carries the DAO's answer on whether the field value already exists, given the
		// optional record id.
		docAndView.getDoc().put("state",isExist);
		return docAndView;
	}

	@RestConfig(configName = "拷贝JavaBean以及代码", method = "POST", url = "/rest/core/beans/copy")
	@Params(@Param(id = "ids", name = "唯一id多个逗号分隔",required=true))
	public DocAndView copyBeansById() throws Exception {
		String ids = RequestUtil.getString("ids");
		List<P_BeanConfigEntry> configList = dao.listBeansByIds(ids);
		int i=0;
		for (P_BeanConfigEntry cfgObj : configList) {
			String oldBeanId=cfgObj.getBeanId();
			// Each copy gets a fresh serial id from SerialNumberUtil for the source's appId with
			// the "BEAN" prefix argument.
			String newBeanId= SerialNumberUtil.getNewSerialNumber(cfgObj.getAppId(), "BEAN");
			//处理代码
			P_CodeRepositoryEntry codeEntry=codeRepositoryEntryDao.getByBeanId(oldBeanId);
			if (codeEntry != null) {
				String oldCode=codeEntry.getCode();
				// Every occurrence of the old beanId in the source text is replaced, including the
				// class name and the @BeanConfig beanId, and any longer identifier that contains
				// it.
				String newCode= StringUtils.replace(oldCode,oldBeanId,newBeanId);
				codeEntry.setBeanId(newBeanId);
				// The record id is cleared so the saved code entry does not carry the source
				// entry's id.
				codeEntry.setId("");
				codeEntry.setCode(newCode);
				codeRepositoryEntryDao.save(codeEntry);
			}
			//处理bean
			cfgObj.setClassPath(cfgObj.getClassPath().replace(oldBeanId,newBeanId));
			// Clearing the id and setting the new beanId come before save, so the copy does not
			// reuse the source record's identity.
			cfgObj.setId("");
			cfgObj.setBeanId(newBeanId);
			dao.save(cfgObj);
			// Counts saved configurations, returned as "number"; code entries are not counted.
			i++;
		}
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number",i);
		return docAndView;
	}

	@RestConfig(configName = "导出Bean的配置", method = "POST", url = "/rest/core/beans/export")
	@Params(@Param(id = "ids", name = "唯一id多个逗号分隔",required=true))
	public DocAndView exportBeansById() throws Exception {
		String ids = RequestUtil.getString("ids");
		// The export file is named after the first configuration whose beanName is not blank.
		String fileName = "";
		List<P_BeanConfigEntry> configList = dao.listBeansByIds(ids);
		List<Document> outdocs = new ArrayList<Document>();
		for (P_BeanConfigEntry cfgObj : configList) {
			Document outdoc = new Document();
			if (StringUtils.isBlank(fileName)) {
				fileName = cfgObj.getBeanName();
			}
			// Each bean contributes two documents in order, its configuration and then its code
			// entry, each keyed by its model's table name.
			outdoc.put(BeanUtil.getBeanTableName(P_BeanConfigEntry.class), DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
			//同时导出JavaBean代码
			P_CodeRepositoryEntry codeEntry=codeRepositoryEntryDao.getByBeanId(cfgObj.getBeanId());
			Document outdoc2 = new Document();
			outdoc2.put(BeanUtil.getBeanTableName(P_CodeRepositoryEntry.class), DocumentUtil.bean2Doc(codeEntry));
			outdocs.add(outdoc2);
		}
		// The path of the written export file is returned as the success message.
		String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
		return ViewUtil.getSuccessView(filePath);
	}

	@RestConfig(configName = "获取JavaBean开发时的左则菜单", method = "GET", url = "/rest/core/beans/sidermenu")
	@Params(@Param(id = "appId", name = "应用id",required=true))
	public DocAndView getSiderMenu(String appId) throws Exception {
		Document rootDoc=new Document();
		rootDoc.put("label","JavaBean类型");
		rootDoc.put("key","root");
		rootDoc.put("isLeaf",false);
		List<Document> subDocs=new ArrayList<>();
		// The sidebar lists these twelve types in a fixed order; every type except Home gets a
		// per-app count under "serviceCount".
		String[] beanTypes={"Home","Controller","Dao","Service","Model","View","Validate","Event","Scheduler","ControlStrategy","Component","LoadBalance"};
		for(String beanType:beanTypes){
			Document cDoc=new Document();
			cDoc.put("label",beanType);
			cDoc.put("key",beanType);
			cDoc.put("isLeaf",true);
			if(!beanType.equalsIgnoreCase("home")) {
				cDoc.put("serviceCount", dao.getCountByBeanTypeAndAppId(appId,beanType));
			}
			subDocs.add(cDoc);
		}
		rootDoc.put("children",subDocs);
		// The root node is wrapped in brackets so the client receives a tree with a single top
		// node.
		return ViewUtil.getJsonView("["+rootDoc.toJson()+"]");
	}

}
