/*
 * Reads a property from the config cache. Any exception is printed and turned into null, which
 * Spring treats as the property being absent.
 */
package cn.dornetec.springboot.listener;

import cn.dornetec.framework.core.util.ConfigUtil;

/**
 * @description 自定义配置中心事件源,该方法是在处理RestCloudConfigPropertySource类的getProperty方法时使用的
 */
public class DorneTecConfigCenterSource {
	
	/**
	 * @description 从配置缓存中获取配置数据,出错时返回null
	 * @param propertyName
	 * @return
	 */
	public String getConfig(String propertyName){
		try{
			return ConfigUtil.getConfigCache(propertyName);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	} 

}
