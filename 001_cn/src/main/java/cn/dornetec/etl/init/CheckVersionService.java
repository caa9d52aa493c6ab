/*
 * Sends a daily usage report as an HTTP POST to a fixed statistics endpoint: the process count,
 * data source count, a system identifier and the configured serial number. start sets up a
 * single-thread scheduler whose task calls version, and version gathers the four values through
 * the public getters before posting. The static STARTED flag is the only shared state.
 */
package cn.dornetec.etl.init;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 每天定时上报流程数、数据源数等统计信息
 */
public class CheckVersionService {

    /**
     * compareAndSet makes concurrent first calls still create only one scheduler.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * The first report runs at the next 01:00 local time. After that, each run starts 24 hours
     * after the previous one ended. For example, a start at 22:30 gives a first delay of 2.5 h =
     * 9,000,000 ms. Only the first call creates the scheduler thread; later calls do nothing.
     */
    public static void start() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        //当前时间
        LocalDateTime nowDay = LocalDateTime.now();
        //次日1时
        LocalDateTime tommorrow = LocalDate.now().plusDays(1).atTime(LocalTime.parse("00:00:00")).plusHours(1);
        //获取当前时间到次日1时的时间间隔，结果为毫秒
        long dif = Duration.between(nowDay, tommorrow).toMillis();//返回两个时间相隔的毫秒数
        ScheduledExecutorService scheduledExecutorScheduler = Executors.newScheduledThreadPool(1);
        // The task catches every exception because a ScheduledExecutorService stops all later runs
        // of a periodic task once one run throws; swallowing it keeps the next day's report
        // scheduled.
        scheduledExecutorScheduler.scheduleWithFixedDelay(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  try {
                                                                      version();
                                                                  }catch (Exception e){

                                                                  }
                                                              }
                                                          },
                dif, 24 * 60 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    public static String getProcessNum() throws Exception{
        IETLProcessModelConfigDao processModelConfigDao=BeanFactory.getBean(IETLProcessModelConfigDao.class);
        int num=processModelConfigDao.getCount();
        // The count is returned as a decimal string because the POST parameter map holds strings
        // only.
        return num+"";

    }

    public static String getSourceNum() throws Exception {
        IDataSourceConfigDao dataSourceConfigDao=BeanFactory.getBean(IDataSourceConfigDao.class);
        // Loads every data source configuration and counts the list.
        int size=dataSourceConfigDao.listAll().size();
        return size+"";
    }

    public static String getOpenId() throws Exception {
        HashMap<String,String> mapinfo=SystemModulesUtil.getSystemMapInfo();
        return mapinfo.get("no");//系统信息中的no作为用户标识
    }

    public static String getSN() throws Exception{
        // Returns an empty string when dornetec.sn is not configured.
        return ConfigUtil.getLocalConfig("dornetec.sn","");
    }

    /**
     * All four values are gathered before posting. If any getter throws, the exception reaches the
     * scheduled task's catch and that day's report is skipped, while errors from the POST itself
     * are caught here.
     */
    private static void version() throws Exception{
            String checkUrl = "https://stats-portal.example/developers-server/rest/etl-statistics/writeInfo";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("processNum",getProcessNum());
        // The key is sent as spelled here, "scourceNum".
        paramsMap.put("scourceNum",getSourceNum());
        paramsMap.put("openid",getOpenId());
        paramsMap.put("sn",getSN());
        try {
            HttpUtil.post(checkUrl, paramsMap, new HashMap<>());
        }catch(Exception e){

        }
    }
}
