package org.pentaho.di.repository.filerep;

import java.io.File;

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
public class KettleFileRepository implements Repository {

	private KettleFileRepositoryMeta repositoryMeta;

	public void init(KettleFileRepositoryMeta repositoryMeta) {
		this.repositoryMeta = repositoryMeta;
	}

	/** a file repository is a folder: it must exist */
	public void connect(String username, String password) throws KettleException {
		if (!new File(repositoryMeta.getBaseDirectory()).isDirectory()) {
			throw new KettleException("The repository folder [" + repositoryMeta.getBaseDirectory() + "] does not exist");
		}
	}

	public RepositoryDirectoryInterface findDirectory(String directory) throws KettleException {
		return () -> directory;
	}

	public RepositoryDirectoryInterface loadRepositoryDirectoryTree() throws KettleException {
		return findDirectory("/");
	}

	private File getFile(RepositoryDirectoryInterface directory, String name, String extension) {
		return new File(new File(repositoryMeta.getBaseDirectory(), directory.getPath()), name + extension);
	}

	/** the transformation is the file <directory>/<name>.ktr under the repository folder */
	public TransMeta loadTransformation(String transname, RepositoryDirectoryInterface directory, Object monitor, boolean setInternalVariables,
			String revision) throws KettleException {
		return new TransMeta(getFile(directory, transname, ".ktr").getPath());
	}

	public ObjectId getJobId(String name, RepositoryDirectoryInterface directory) throws KettleException {
		String path = getFile(directory, name, ".kjb").getPath();
		return () -> path;
	}

	public JobMeta loadJob(ObjectId jobId, String versionLabel) throws KettleException {
		return new JobMeta(jobId.getId(), this);
	}
}
