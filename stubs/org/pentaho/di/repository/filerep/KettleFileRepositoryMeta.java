package org.pentaho.di.repository.filerep;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class KettleFileRepositoryMeta {

	private final String id;
	private final String name;
	private final String description;
	private final String baseDirectory;

	public KettleFileRepositoryMeta(String id, String name, String description, String baseDirectory) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.baseDirectory = baseDirectory;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}
}
