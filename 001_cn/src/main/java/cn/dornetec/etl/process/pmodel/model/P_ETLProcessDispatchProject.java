/*
 * Plain data holder mapped by the framework annotations to table P_ETLProcessDispatchProject in
 * ETLDB over the logClient connection, holding one dispatch run of a process: ids, name, start
 * time, elapsed useTime and next run time. Unlike the other model classes here it does not extend
 * BaseEntry.
 */
package cn.dornetec.etl.process.pmodel.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;

@DBConn("logClient")
@DBName(name = "ETLDB")
@Table(name = "P_ETLProcessDispatchProject")
public class P_ETLProcessDispatchProject {
	private String processId;
	private String applicationId;
	private String jobStartTime;
	private String processName;
	/**
	 * useTime is a long that reads 0 until set, while the neighbouring times are plain Strings
	 * whose format is whatever the caller writes.
	 */
	private long useTime;
	private String nextRunTime;
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public String getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public String getJobStartTime() {
		return jobStartTime;
	}
	public void setJobStartTime(String jobStartTime) {
		this.jobStartTime = jobStartTime;
	}
	public long getUseTime() {
		return useTime;
	}
	public void setUseTime(long useTime) {
		this.useTime = useTime;
	}
	public String getNextRunTime() {
		return nextRunTime;
	}
	public void setNextRunTime(String nextRunTime) {
		this.nextRunTime = nextRunTime;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
}
