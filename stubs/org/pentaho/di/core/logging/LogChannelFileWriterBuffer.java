package org.pentaho.di.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class LogChannelFileWriterBuffer {

	private final StringBuffer buffer = new StringBuffer();

	/** one line "time - message" per event */
	public synchronized void addEvent(KettleLoggingEvent event) {
		buffer.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(event.getTimeStamp()))).append(" - ")
				.append(event.getMessage()).append(System.lineSeparator());
	}

	/** the events not yet taken, as lines; taking them empties the buffer */
	public synchronized StringBuffer getBuffer() {
		StringBuffer events = new StringBuffer(buffer);
		buffer.setLength(0);
		return events;
	}
}
