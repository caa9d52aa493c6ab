package org.pentaho.di.repository.kdr;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.trans.TransMeta;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class KettleDatabaseRepository implements Repository {

	private KettleDatabaseRepositoryMeta repositoryMeta;

	public void init(KettleDatabaseRepositoryMeta repositoryMeta) {
		this.repositoryMeta = repositoryMeta;
	}

	/** a repository kept in Kettle's own tables of a database: not part of this stand-in */
	public void connect(String username, String password) throws KettleException {
		throw new KettleException("The Kettle database repository [" + repositoryMeta.getName() + "] is not available in this stand-in");
	}

	/** no connection is ever made here, so there is none to release */
	public void disconnect() {
	}

	private KettleException notConnected() {
		return new KettleException("Not connected to the repository [" + repositoryMeta.getName() + "]");
	}

	public RepositoryDirectoryInterface findDirectory(String directory) throws KettleException {
		throw notConnected();
	}

	public RepositoryDirectoryInterface loadRepositoryDirectoryTree() throws KettleException {
		throw notConnected();
	}

	public TransMeta loadTransformation(String transname, RepositoryDirectoryInterface directory, Object monitor, boolean setInternalVariables,
			String revision) throws KettleException {
		throw notConnected();
	}

	public ObjectId getJobId(String name, RepositoryDirectoryInterface directory) throws KettleException {
		throw notConnected();
	}

	public JobMeta loadJob(ObjectId jobId, String versionLabel) throws KettleException {
		throw notConnected();
	}
}
