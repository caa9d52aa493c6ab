/*
 * Plain holder for the statistics parsed from a DataX job summary. It keeps five text fields
 * exactly as printed and two counts as long values, and adds a toString that labels each value in
 * Chinese for logging.
 */
package cn.dornetec.etl.process.engine.service;

/**
 * DataX作业结束时输出的统计: 任务启动时刻、结束时刻、总计耗时、平均流量、记录写入速度、读出记录总数、读写失败总数
 */
public class LogStatistics {

	/**
	 * Null until a matching summary line is parsed; the text fields keep the job's own format,
	 * units included.
	 */
	private String taskStartTime;
	private String taskEndTime;
	private String taskTotalTime;
	private String taskAverageFlow;
	private String taskRecordWritingSpeed;
	/**
	 * Counts default to 0, so a missing summary line and a real zero look the same.
	 */
	private long taskRecordReaderNum;
	private long taskRecordWriteFailNum;

	public String getTaskStartTime() {
		return taskStartTime;
	}

	public void setTaskStartTime(String taskStartTime) {
		this.taskStartTime = taskStartTime;
	}

	public String getTaskEndTime() {
		return taskEndTime;
	}

	public void setTaskEndTime(String taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

	public String getTaskTotalTime() {
		return taskTotalTime;
	}

	public void setTaskTotalTime(String taskTotalTime) {
		this.taskTotalTime = taskTotalTime;
	}

	public String getTaskAverageFlow() {
		return taskAverageFlow;
	}

	public void setTaskAverageFlow(String taskAverageFlow) {
		this.taskAverageFlow = taskAverageFlow;
	}

	public String getTaskRecordWritingSpeed() {
		return taskRecordWritingSpeed;
	}

	public void setTaskRecordWritingSpeed(String taskRecordWritingSpeed) {
		this.taskRecordWritingSpeed = taskRecordWritingSpeed;
	}

	public long getTaskRecordReaderNum() {
		return taskRecordReaderNum;
	}

	public void setTaskRecordReaderNum(long taskRecordReaderNum) {
		this.taskRecordReaderNum = taskRecordReaderNum;
	}

	public long getTaskRecordWriteFailNum() {
		return taskRecordWriteFailNum;
	}

	public void setTaskRecordWriteFailNum(long taskRecordWriteFailNum) {
		this.taskRecordWriteFailNum = taskRecordWriteFailNum;
	}

	@Override
	public String toString() {
		// Unset text fields print as the word null, as in 任务启动时刻:null.
		return "任务启动时刻:" + taskStartTime + ",任务结束时刻:" + taskEndTime + ",任务总计耗时:" + taskTotalTime + ",任务平均流量:" + taskAverageFlow
				+ ",记录写入速度:" + taskRecordWritingSpeed + ",读出记录总数:" + taskRecordReaderNum + ",读写失败总数:" + taskRecordWriteFailNum;
	}
}
