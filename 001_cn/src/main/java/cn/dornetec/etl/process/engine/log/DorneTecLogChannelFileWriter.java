/*
 * Replaces the inherited flush. Each flush takes the text currently held in the LoggingRegistry
 * buffer for this log channel and writes it as UTF-8 bytes to the inherited log file stream. Write
 * failures are not thrown; they are kept as a KettleException, and getException reports it ahead
 * of the parent's.
 */
package cn.dornetec.etl.process.engine.log;

import org.apache.commons.vfs2.FileObject;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogChannelFileWriter;
import org.pentaho.di.core.logging.LoggingRegistry;

/**
 * 重写flush方法，将日志通道缓冲区的全部内容以UTF-8写入日志文件
 */
public class DorneTecLogChannelFileWriter extends LogChannelFileWriter {
    private String logChannelId;
    private KettleException exception;
    private FileObject logFile;

    public DorneTecLogChannelFileWriter(String logChannelId, FileObject logFile, boolean appending) throws KettleException {
        super(logChannelId, logFile, appending);
        this.logChannelId = logChannelId;
        // Copies whatever exception the parent recorded while it was being constructed; a later
        // failed flush overwrites it.
        this.exception = super.getException();
        this.logFile = super.getLogFile();
    }

    @Override
    public synchronized void flush() {
        try {
            StringBuffer buffer = LoggingRegistry.getInstance().getLogChannelFileWriterBuffer(logChannelId).getBuffer();
            logFileOutputStream.write(buffer.toString().getBytes("UTF-8"));
            logFileOutputStream.flush();
        } catch (Exception e) {

            exception = new KettleException("There was an error logging to file '" + logFile + "'", e);

        }
    }

    @Override
    public KettleException getException() {
        return exception != null ? exception : super.getException();
    }
}
