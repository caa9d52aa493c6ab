package org.pentaho.di.core.database;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class DatabaseMeta {

	private final String name;
	private final String databaseType;
	private final String access;
	private final String hostname;
	private final String databaseName;
	private final String port;
	private final String username;
	private final String password;

	public DatabaseMeta(String name, String databaseType, String access, String hostname, String databaseName, String port, String username,
			String password) {
		this.name = name;
		this.databaseType = databaseType;
		this.access = access;
		this.hostname = hostname;
		this.databaseName = databaseName;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public String getAccess() {
		return access;
	}

	public String getHostname() {
		return hostname;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
