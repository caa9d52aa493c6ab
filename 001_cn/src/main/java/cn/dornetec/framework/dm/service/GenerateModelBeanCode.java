/*
 * Fills code templates for a data model and, when asked, writes the result as a .java file under
 * the project source directory. getTemplateCode loads the template stored as templateId plus a
 * code-type suffix, loads the model configuration and substitutes placeholders; saveCode turns a
 * dotted class path into a file path. The DAO and controller generators in this package reuse both
 * helpers, and createModelBeanCode adds field and accessor text built from the model's columns.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 按代码模板生成数据模型的Java代码: 模板为系统模板配置(P_PlatformTemlateConfig)中configId为"模板id.代码类型"
 * (ModelBean、DaoInterface、DaoImpl、Controller)的配置;模板中的{PackagePath}、{ClassName}、{AppId}、{LAppId}、{ModelId}、
 * {LModelId}、{ModelName}、{TableName}、{Author}、{CeatedTime}、{ModelBeanClassPath}、{ModelBeanClassName}、
 * {InterfaceClassPath}、{InterfaceName}、{InterfaceImplClassPath}、{DaoImplClassName}替换为其值;
 * 保存时代码写入项目源文件路径中类路径所对应的Java文件
 */
public class GenerateModelBeanCode {

	/** 模型类: 模板中的{FieldsCode}为数据模型字段(别名或列名)的属性及其get、set方法 */
	public static String createModelBeanCode(String appId, String modelId, String modelBeanClassPath, String templateId, boolean saveFlag) throws Exception {
		// Declarations and accessors are collected apart so that all fields come before all
		// methods.
		StringBuilder fields = new StringBuilder();
		StringBuilder methods = new StringBuilder();
		for (P_ModelColumnConfigEntry column : ModelDaoFactory.getModelColumnConfigsByModelId(modelId)) {
			// A non-blank alias wins over the column id, e.g. alias userName on column USER_NAME
			// gives field userName with getUserName and setUserName.
			String fieldId = StringUtils.defaultIfBlank(column.getAliasId(), column.getColId());
			String type = getJavaType(column.getColType());
			String name = StringUtils.capitalize(fieldId);
			fields.append("\tprivate ").append(type).append(" ").append(fieldId).append(";\n");
			methods.append("\n\tpublic ").append(type).append(" get").append(name).append("() {\n\t\treturn ").append(fieldId).append(";\n\t}\n");
			methods.append("\n\tpublic void set").append(name).append("(").append(type).append(" ").append(fieldId).append(") {\n\t\tthis.")
					.append(fieldId).append(" = ").append(fieldId).append(";\n\t}\n");
		}
		String code = getTemplateCode(templateId, "ModelBean", appId, modelId, modelBeanClassPath, modelBeanClassPath, "", "");
		// {FieldsCode} is replaced after the other placeholders; when the template or model is
		// missing the code is empty, so nothing is saved.
		return saveCode(modelBeanClassPath, code.replace("{FieldsCode}", fields.append(methods)), saveFlag);
	}

	/** 字段类型所对应的Java类型 */
	private static String getJavaType(String colType) {
		// Matching is whole-string and case-insensitive, so a sized type such as DECIMAL(10,2), or
		// VARCHAR, falls through to String; a null type also gives String.
		String type = StringUtils.defaultString(colType).toUpperCase();
		if (type.matches("INT|INTEGER|SMALLINT|TINYINT")) {
			return "int";
		} else if (type.matches("BIGINT|LONG")) {
			return "long";
		} else if (type.matches("DOUBLE|FLOAT|DECIMAL|NUMERIC|NUMBER|REAL")) {
			return "double";
		} else if (type.matches("BOOLEAN|BIT")) {
			return "boolean";
		}
		return "String";
	}

	/** 代码模板替换了占位符后的代码,模板不存在时为空串 */
	static String getTemplateCode(String templateId, String codeType, String appId, String modelId, String classPath, String modelBeanClassPath,
			String interfaceClassPath, String implClassPath) throws Exception {
		String code = BeanFactory.getBean(IPlatformTemlateConfigDao.class).getByConfigId(templateId + "." + codeType);
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		if (StringUtils.isBlank(code) || modelConfig == null) {
			return "";
		}
		// Class names are the text after the last dot, e.g. a.b.UserDao gives package a.b and
		// class UserDao; appId and modelId must be non-null because they are lower-cased.
		String[][] values = { { "PackagePath", StringUtils.substringBeforeLast(classPath, ".") }, { "ClassName", StringUtils.substringAfterLast(classPath, ".") },
				{ "AppId", appId }, { "LAppId", appId.toLowerCase() }, { "ModelId", modelId }, { "LModelId", modelId.toLowerCase() },
				{ "ModelName", modelConfig.getModelName() }, { "TableName", modelConfig.getTableName() }, { "Author", AppContext.getUserId() },
				{ "CeatedTime", DateTimeUtil.getNow() }, { "ModelBeanClassPath", modelBeanClassPath },
				{ "ModelBeanClassName", StringUtils.substringAfterLast(modelBeanClassPath, ".") }, { "InterfaceClassPath", interfaceClassPath },
				{ "InterfaceName", StringUtils.substringAfterLast(interfaceClassPath, ".") }, { "InterfaceImplClassPath", implClassPath },
				{ "DaoImplClassName", StringUtils.substringAfterLast(implClassPath, ".") } };
		for (String[] value : values) {
			// Null values become empty text, so an unset model name leaves no literal null in the
			// code.
			code = code.replace("{" + value[0] + "}", StringUtils.defaultString(value[1]));
		}
		return code;
	}

	/** saveFlag时把代码写入项目源文件路径中类路径(classPath)所对应的Java文件 */
	static String saveCode(String classPath, String code, boolean saveFlag) throws Exception {
		if (saveFlag && StringUtils.isNotBlank(code)) {
			File srcDir = new File(ClassFileMonitor.getProjectSrcPath());
			// Dots become folders: a.b.UserDao is written to a/b/UserDao.java inside the source
			// directory.
			File file = new File(srcDir, classPath.replace('.', '/') + ".java");
			// Canonical paths resolve any .. segments, so a class path that would land outside the
			// source directory is rejected with an exception before anything is written.
			if (!file.getCanonicalPath().startsWith(srcDir.getCanonicalPath() + File.separator)) {
				throw new Exception("类路径不合法:" + classPath);
			}
			// Written as UTF-8, replacing any existing file.
			FileUtils.writeStringToFile(file, code, "UTF-8");
		}
		return code;
	}
}
