package org.pentaho.di.core.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class LoggingRegistry {

	private static final LoggingRegistry instance = new LoggingRegistry();
	private final Map<String, LogChannelFileWriterBuffer> buffers = new ConcurrentHashMap<String, LogChannelFileWriterBuffer>();
	private final Map<String, LogChannelFileWriter> writers = new ConcurrentHashMap<String, LogChannelFileWriter>();

	public static LoggingRegistry getInstance() {
		return instance;
	}

	void registerFileWriter(String logChannelId, LogChannelFileWriter writer) {
		writers.put(logChannelId, writer);
	}

	/** the file writer of a log channel, if one was made, writes what the channel's buffer holds */
	public void flushFileWriter(String logChannelId) {
		LogChannelFileWriter writer = writers.remove(logChannelId);
		if (writer != null) {
			writer.flush();
		}
	}

	/** the log buffer of a log channel, made on first use */
	public LogChannelFileWriterBuffer getLogChannelFileWriterBuffer(String logChannelId) {
		return buffers.computeIfAbsent(logChannelId, id -> new LogChannelFileWriterBuffer());
	}
}
