package org.pentaho.di.job;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.TransMeta;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class JobMeta {

	private final List<String> entryNames = new ArrayList<String>();

	/** reads the names of the job entries (job/entries/entry/name) of a .kjb file */
	public JobMeta(String filename, Repository repository) throws KettleException {
		entryNames.addAll(TransMeta.readNames(filename, "entry"));
	}

	public List<String> getEntryNames() {
		return entryNames;
	}
}
