/*
 * Produces DAO interface and implementation source from the templates stored under the
 * ".DaoInterface" and ".DaoImpl" suffixes of templateId. Each method returns the code and writes
 * it to the source tree when saveFlag is set.
 */
package cn.dornetec.framework.dm.service;

/**
 * 按代码模板(DaoInterface、DaoImpl)生成数据模型的Dao接口和实现类的代码(见GenerateModelBeanCode)
 */
public class GenerateDaoBeanCode {

	public static String createDaoBeanInterface(String appId, String modelId, String interfaceClassPath, String modelBeanClassPath, String templateId,
			boolean saveFlag) throws Exception {
		// The interface has no implementation class, so the impl placeholders are filled with
		// empty text.
		String code = GenerateModelBeanCode.getTemplateCode(templateId, "DaoInterface", appId, modelId, interfaceClassPath, modelBeanClassPath,
				interfaceClassPath, "");
		return GenerateModelBeanCode.saveCode(interfaceClassPath, code, saveFlag);
	}

	public static String createDaoBeanImplClass(String appId, String modelId, String interfaceClassPath, String implClassPath, String modelBeanClassPath,
			String templateId, boolean saveFlag) throws Exception {
		String code = GenerateModelBeanCode.getTemplateCode(templateId, "DaoImpl", appId, modelId, implClassPath, modelBeanClassPath, interfaceClassPath,
				implClassPath);
		return GenerateModelBeanCode.saveCode(implClassPath, code, saveFlag);
	}
}
