package cn.dornetec.etl.menu.dao;

import cn.dornetec.etl.common.dao.IETLBaseExecDao;
import cn.dornetec.etl.menu.model.ETLProcessHolidayConfigEntry;

/**
 * <pre>假日配置接口</pre>
 */
public interface IETLProcessHolidayConfigDao extends IETLBaseExecDao<ETLProcessHolidayConfigEntry> {

}
