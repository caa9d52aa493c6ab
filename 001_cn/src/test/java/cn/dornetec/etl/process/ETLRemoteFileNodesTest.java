/*
 * Runs an upload node and a read node against an SFTP server and an FTP server that the test
 * starts on 127.0.0.1. Each server listens on a port the OS picks, and that port is passed into
 * the nodes' port setting. uploadAndRead puts a.txt and b.csv into up/. It saves T1 to push the
 * .txt files of up/ to /in and T2 to fetch the .txt files of /in into down/, then runs both. Each
 * test checks the run's resultCode and the files on both sides. Each server is stopped in a
 * finally block, so a failed assertion does not leave it listening.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;

/**
 * Upload to and read from an SFTP server (Apache MINA SSHD) and an FTP server (Apache FtpServer) in this
 * process, on the port that the nodes' own setting names.
 */
class ETLRemoteFileNodesTest extends ETLFileFlowTestBase {

	/** upload of the .txt files of up/ into the server's /in, then their download into down/ */
	private JSONObject uploadAndRead(String ftpType, int port, String... readSettings) throws Exception {
		write("up/a.txt", "a");
		// b.csv is there to check the upload's txt filter: it must never reach the server's /in.
		write("up/b.csv", "b");
		// down/ is created here so that the read node's localFolder already exists.
		Files.createDirectories(dir.resolve("down"));
		String processId = newProcess(ftpType);
		// Both nodes log in as etl/secret, the only pair that each test server accepts.
		node(processId, "T1", "sftpUploadNode", "ftpType", ftpType, "host", "127.0.0.1", "port", String.valueOf(port), "userName", "etl",
				"password", "secret", "fileType", "file", "localFolder", path("up"), "fileExtension", "txt", "sftpFolder", "/in",
				"enterLocalPassiveMode", "true");
		// T2 reads the same /in that T1 writes to, with the same txt filter, so it only sees what
		// T1 uploaded plus files a test puts there itself.
		node(processId, "T2", "sftpReadNode", "ftpType", ftpType, "host", "127.0.0.1", "port", String.valueOf(port), "userName", "etl",
				"password", "secret", "sftpFolder", "/in", "localFolder", path("down"), "fileExtension", "txt", "fileVariableId", "files");
		// Extra read settings, such as deleteFile 1, are saved onto T2 only when a test passes
		// them.
		if (readSettings.length > 0) {
			node(processId, "T2", "sftpReadNode", readSettings);
		}
		// The upload node is named before the read node, so the read finds the files that the
		// upload has just put into /in.
		return runLine(processId, "sftpUploadNode", "sftpReadNode");
	}

	@Test
	void filesAreUploadedToAndReadFromSftp() throws Exception {
		// The virtual file system below makes this folder the SFTP session's root, so the node's
		// /in is sftproot/in.
		Path root = Files.createDirectories(dir.resolve("sftproot"));
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the OS choose a free port; sshd.getPort() gives the real one after start().
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Accepts only user etl with password secret, matching both nodes' settings.
		sshd.setPasswordAuthenticator((user, password, session) -> "etl".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		try {
			// deleteFile 1 makes the read remove each remote file after fetching it.
			JSONObject result = uploadAndRead("sftp", sshd.getPort(), "deleteFile", "1");
			// The whole result is the failure message, so a failed run shows its msg.
			assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
			assertEquals("a", read("down/a.txt"));
			// a.txt was downloaded and then deleted from the server because of deleteFile 1.
			assertFalse(Files.exists(root.resolve("in/a.txt")));
			// b.csv never got to the server, because the upload only sends .txt files.
			assertFalse(Files.exists(root.resolve("in/b.csv")));
		} finally {
			sshd.stop(true);
		}
	}

	@Test
	void filesAreUploadedToAndReadFromFtp() throws Exception {
		// The FTP user's home directory, so the node's /in is ftproot/in.
		Path root = Files.createDirectories(dir.resolve("ftproot"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("etl");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		// Write permission lets the upload node create /in and store files there.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// The user is registered after the user manager is set, because save goes to that manager.
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			// The listener's real port, known only after server.start() binds port 0.
			int port = factory.getListener("default").getPort();
			// a file without an extension is no .txt file
			Files.write(Files.createDirectories(root.resolve("in")).resolve("notes"), "n".getBytes());
			// No deleteFile here, so the remote files stay after the read.
			JSONObject result = uploadAndRead("ftp", port);
			assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
			assertEquals("a", read("down/a.txt"));
			// The extensionless file in /in is skipped by the read's txt filter.
			assertFalse(Files.exists(dir.resolve("down/notes")));
			// Without deleteFile the uploaded a.txt is still on the server.
			assertTrue(Files.exists(root.resolve("in/a.txt")));

			// a remote folder that does not exist: DirectoryNotFoudException, the node's failed assertion
			String processId = newProcess("ftpmissing");
			// notFindFile 1 is set together with exceptionAssert 0 and assertAction 1, so the
			// missing folder ends the run with the node's error result.
			node(processId, "T1", "sftpReadNode", "ftpType", "ftp", "host", "127.0.0.1", "port", String.valueOf(port), "userName", "etl",
					"password", "secret", "sftpFolder", "/nowhere", "localFolder", path("down"), "fileExtension", "txt", "fileVariableId", "files",
					"notFindFile", "1", "exceptionAssert", "0", "assertAction", "1");
			result = runLine(processId, "sftpReadNode");
			// resultCode 0 marks the failed run, unlike the 1 of the runs above.
			assertEquals(0, result.getIntValue("resultCode"), result.toJSONString());
			// The msg starts with the id of the failing node, T1.
			assertTrue(result.getString("msg").startsWith("T1:"), result.toJSONString());
		} finally {
			server.stop();
		}
	}
}
