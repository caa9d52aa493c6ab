/*
 * Fetches the process engine registered as IETLBaseProcessEngine from the framework's BeanFactory.
 */
package cn.dornetec.etl.process.engine.utils;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.framework.core.container.BeanFactory;

public class ETLProcessEngineUtil {
	/**
	 * 获取当前的实例
	 * @return
	 */
	public static IETLBaseProcessEngine getProcessEngine(){
		return BeanFactory.getBean(IETLBaseProcessEngine.class);
	}
}
