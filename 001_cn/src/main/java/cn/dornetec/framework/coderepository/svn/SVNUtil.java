/*
 * Works with Subversion through SVNKit. The static block registers the http(s), svn and file
 * protocol factories once per class load, so later URL parsing can open repositories of those
 * schemes. isURLExist opens a raw repository session. doExport and doCommit build a client manager
 * with getClientManager and dispose of it in finally. doCommit first adds the file, then commits
 * it together with any parent folders that lie between it and the working-copy root, as listed by
 * commitPaths.
 */
package cn.dornetec.framework.coderepository.svn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * SVN仓库的操作(http(s)://、svn://及file://的仓库),projectDir为仓库的工作副本目录
 */
public class SVNUtil {

	static {
		// Must run before any SVNRepositoryFactory.create call; without it, URLs of that scheme
		// have no factory.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/** SVN中存在url这个文件或目录时为true */
	public static boolean isURLExist(String url, String username, String password) throws Exception {
		SVNURL svnUrl = SVNURL.parseURIEncoded(url);
		// The session is opened on the parent URL, and the last path segment is checked relative
		// to it. For example, .../trunk/a.txt opens .../trunk and checks a.txt. Revision -1 means
		// the latest revision.
		SVNRepository repository = SVNRepositoryFactory.create(svnUrl.removePathTail());
		repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager(username, toChars(password)));
		try {
			return repository.checkPath(svnUrl.getPath().substring(svnUrl.getPath().lastIndexOf('/') + 1), -1) != SVNNodeKind.NONE;
		} finally {
			repository.closeSession();
		}
	}

	/** 把SVN中的文件svnFileFullPath(在svnUrl之下)的最新版本导出到本地文件srcFilePath,返回导出的版本号 */
	public static long doExport(String svnUrl, String svnFileFullPath, String srcFilePath, String username, String password) throws Exception {
		SVNClientManager clientManager = getClientManager(username, password);
		try {
			return clientManager.getUpdateClient().doExport(SVNURL.parseURIEncoded(svnFileFullPath), new File(srcFilePath), SVNRevision.HEAD, SVNRevision.HEAD,
					null, true, SVNDepth.INFINITY);
		} finally {
			clientManager.dispose();
		}
	}

	/**
	 * 提交工作副本projectDir中的文件filePath(相对于projectDir),未纳入版本控制的文件(及其目录)先加入;
	 * 返回新的版本号,没有改动可提交时为-1
	 */
	public static long doCommit(String projectDir, String filePath, String username, String password, String msg) throws Exception {
		SVNClientManager clientManager = getClientManager(username, password);
		try {
			// projectDir + filePath is plain string concatenation, so either projectDir must end
			// with a separator or filePath must start with one.
			clientManager.getWCClient().doAdd(new File(projectDir + filePath), true, false, true, SVNDepth.EMPTY, false, true);
			return clientManager.getCommitClient().doCommit(commitPaths(new File(projectDir), new File(projectDir + filePath)), false, msg, null, null, false,
					false, SVNDepth.EMPTY)
					.getNewRevision();
		} finally {
			clientManager.dispose();
		}
	}

	private static SVNClientManager getClientManager(String username, String password) {
		return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), SVNWCUtil.createDefaultAuthenticationManager(username, toChars(password)));
	}

	/** 文件file及其在root之下的各级父目录(新加入的父目录需一同提交) */
	private static File[] commitPaths(File root, File file) {
		File rootDir = root.getAbsoluteFile();
		List<File> paths = new ArrayList<File>();
		paths.add(file.getAbsoluteFile());
		// Walks upward from the file's parent and stops at the root, which is not included, or at
		// the top of the file system. For example, root /wc and file /wc/a/b/x.txt give x.txt, b
		// and a.
		for (File f = file.getAbsoluteFile().getParentFile(); f != null && !f.equals(rootDir); f = f.getParentFile()) {
			paths.add(f);
		}
		return paths.toArray(new File[paths.size()]);
	}

	private static char[] toChars(String password) {
		// A null password becomes an empty array.
		return password == null ? new char[0] : password.toCharArray();
	}
}
