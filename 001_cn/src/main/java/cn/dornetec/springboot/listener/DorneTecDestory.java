/*
 * Spring bean that runs when the container shuts down. destroy stops the scheduler, saves the API
 * access log and then stops the ETL threads, in that order. getExitCode makes the application
 * report exit code 5 when it exits through SpringApplication.exit.
 */
package cn.dornetec.springboot.listener;

import cn.dornetec.etl.common.ETLThreadUtil;
import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.stereotype.Component;

@Component
public class DorneTecDestory   implements DisposableBean,ExitCodeGenerator {
    /**
     * 容器销毁时关闭调度器、保存日志并停止ETL线程
     */
    @Override
    public void destroy()  throws Exception {
        LogUtil.info("准备关闭系统.....");
        //关闭定时调度器
        SchedulerContext.shutdown();
        //清理内存对象
        APIAccessAndExceptionLog.getApiAccessLogDao().saveLog(null, null);
        ETLThreadUtil.shutDown(true);
    }
	@Override
	public int getExitCode() {
		return 5;
	}
}
