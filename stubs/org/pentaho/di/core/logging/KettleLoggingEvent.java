package org.pentaho.di.core.logging;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class KettleLoggingEvent {

	private final Object message;
	private final long timeStamp;
	private final LogLevel level;

	public KettleLoggingEvent(Object message, long timeStamp, LogLevel level) {
		this.message = message;
		this.timeStamp = timeStamp;
		this.level = level;
	}

	public Object getMessage() {
		return message;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public LogLevel getLevel() {
		return level;
	}
}
