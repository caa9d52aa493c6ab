package org.pentaho.di.trans.step;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public interface StepInterface {

	String getStepname();

	long getErrors();

	long getLinesRead();

	long getLinesWritten();

	long getLinesUpdated();

	long getLinesInput();

	long getLinesOutput();

	boolean isRunning();
}
