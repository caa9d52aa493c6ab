/*
 * Picks the trend statistics service for a trend kind from the Spring context, so callers can work
 * with the returned AbstractETLTrendStatistics without knowing its concrete class.
 */
package cn.dornetec.etl.process.monitor.factory;

import cn.dornetec.etl.process.monitor.enums.TrendEnum;
import cn.dornetec.etl.process.monitor.service.trend.AbstractETLTrendStatistics;
import cn.dornetec.etl.process.monitor.service.trend.ETLProcessDataTrendService;
import cn.dornetec.etl.process.monitor.service.trend.ETLProcessServerTrendService;
import cn.dornetec.etl.process.monitor.service.trend.ETLProcessTypeTrendService;
import cn.dornetec.springboot.init.SpringbootUtil;

public class ETLProcessDataTrendFactory {
    /**
     * RUNPROCESSTREND yields the ETLProcessTypeTrendService bean and DATASEBDTREND the
     * ETLProcessDataTrendService bean. Any other value, null included, falls through to
     * ETLProcessServerTrendService.
     */
    public AbstractETLTrendStatistics getProcessDataTrendService(TrendEnum trendEnum) {
        AbstractETLTrendStatistics trendStatistics = null;
        if (trendEnum == TrendEnum.RUNPROCESSTREND) {
            trendStatistics = SpringbootUtil.getBean(ETLProcessTypeTrendService.class);
        } else if (trendEnum == TrendEnum.DATASEBDTREND) {
            trendStatistics = SpringbootUtil.getBean(ETLProcessDataTrendService.class);
        } else {
            trendStatistics = SpringbootUtil.getBean(ETLProcessServerTrendService.class);
        }
        return trendStatistics;
    }
}
