/*
 * Registers the holiday-configuration DAO as a singleton bean with id
 * ETLProcessHolidayConfigDaoImpl, and inherits all of its data access from AbstractETLBaseExecImpl
 * typed to ETLProcessHolidayConfigEntry.
 */
package cn.dornetec.etl.menu.dao.impl;

import cn.dornetec.etl.common.dao.impl.AbstractETLBaseExecImpl;
import cn.dornetec.etl.menu.dao.IETLProcessHolidayConfigDao;
import cn.dornetec.etl.menu.model.ETLProcessHolidayConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

@BeanConfig(appId = "etl", beanId = "ETLProcessHolidayConfigDaoImpl", beanName = "假日配置实例", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ETLProcessHolidayConfigDaoImpl extends AbstractETLBaseExecImpl<ETLProcessHolidayConfigEntry> implements
		IETLProcessHolidayConfigDao {

}
