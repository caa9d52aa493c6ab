package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.base.MongoBaseDao;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * JavaBean的工具方法
 */
public class BeanUtil {

	/** 对象的所有公共方法(含继承的) */
	public static List<Method> getAllMethods(Object bean) {
		return Arrays.asList(bean.getClass().getMethods());
	}

	/** 实体类所存放的表名: @Table的名称,未标注时为类名去掉Entry */
	public static String getBeanTableName(Class<?> clazz) {
		return MongoBaseDao.getTableName(clazz);
	}
}
