/*
 * Holds the stored settings of one monitored folder as plain fields with getters and setters on
 * top of BaseEntry, annotated for database SYSDB and table P_ETLDataFile. Its filePath, interval,
 * processId and syncFlag fields match, by name and type, the four arguments that
 * ETLFileMonitorUtil.startMonitor takes.
 */
package cn.dornetec.etl.datafile.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(name = "SYSDB")
@Table(name = "P_ETLDataFile")
public class P_ETLDataFileEntry extends BaseEntry {

    /**
     * filePath is the only String field without an initializer, so it stays null until set, while
     * remark, processId and applicationId start as empty strings.
     */
    private String filePath;
    private String remark = "";
    private int folderType = 0;
    private int monitorFlag = 0;

    private String processId = "";
    /**
     * interval has no initializer and defaults to 0.
     */
    private long interval;
    private String applicationId = "";
    /**
     * Starts true. The listener's flag of the same name runs the process on the watcher thread
     * when true and on a new thread when false.
     */
    private boolean syncFlag = true;

    private int state = 0;

    public P_ETLDataFileEntry() {

    }

    public boolean getSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(boolean syncFlag) {
        this.syncFlag = syncFlag;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }


    public int getMonitorFlag() {
        return monitorFlag;
    }

    public void setMonitorFlag(int monitorFlag) {
        this.monitorFlag = monitorFlag;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }


    public int getFolderType() {
        return folderType;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    /**
     * 备注
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 文件夹路径
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


}
