package org.pentaho.di.repository;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.trans.TransMeta;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public interface Repository {

	void connect(String username, String password) throws KettleException;

	RepositoryDirectoryInterface findDirectory(String directory) throws KettleException;

	RepositoryDirectoryInterface loadRepositoryDirectoryTree() throws KettleException;

	TransMeta loadTransformation(String transname, RepositoryDirectoryInterface directory, Object monitor, boolean setInternalVariables,
			String revision) throws KettleException;

	ObjectId getJobId(String name, RepositoryDirectoryInterface directory) throws KettleException;

	JobMeta loadJob(ObjectId jobId, String versionLabel) throws KettleException;
}
