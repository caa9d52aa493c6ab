/*
 * Packs the plain files of one directory into a zip, and unpacks a zip into a directory. fileToZip
 * writes a flat archive with entries named by file name only. unZipFiles recreates each entry
 * under the target directory and stops with an IOException at the first entry whose resolved path
 * falls outside it.
 */
package cn.dornetec.framework.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * zip压缩与解压
 */
public class ZipUtil {

	/**
	 * 把目录sourceFilePath中的文件(不含子目录及zip文件)压缩为目录zipFilePath中的fileName.zip,已有的同名文件被替换
	 */
	public static File fileToZip(String sourceFilePath, String zipFilePath, String fileName) throws IOException {
		File zipFile = new File(zipFilePath, fileName + ".zip");
		// The filter skips subdirectories and existing .zip files, so an earlier archive left in
		// the source directory is not packed again.
		File[] files = new File(sourceFilePath).listFiles(f -> f.isFile() && !f.getName().endsWith(".zip"));
		zipFile.getParentFile().mkdirs();
		// FileOutputStream truncates any existing zip with that name; try-with-resources closes
		// and finishes the archive on every exit.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// listFiles returns null for a missing or unreadable source directory, which produces
			// an empty zip.
			for (File file : files == null ? new File[0] : files) {
				out.putNextEntry(new ZipEntry(file.getName()));
				FileUtils.copyFile(file, out);
				out.closeEntry();
			}
		}
		return zipFile;
	}

	/**
	 * 解压zip文件到目录destDir
	 */
	public static void unZipFiles(File zipFile, String destDir) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				// Canonical paths resolve .. segments and symlinks before the comparison, so an
				// entry like ../x lands outside and throws, leaving earlier entries already
				// written.
				String destPath = new File(destDir).getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// Appending the separator stops a sibling such as /tmp/out2 from passing as inside
				// /tmp/out.
				if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent directories are created because an archive need not list directory
				// entries before their files; existing files are overwritten.
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}
}
