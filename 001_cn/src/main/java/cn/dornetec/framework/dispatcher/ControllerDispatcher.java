/*
 * Holds an in-memory registry of REST services keyed by configId and resolves a request to one of
 * them. The exact lookup reads the key "METHOD:url", then "*:url"; next come templates containing
 * {name}, and last the registered APIs read through IActionUrlConfigDao. executeControllerBean
 * then merges path variables into the request document and applies the defaults, required checks
 * and validators from @Params. It binds each Java parameter from the request and invokes the bean
 * method, wrapping results that are not views as JSON. Both maps are ConcurrentHashMaps filled by
 * register, so lookups can run while services register.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mongodb.client.model.Filters;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;

/**
 * REST服务的注册表: 按url和请求方法找到服务,绑定参数并调用其JavaBean的方法
 */
public class ControllerDispatcher {

	/**
	 * Captures the name inside braces, which may not contain a slash: "/user/{id}" yields "id".
	 */
	private static final Pattern PATH_VARIABLE = Pattern.compile("\\{([^/}]+)\\}");
	private static final Map<String, P_ActionUrlConfigEntry> serviceConfigs = new ConcurrentHashMap<String, P_ActionUrlConfigEntry>();
	private static final Map<String, Method> serviceMethods = new ConcurrentHashMap<String, Method>();

	/**
	 * Registering the same configId again replaces both the config and its method.
	 */
	public static void register(P_ActionUrlConfigEntry serviceConfig, Method method) {
		serviceConfigs.put(serviceConfig.getConfigId(), serviceConfig);
		serviceMethods.put(serviceConfig.getConfigId(), method);
	}

	/**
	 * 先按url精确匹配,再按含{变量}的url匹配;请求方法为*的服务接受所有方法
	 */
	public static P_ActionUrlConfigEntry getServiceConfigByRequestUrl(String requestUrl, String method) throws Exception {
		// Upper-cased so "get" matches keys like "GET:/x" and methodType values compared below.
		method = method.toUpperCase();
		P_ActionUrlConfigEntry serviceConfig = serviceConfigs.get(method + ":" + requestUrl);
		if (serviceConfig == null) {
			serviceConfig = serviceConfigs.get("*:" + requestUrl);
		}
		if (serviceConfig != null) {
			return serviceConfig;
		}
		// The scan follows map iteration order, so when two templates match, this code does not
		// define which wins: "/a/{x}" and "/{y}/b" both match "/a/b".
		for (P_ActionUrlConfigEntry config : serviceConfigs.values()) {
			if ((config.getMethodType().equals(method) || config.getMethodType().equals("*"))
					&& config.getMapUrl().contains("{") && getPathVariables(config.getMapUrl(), requestUrl) != null) {
				return config;
			}
		}
		// 注册的API(保存在P_ActionUrlConfig中,由其beanId的JavaBean如网关的转发服务处理)
		IActionUrlConfigDao actionUrlConfigDao = BeanFactory.getBean(IActionUrlConfigDao.class);
		// Registered APIs match only on the exact mapUrl; when no DAO bean is available the result
		// is null, which execute turns into 404.
		return actionUrlConfigDao == null ? null : actionUrlConfigDao.getConfigByFilters(Filters.and(Filters.eq("mapUrl", requestUrl), Filters.in("methodType", method, "*")));
	}

	/** url模板中{变量}的值,url不匹配时为null */
	private static Document getPathVariables(String mapUrl, String requestUrl) {
		// Builds a regex from the template, with literal parts quoted and each {name} becoming
		// ([^/]+): "/user/{id}/orders" matches "/user/42/orders" with id "42", but not
		// "/user/42/x/orders", because a variable never spans a slash.
		Matcher names = PATH_VARIABLE.matcher(mapUrl);
		StringBuilder regex = new StringBuilder();
		int end = 0;
		while (names.find()) {
			regex.append(Pattern.quote(mapUrl.substring(end, names.start()))).append("([^/]+)");
			end = names.end();
		}
		regex.append(Pattern.quote(mapUrl.substring(end)));
		Matcher values = Pattern.compile(regex.toString()).matcher(requestUrl);
		if (!values.matches()) {
			return null;
		}
		Document doc = new Document();
		// The same matcher is reset and rescanned so the i-th name pairs with capture group i; a
		// name used twice keeps its last value.
		names.reset();
		for (int i = 1; names.find(); i++) {
			doc.put(names.group(1), values.group(i));
		}
		return doc;
	}

	/**
	 * 调用服务: 检查必填参数并填入默认值,有值的参数由其validateBeanId的JavaBean校验,方法参数取@GetParam指定的参数,没有时按@Params的顺序(再没有时按参数名)绑定
	 */
	public static DocAndView executeControllerBean(P_ActionUrlConfigEntry serviceConfig, String requestUrl) throws Exception {
		// The same configId key used by register; methods from register take precedence over the
		// bean lookup below.
		Method method = serviceMethods.get(String.valueOf(serviceConfig.getConfigId()));
		if (method == null) {
			// 注册的API: 调用其JavaBean中名为beanMethodName的方法
			method = BeanFactory.getBean(serviceConfig.getBeanId()).getClass().getMethod(serviceConfig.getBeanMethodName());
		}
		if (serviceConfig.getMapUrl().contains("{")) {
			// Path variables overwrite request parameters of the same name.
			RequestUtil.getContextDocument().putAll(getPathVariables(serviceConfig.getMapUrl(), requestUrl));
		}
		Params params = method.getAnnotation(Params.class);
		Param[] paramArray = params == null ? new Param[0] : params.value();
		for (Param param : paramArray) {
			// Blank, including whitespace only, counts as missing; a default fills it and is then
			// not validated, while a required parameter without a default stops the call with its
			// tip or a generic message.
			if (StringUtils.isBlank(RequestUtil.getString(param.id()))) {
				if (StringUtils.isNotEmpty(param.defaultValue())) {
					RequestUtil.put(param.id(), param.defaultValue());
				} else if (param.required()) {
					return ViewUtil.getErrorView(StringUtils.isNotBlank(param.tip()) ? param.tip() : "参数(" + param.id() + ")不能为空!");
				}
			} else if (StringUtils.isNotBlank(param.validateBeanId())) {
				// 校验JavaBean的validate(参数值,validateBeanArgs)返回不为null时为拒绝的原因
				Object refusal = BeanEngine.call(param.validateBeanId(), "validate", RequestUtil.getString(param.id()), param.validateBeanArgs());
				// The first refusal ends the call, and later parameters are not checked.
				if (refusal != null) {
					return ViewUtil.getErrorView(refusal.toString());
				}
			}
		}
		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			GetParam getParam = parameters[i].getAnnotation(GetParam.class);
			// Name precedence is @GetParam, then the @Params id at the same position, then the
			// reflected parameter name. Example: (String a, int b) with @Params ids "x","y" binds
			// "x" and "y".
			String name = getParam != null ? getParam.value() : i < paramArray.length ? paramArray[i].id() : parameters[i].getName();
			// Any List parameter receives the uploaded files, whatever its name.
			args[i] = parameters[i].getType() == List.class ? getUploadFiles(parameters[i].getParameterizedType())
					: getArgValue(parameters[i].getType(), name, serviceConfig.getRequestBodyFlag());
		}
		Object bean = BeanFactory.getBean(serviceConfig.getBeanId());
		Object result;
		try {
			result = method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets the method's own exception reach execute, whose message becomes the
			// 500 body; an Error cause stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		// Any other result, null included, is wrapped by getJsonView.
		return result instanceof DocAndView ? (DocAndView) result : ViewUtil.getJsonView(result);
	}

	/**
	 * 请求中上传的文件: List&lt;FileItem&gt;,或写入临时目录(保留原文件名)后的List&lt;File&gt;
	 */
	private static List<?> getUploadFiles(Type listType) throws Exception {
		List<FileItem> fileItems = AppContext.getInFileParamsList();
		// Only List<File> gets written files; a raw List, List<FileItem> or another element type
		// gets the FileItems as they are.
		if (!(listType instanceof ParameterizedType) || ((ParameterizedType) listType).getActualTypeArguments()[0] != File.class) {
			return fileItems;
		}
		List<File> files = new ArrayList<File>();
		for (FileItem fileItem : fileItems) {
			// Each file gets its own new temp directory, so equal names do not collide;
			// FilenameUtils.getName drops a client path, "C:\docs\a.txt" becoming "a.txt". This
			// method does not remove the directories.
			File file = new File(Files.createTempDirectory("upload").toFile(), FilenameUtils.getName(fileItem.getName()));
			fileItem.write(file);
			files.add(file);
		}
		return files;
	}

	private static Object getArgValue(Class<?> type, String name, boolean requestBodyFlag) {
		// The value may be null: toInt and toLong give 0 for null or unparsable text ("12a" gives
		// 0), and parseBoolean is true only for "true" in any case.
		String value = RequestUtil.getString(name);
		if (type == String.class) {
			return value;
		} else if (type == int.class || type == Integer.class) {
			return NumberUtils.toInt(value);
		} else if (type == long.class || type == Long.class) {
			return NumberUtils.toLong(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value);
		} else if (type == Document.class) {
			// 请求体为JSON对象时取请求体,否则取所有请求参数
			if (requestBodyFlag && StringUtils.startsWith(StringUtils.trim(AppContext.getRequestBody()), "{")) {
				return JsonUtil.json2doc(AppContext.getRequestBody());
			}
			return new Document(RequestUtil.getContextDocument());
		}
		// Any other type is filled from the whole context document by DocumentUtil.doc2Bean.
		return DocumentUtil.doc2Bean(RequestUtil.getContextDocument(), type);
	}
}
