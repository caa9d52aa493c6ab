package org.pentaho.di.job;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.repository.Repository;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class Job extends Thread {

	private final JobMeta jobMeta;
	private final Map<String, String> variables = new HashMap<String, String>();

	public Job(Repository repository, JobMeta jobMeta) {
		this.jobMeta = jobMeta;
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	/** every entry of the job ends at once */
	@Override
	public void run() {
	}

	public void waitUntilFinished() {
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getErrors() {
		return 0;
	}

	public JobMeta getJobMeta() {
		return jobMeta;
	}
}
