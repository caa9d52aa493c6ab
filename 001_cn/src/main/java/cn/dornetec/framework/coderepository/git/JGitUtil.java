/*
 * Wraps JGit for the local repository in projectDir. Each public method opens the repository with
 * Git.open and closes it through try-with-resources, so no Git handle outlives a call. Committing
 * goes through the private commit helper, which stages one file and commits it; commitAndPush then
 * pushes, and commitToLocal stops after the commit. pull and push failures are turned into
 * exceptions that carry the remote status.
 */
package cn.dornetec.framework.coderepository.git;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Git仓库的操作: projectDir为本地仓库(克隆自远程仓库origin)的目录
 */
public class JGitUtil {

	/** 本地仓库当前分支的名称 */
	public static String getCurrentBranch(String projectDir) throws Exception {
		try (Git git = Git.open(new File(projectDir))) {
			return git.getRepository().getBranch();
		}
	}

	/**
	 * 提交文件filePath(相对于projectDir)到本地仓库并推送到远程仓库,用户名为空时不带认证信息
	 */
	public static void commitAndPush(String projectDir, String filePath, String msg, String username, String password) throws Exception {
		try (Git git = Git.open(new File(projectDir))) {
			commit(git, filePath, msg);
			PushCommand push = git.push();
			if (StringUtils.isNotBlank(username)) {
				// A null password becomes an empty string for the credentials provider.
				push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, StringUtils.defaultString(password)));
			}
			for (PushResult result : push.call()) {
				for (RemoteRefUpdate update : result.getRemoteUpdates()) {
					// UP_TO_DATE also counts as success, because a ref that already matches the
					// remote did not fail. Any other status, such as a rejection, ends the loop
					// with an exception.
					if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
						throw new Exception("推送到git服务器失败:" + update.getRemoteName() + " " + update.getStatus() + " " + StringUtils.defaultString(update.getMessage()));
					}
				}
			}
		}
	}

	/** 提交文件srcFilePath(全路径)到projectDir的本地仓库 */
	public static void commitToLocal(String projectDir, String srcFilePath, String msg) throws Exception {
		File dir = new File(projectDir).getCanonicalFile();
		try (Git git = Git.open(dir)) {
			// Both paths are made canonical before relativizing, so the result is a path inside
			// the repository. For example, projectDir /repo and srcFilePath /repo/src/A.java give
			// src/A.java.
			commit(git, dir.toPath().relativize(new File(srcFilePath).getCanonicalFile().toPath()).toString(), msg);
		}
	}

	/** 从远程仓库拉取最新代码,remoteBranch为空时拉取当前分支所跟踪的分支 */
	public static void pull(String projectDir, String remoteBranch) throws Exception {
		try (Git git = Git.open(new File(projectDir))) {
			PullCommand pull = git.pull();
			if (StringUtils.isNotBlank(remoteBranch)) {
				pull.setRemoteBranchName(remoteBranch);
			}
			PullResult result = pull.call();
			if (!result.isSuccessful()) {
				throw new Exception("从git服务器拉取代码失败:" + result);
			}
		}
	}

	private static void commit(Git git, String filePath, String msg) throws Exception {
		// JGit file patterns use forward slashes and no leading slash, so src\A.java and
		// /src/A.java both become src/A.java.
		git.add().addFilepattern(StringUtils.removeStart(filePath.replace('\\', '/'), "/")).call();
		git.commit().setMessage(msg).call();
	}
}
