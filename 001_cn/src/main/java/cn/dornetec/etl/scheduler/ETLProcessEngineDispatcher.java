package cn.dornetec.etl.scheduler;

import cn.dornetec.etl.menu.dao.IETLProcessHolidayConfigDao;
import cn.dornetec.etl.menu.model.ETLProcessHolidayConfigEntry;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 定时调度ETL流程
 */
public class ETLProcessEngineDispatcher {

	/**
	 * 今天是否为流程所选假日配置(holidayIds,逗号分隔)中的一天
	 */
	public static boolean isHoliday(P_ETLProcessModelConfig processConfig) throws Exception {
		if (StringUtils.isBlank(processConfig.getHolidayIds())) {
			return false;
		}
		IETLProcessHolidayConfigDao holidayConfigDao = BeanFactory.getBean(IETLProcessHolidayConfigDao.class);
		String today = DateTimeUtil.getNow("yyyy-MM-dd");
		for (String holidayId : CommonUtil.splitAsList(processConfig.getHolidayIds(), ",")) {
			ETLProcessHolidayConfigEntry holidayConfig = holidayConfigDao.getById(holidayId);
			if (holidayConfig != null && holidayConfig.getHolidayDates().contains(today)) {
				return true;
			}
		}
		return false;
	}
}
