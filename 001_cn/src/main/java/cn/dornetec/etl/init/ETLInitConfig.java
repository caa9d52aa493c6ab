/*
 * Runs startup work each time the Spring context is refreshed. It starts the daily statistics
 * scheduler and, when the local setting needUpdateJar is "1", reloads bean configuration from a
 * jar. The finally block resets needUpdateJar to "0" whatever happens, so one setting change
 * triggers one reload. startDataFileMonitor separately registers file monitors for enabled data
 * files and disables those that fail to register.
 */
package cn.dornetec.etl.init;

import cn.dornetec.etl.common.ETLUtil;
import cn.dornetec.etl.datafile.dao.IETLDataFileDao;
import cn.dornetec.etl.datafile.model.P_ETLDataFileEntry;
import cn.dornetec.etl.datafile.monitor.ETLFileMonitorUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;

import java.util.List;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * 系统启动监听，当项目启动完成就会触发该监听事件
 *
 */
@Component
public class ETLInitConfig implements ApplicationListener<ContextRefreshedEvent>{

    /**
     * Runs on every context refresh, so the jar check runs again each time; the scheduler starts
     * only once.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event){
        try {
            //添加一个定时器，统计信息
            CheckVersionService.start();

            //needUpdateJar为1时，从jar包重新加载bean配置
            String needUpdateJar = ConfigUtil.getLocalConfig("needUpdateJar", "0");
            // Constant-first equals keeps a null setting from throwing.
            if ("1".equals(needUpdateJar)) {
                ETLUtil.updateBeanConfigFromJar();
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Runs even when start or the reload throws, so a failing reload is not repeated on
            // the next refresh.
            ETLUtil.updateKey("0","needUpdateJar");
        }
    }

    /**
     * One try wraps the whole loop, so an exception on one file stops registration of all later
     * files.
     */
    public static void startDataFileMonitor(){
        try {
            IETLDataFileDao dataFileDao = BeanFactory.getBean(IETLDataFileDao.class);
            List<P_ETLDataFileEntry> dataFiles = dataFileDao.getDataFileAll();//所有数据文件实例
            for (P_ETLDataFileEntry dataFile : dataFiles) {
                if (dataFile.getState() == 1) {//数据文件是启动状态的流程才会加入监听器名单
                    boolean result = ETLFileMonitorUtil.startMonitor(dataFile.getFilePath(), dataFile.getInterval(), dataFile.getProcessId(), dataFile.getSyncFlag());
                    // The file is saved with state 0, so a later call skips it until it is
                    // re-enabled.
                    if (result == false) {//加入不成功，将状态更新为禁用
                        dataFile.setState(0);
                        dataFileDao.save(dataFile);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
