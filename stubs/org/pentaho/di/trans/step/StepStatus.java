package org.pentaho.di.trans.step;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class StepStatus {

	private final StepInterface step;

	public StepStatus(StepInterface step) {
		this.step = step;
	}

	public String getStepname() {
		return step.getStepname();
	}

	public long getErrors() {
		return step.getErrors();
	}

	public long getLinesRead() {
		return step.getLinesRead();
	}

	public long getLinesWritten() {
		return step.getLinesWritten();
	}

	public long getLinesUpdated() {
		return step.getLinesUpdated();
	}

	public long getLinesInput() {
		return step.getLinesInput();
	}

	public long getLinesOutput() {
		return step.getLinesOutput();
	}

	public String getStatusDescription() {
		return step.isRunning() ? "Running" : "Finished";
	}
}
