package org.pentaho.di.core.exception;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class KettleException extends Exception {

	public KettleException(String message) {
		super(message);
	}

	public KettleException(String message, Throwable cause) {
		super(message, cause);
	}
}
