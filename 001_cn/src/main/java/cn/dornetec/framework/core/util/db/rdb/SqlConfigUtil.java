/*
 * Loads an SQL configuration by configId from the IRdbSqlConfigDao bean taken from BeanFactory on
 * every call, with no caching here.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

/**
 * SQL配置的读取(动态脚本以此类名导入)
 */
public class SqlConfigUtil {

	/** configId的SQL及脚本配置,没有时为null */
	public static P_RdbSqlConfigEntry getSqlConfig(String configId) throws Exception {
		return BeanFactory.getBean(IRdbSqlConfigDao.class).getByConfigId(configId);
	}
}
