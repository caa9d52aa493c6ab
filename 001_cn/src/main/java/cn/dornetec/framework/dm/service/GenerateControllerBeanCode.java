/*
 * Builds controller source from the template stored under templateId plus ".Controller", fills the
 * class, model bean, interface and impl placeholders, and writes it to the source tree only when
 * saveFlag is true.
 */
package cn.dornetec.framework.dm.service;

/**
 * 按代码模板(Controller)生成数据模型的服务类的代码(见GenerateModelBeanCode)
 */
public class GenerateControllerBeanCode {

	public static String createControllerClass(String appId, String modelId, String interfaceClassPath, String implClassPath, String controllerClassPath,
			String modelBeanClassPath, String templateId, boolean saveFlag) throws Exception {
		String code = GenerateModelBeanCode.getTemplateCode(templateId, "Controller", appId, modelId, controllerClassPath, modelBeanClassPath,
				interfaceClassPath, implClassPath);
		return GenerateModelBeanCode.saveCode(controllerClassPath, code, saveFlag);
	}
}
