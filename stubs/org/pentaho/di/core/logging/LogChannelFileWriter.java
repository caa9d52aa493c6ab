package org.pentaho.di.core.logging;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.pentaho.di.core.exception.KettleException;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class LogChannelFileWriter {

	private final String logChannelId;
	private final FileObject logFile;
	private KettleException exception;
	protected OutputStream logFileOutputStream;

	public LogChannelFileWriter(String logChannelId, FileObject logFile, boolean appending) throws KettleException {
		this.logChannelId = logChannelId;
		this.logFile = logFile;
		try {
			logFileOutputStream = logFile.getContent().getOutputStream(appending);
		} catch (Exception e) {
			throw new KettleException("There was an error opening log file '" + logFile + "'", e);
		}
		LoggingRegistry.getInstance().registerFileWriter(logChannelId, this);
	}

	/** writes what the channel's buffer holds now; the rest is written when the transformation finishes */
	public void startLogging() {
		flush();
	}

	/** writes the channel's buffer to the file */
	public synchronized void flush() {
		try {
			logFileOutputStream.write(LoggingRegistry.getInstance().getLogChannelFileWriterBuffer(logChannelId).getBuffer().toString().getBytes());
			logFileOutputStream.flush();
		} catch (Exception e) {
			exception = new KettleException("There was an error logging to file '" + logFile + "'", e);
		}
	}

	/** closes the log file; the channel's buffer was written when the transformation finished */
	public void stopLogging() {
		try {
			logFileOutputStream.close();
		} catch (IOException e) {
			exception = new KettleException("There was an error closing log file '" + logFile + "'", e);
		}
	}

	public KettleException getException() {
		return exception;
	}

	public FileObject getLogFile() {
		return logFile;
	}
}
