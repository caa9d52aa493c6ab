package org.pentaho.di.core.vfs;

import java.io.File;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.pentaho.di.core.exception.KettleException;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class KettleVFS {

	/** the file of a local path, through commons-vfs */
	public static FileObject getFileObject(String path) throws KettleException {
		try {
			return VFS.getManager().resolveFile(new File(path).getAbsoluteFile().toURI());
		} catch (Exception e) {
			throw new KettleException("Unable to get VFS File object for filename '" + path + "'", e);
		}
	}
}
