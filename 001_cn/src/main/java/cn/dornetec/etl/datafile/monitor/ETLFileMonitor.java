/*
 * Watches one directory for file changes by joining a commons-io FileAlterationMonitor, built with
 * the polling interval, to an observer on filePath and an ETLFileAlterationListener. The
 * constructor only stores settings. start() checks the path, wires the observer and listener
 * together, and launches the monitor's polling thread.
 */
package cn.dornetec.etl.datafile.monitor;

import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class ETLFileMonitor {

    FileAlterationMonitor monitor = null;
    String processId = "";
    String filePath = "";
    boolean syncFlag = true;

    public ETLFileMonitor(String filePath, long interval, String processId, boolean syncFlag) throws Exception {
        monitor = new FileAlterationMonitor(interval);
        this.processId = processId;
        this.filePath = filePath;
        this.syncFlag = syncFlag;
    }

    //监听器初始化
    private void initListener(FileAlterationListener listener) {
        // Each call adds one more observer to the same monitor.
        FileAlterationObserver observer = new FileAlterationObserver(new File(this.filePath));
        monitor.addObserver(observer);
        //为观察者添加监听器
        observer.addListener(listener);

    }

    //开启监控
    public boolean start()
            throws Exception {
        File file = FileUtils.getFile(new String[]{this.filePath});
        // A missing path is logged and reported as false before anything is attached or started.
        if (!file.exists()) {
            LogUtil.info("错误:ETL文件监控器功能未启用,目录(" + this.filePath + ")不存在!");
            return false;
        } else {
            this.initListener(new ETLFileAlterationListener(this.processId, this.syncFlag));
            LogUtil.info("消息:成功启动ETL文件监控器,监控目录:" + this.filePath);
            // FileAlterationMonitor.start throws IllegalStateException if the monitor is already
            // running.
            this.getMonitor().start();
            return true;
        }

    }

    public FileAlterationMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(FileAlterationMonitor monitor) {
        this.monitor = monitor;
    }


}
