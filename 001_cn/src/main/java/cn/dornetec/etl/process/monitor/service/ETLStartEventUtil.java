/*
 * Run at service start: passes this server's id to the monitor DAO's endAllCurrentStatusProcess.
 * Any failure is only logged, so start-up carries on.
 */
package cn.dornetec.etl.process.monitor.service;

import cn.dornetec.etl.process.monitor.dao.IETLProcessMonitorDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ExceptionUtil;

public class ETLStartEventUtil {

  /**
   * Resolved once when the class is initialised, so the bean container must be ready before this
   * class is first used.
   */
  private static IETLProcessMonitorDao
      processMonitorDao = BeanFactory.getBean(
      IETLProcessMonitorDao.class);

  /**
   * 初始化服务加载事件,在初始化时将当前处理中的流程状态转为处理异常
   */
  public static void initStartEvent() {
    try {
      processMonitorDao.endAllCurrentStatusProcess(
          ServerContext.getCurrentServerId());
    } catch (Exception ex) {
      ExceptionUtil.log(ex);
    }
  }
}
