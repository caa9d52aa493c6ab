package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class KettleEnvironment {

	private static boolean initialized;

	public static void init() throws KettleException {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
