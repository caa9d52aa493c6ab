/*
 * Reflection helpers for beans: public methods, fields declared along the superclass chain, and
 * the collection and database an entity maps to.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JavaBean的反射
 */
public class BeanUtil {

	/** 对象的所有公有方法(含继承的),对象为null时为null */
	public static List<Method> getAllMethods(Object obj) {
		// Returns a new mutable list of public methods, including inherited ones; private and
		// protected methods are not included.
		return obj == null ? null : new ArrayList<Method>(Arrays.asList(obj.getClass().getMethods()));
	}

	/** 类及其父类声明的所有属性 */
	public static List<Field> getAllFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up to but not including Object, so subclass fields come before superclass fields
		// and private fields are included. An interface stops after itself because its superclass
		// is null.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}

	/** 实体所在的表名 */
	public static String getBeanTableName(Class<?> clazz) {
		return MongoBaseDao.getTableName(clazz);
	}

	/** 实体所在的库: @DBName,未标注时为系统库 */
	public static String getBeanDbName(Class<?> clazz) {
		DBName dbName = clazz.getAnnotation(DBName.class);
		// Without DBName, the entity belongs to the database named by
		// AppContext.getSystemMongoDbName.
		return dbName == null ? AppContext.getSystemMongoDbName() : dbName.name();
	}
}
