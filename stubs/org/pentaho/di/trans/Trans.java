package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.KettleLoggingEvent;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingRegistry;
import org.pentaho.di.trans.step.StepInterface;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class Trans {

	private final TransMeta transMeta;
	private final String logChannelId = UUID.randomUUID().toString();
	private final Map<String, String> variables = new HashMap<String, String>();
	private final List<StepInterface> steps = new ArrayList<StepInterface>();

	public Trans(TransMeta transMeta) {
		this.transMeta = transMeta;
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	public String getVariable(String name) {
		return variables.get(name);
	}

	public String getLogChannelId() {
		return logChannelId;
	}

	/** one finished step per step of the transformation, each logged to the channel's buffer */
	public void execute(String[] arguments) throws KettleException {
		for (String name : transMeta.getStepNames()) {
			steps.add(new FinishedStep(name));
			LoggingRegistry.getInstance().getLogChannelFileWriterBuffer(logChannelId)
					.addEvent(new KettleLoggingEvent(name + " - Finished processing", System.currentTimeMillis(), LogLevel.BASIC));
		}
	}

	/** the steps have ended: the log file writer of this transformation's channel writes the rest of the log */
	public void waitUntilFinished() {
		LoggingRegistry.getInstance().flushFileWriter(logChannelId);
	}

	public int nrSteps() {
		return steps.size();
	}

	public StepInterface getRunThread(int i) {
		return steps.get(i);
	}

	public int getErrors() {
		return 0;
	}

	/** a step that has ended with no rows */
	private static class FinishedStep implements StepInterface {
		private final String name;

		FinishedStep(String name) {
			this.name = name;
		}

		public String getStepname() {
			return name;
		}

		public long getErrors() {
			return 0;
		}

		public long getLinesRead() {
			return 0;
		}

		public long getLinesWritten() {
			return 0;
		}

		public long getLinesUpdated() {
			return 0;
		}

		public long getLinesInput() {
			return 0;
		}

		public long getLinesOutput() {
			return 0;
		}

		public boolean isRunning() {
			return false;
		}
	}
}
