/*
 * Drives the code repository endpoints end to end. A bean's source is saved, versioned, compiled
 * and served; commit history is recorded and paged; and commits and checkouts go through local Git
 * and SVN repositories built in temporary folders. The backend is selected by system properties
 * such as repository.type, the project directory and repository.java.dir, which each VCS test sets
 * before its first request. That makes these properties process-wide state shared by the tests, so
 * the SVN test puts repository.type back to git in a finally block. The compile test likewise
 * swaps java.class.path for a jar built by bootJar and restores it afterwards.
 */
package cn.dornetec.coreservice.coderepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.coderepository.service.CommitHistoryUtil;
import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

class CodeRepositoryRestTest extends BootTestBase {

	/**
	 * A complete controller source whose annotations give it bean id DemoCompiledRest and the url
	 * /rest/demo/compiled/hello. Once compiled and loaded it answers a document with msg hi, which
	 * the test then calls.
	 */
	private static final String COMPILED_CODE = "package cn.demo;\n"
			+ "import cn.dornetec.framework.core.annotation.bean.BeanConfig;\n"
			+ "import cn.dornetec.framework.core.annotation.rest.RestConfig;\n"
			+ "import cn.dornetec.framework.view.base.DocAndView;\n"
			+ "import cn.dornetec.framework.view.util.ViewUtil;\n"
			+ "import org.bson.Document;\n"
			+ "@BeanConfig(appId = \"demo\", beanId = \"DemoCompiledRest\", beanName = \"演示\", beanType = \"Controller\")\n"
			+ "@RestConfig(url = \"/rest/demo/compiled\")\n"
			+ "public class DemoCompiledRest {\n"
			+ "    @RestConfig(configName = \"问候\", method = \"GET\", url = \"/hello\")\n"
			+ "    public DocAndView hello() { return ViewUtil.getJsonView(new Document(\"msg\", \"hi\")); }\n"
			+ "}\n";

	/**
	 * a bean's code is kept in the repository, saved, compiled and then served; it is compiled with the class path
	 * of the program started from its jar, which holds the program's classes and libraries in BOOT-INF
	 */
	@Test
	void beanCodeIsKeptCompiledAndServed() throws Exception {
		// Saving the bean creates its repository entry at version 1.0, and detail/beanid then
		// returns that entry with its id.
		post("/rest/core/beans/save", form("beanId", "DemoCompiledRest", "beanName", "演示", "beanType", "Controller", "appId", "demo", "classPath", "cn.demo.DemoCompiledRest"), login());
		JSONObject entry = get("/rest/core/coderepository/detail/beanid?beanId=DemoCompiledRest", login()).getBody();
		assertEquals("1.0", entry.getString("version"));
		String id = entry.getString("id");

		// java.class.path belongs to the whole process, so it is replaced only around the compile
		// call and restored in finally. Otherwise later tests would run with the temporary jar as
		// their class path.
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", bootJar().getPath());
		JSONObject compiled;
		try {
			// Version 1.1 is sent together with the code, and detail/id shows 1.1 afterwards, so a
			// successful compile also stores the new version.
			compiled = post("/rest/core/coderepository/compile", form("id", id, "beanId", "DemoCompiledRest", "code", COMPILED_CODE, "version", "1.1"), login()).getBody();
		} finally {
			System.setProperty("java.class.path", classPath);
		}
		// The full answer is the failure message, so any compiler error appears in the test
		// output.
		assertEquals("编译成功", compiled.getString("msg"), compiled.toJSONString());
		// The compiled class answers at its annotation url straight away, within the same running
		// server.
		assertEquals("hi", get("/rest/demo/compiled/hello", login()).getBody().getString("msg"));
		assertEquals("1.1", get("/rest/core/coderepository/detail/id?id=" + id, login()).getBody().getString("version"));

		// compile/check is given code with a syntax error, and it answers with state false rather
		// than failing the request.
		JSONObject broken = post("/rest/core/coderepository/compile/check", form("classPath", "cn.demo.Broken", "code", "package cn.demo; public class Broken { int x = ; }"), login()).getBody();
		assertFalse(broken.getBooleanValue("state"));
		String beanConfigId = get("/rest/core/beans/beanid?beanId=DemoCompiledRest", login()).getBody().getString("id");
		// Cleanup deletes the bean config by the record id looked up just above, then deletes the
		// P_CodeRepository entries for the bean id directly in Mongo.
		post("/rest/core/beans/delete", form("ids", beanConfigId), login());
		mongoClient.getDatabase("SYSDB").getCollection("P_CodeRepository").deleteMany(new Document("beanId", "DemoCompiledRest"));
	}

	/** a jar laid out as the program's jar: the program's classes in BOOT-INF/classes, the Mongo driver in BOOT-INF/lib */
	private static File bootJar() throws Exception {
		File jar = File.createTempFile("program", ".jar");
		// Paths.get on the code source location gives the place the program's classes were loaded
		// from. Files.walk below expects this to be a folder of class files.
		Path classes = Paths.get(ClassLoaderUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The jar holding org.bson.Document is copied whole as the only library.
		File driver = new File(Document.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
			// An entry whose name ends in a slash is the folder itself; zip readers treat it as a
			// directory.
			out.putNextEntry(new ZipEntry("BOOT-INF/classes/"));
			// Casting the stream's iterator method to Iterable makes it a for-each source. This
			// lets Files.copy, which throws IOException, be called in a plain loop instead of
			// inside a lambda.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names always use forward slashes, even where the file separator is a
				// backslash. For example, cn/x/A.class under the classes folder becomes
				// BOOT-INF/classes/cn/x/A.class.
				out.putNextEntry(new ZipEntry("BOOT-INF/classes/" + classes.relativize(file).toString().replace(File.separatorChar, '/')));
				// Each putNextEntry closes the previous entry, so files follow one another without
				// explicit closeEntry calls.
				Files.copy(file, out);
			}
			out.putNextEntry(new ZipEntry("BOOT-INF/lib/" + driver.getName()));
			Files.copy(driver.toPath(), out);
		}
		return jar;
	}

	@Test
	void commitsAreRecordedAndListedWithTheirCode() throws Exception {
		P_CodeRepositoryEntry entry = new P_CodeRepositoryEntry();
		entry.setId("5f0000000000000000000001");
		entry.setCode("v1");
		// CommitHistoryUtil.add is called directly rather than over HTTP. The same entry object is
		// reused with its code changed, which yields two history records for demo.rule, the second
		// holding v2.
		CommitHistoryUtil.add("demo.rule", "code", entry);
		entry.setCode("v2");
		CommitHistoryUtil.add("demo.rule", "code", entry);

		JSONObject page = get("/rest/core/coderepository/history/list/page?configId=demo.rule", login()).getBody();
		assertEquals(2, page.getIntValue("total"));
		// Rows come newest first, so row 0 is the v2 commit.
		String latestId = page.getJSONArray("rows").getJSONObject(0).getString("id");
		JSONObject latest = get("/rest/core/coderepository/history/detail/id?id=" + latestId, login()).getBody();
		assertEquals("v2", latest.getString("commitCode"));
		// The detail gives the committed text under commitCode and leaves out the code field.
		assertFalse(latest.containsKey("code"));
	}

	/** the Git urls against a local repository: commit and push, pull and read, the branch */
	@Test
	void gitCommitPushAndCheckout() throws Exception {
		// Three repositories are built under one temp folder: a seed with one commit, a bare clone
		// of the seed acting as the remote, and a working clone that the server commits in.
		File base = Files.createTempDirectory("git").toFile();
		File seed = new File(base, "seed");
		// setInitialBranch fixes the branch name as master, which current/branchname is later
		// expected to report.
		try (Git git = Git.init().setDirectory(seed).setInitialBranch("master").call()) {
			FileUtils.writeStringToFile(new File(seed, "README"), "demo", StandardCharsets.UTF_8);
			git.add().addFilepattern("README").call();
			git.commit().setMessage("init").call();
		}
		File remote = new File(base, "remote.git");
		// A bare repository accepts pushes. Cloning it from the seed gives it the initial commit,
		// so the working clone has a branch to push to.
		Git.cloneRepository().setURI(seed.toURI().toString()).setDirectory(remote).setBare(true).call().close();
		File work = new File(base, "work");
		Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(work).call().close();
		System.setProperty("repository.type", "git");
		System.setProperty("git.projectdir", work.getPath());
		// With java.dir set to /src, config id demo.Foo maps to src/demo/Foo.java, which is the
		// path the second clone edits below.
		System.setProperty("repository.java.dir", "/src");

		// remote=true makes the commit push as well, and the newest commit in the bare remote then
		// carries the message add Foo.
		JSONObject committed = post("/rest/core/coderepository/commit", form("configId", "demo.Foo", "code", "class Foo {}", "msg", "add Foo", "remote", "true"), login()).getBody();
		assertEquals("成功提交到git远程服务器", committed.getString("msg"), committed.toJSONString());
		try (Git git = Git.open(remote)) {
			assertEquals("add Foo", git.log().call().iterator().next().getFullMessage());
		}

		// A second clone changes Foo.java and pushes, so the remote moves ahead of the server's
		// working copy.
		File other = new File(base, "other");
		try (Git git = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(other).call()) {
			FileUtils.writeStringToFile(new File(other, "src/demo/Foo.java"), "class Foo { int x; }", StandardCharsets.UTF_8);
			git.commit().setAll(true).setMessage("change Foo").call();
			git.push().call();
		}
		// remote=true pulls before reading, so the answer is the pushed text rather than the
		// server's own earlier commit.
		assertEquals("class Foo { int x; }", get("/rest/core/coderepository/checkout?configId=demo.Foo&remote=true", login()).getBody().getString("code"));
		assertEquals("master", get("/rest/core/coderepository/current/branchname", login()).getBody().getString("msg"));
		// remote=false reads only the local file, and demo.Bar was never written, so the answer is
		// the local-file error msg.
		assertTrue(get("/rest/core/coderepository/checkout?configId=demo.Bar&remote=false", login()).getBody().getString("msg").startsWith("错误:本地文件"));
	}

	/** the SVN urls against a local (file://) repository: commit, an unchanged commit, checkout */
	@Test
	void svnCommitAndCheckout() throws Exception {
		FSRepositoryFactory.setup();
		File base = Files.createTempDirectory("svn").toFile();
		SVNURL repository = SVNRepositoryFactory.createLocalRepository(new File(base, "repo"), true, false);
		File work = new File(base, "work");
		SVNClientManager clientManager = SVNClientManager.newInstance();
		// Checking out the empty repository at HEAD gives a working copy with no files, which the
		// server then adds to and commits from.
		clientManager.getUpdateClient().doCheckout(repository, work, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		clientManager.dispose();
		System.setProperty("repository.type", "svn");
		System.setProperty("svn.projectdir", work.getPath());
		// svn.url points at /src in the repository, matching repository.java.dir, so demo.Foo is
		// committed as src/demo/Foo.java.
		System.setProperty("svn.url", repository + "/src");
		System.setProperty("repository.java.dir", "/src");
		try {
			String[] commit = {"configId", "demo.Foo", "code", "class Foo {}", "msg", "add Foo"};
			// The first commit creates revision 1. Committing identical code again changes
			// nothing, so the second answer is the unchanged message and no revision 2 is created.
			assertEquals("提交远程仓库成功,最新版本号:1", post("/rest/core/coderepository/commit", form(commit), login()).getBody().getString("msg"));
			assertEquals("操作成功，但代码没有更新!", post("/rest/core/coderepository/commit", form(commit), login()).getBody().getString("msg"));

			JSONObject read = get("/rest/core/coderepository/checkout?configId=demo.Foo", login()).getBody();
			assertEquals("class Foo {}", read.getString("code"));
			// version is the revision the file was last committed in, which is 1 here.
			assertEquals(1, read.getIntValue("version"));
			assertTrue(get("/rest/core/coderepository/checkout?configId=demo.Bar", login()).getBody().getString("msg").startsWith("错误:文件在SVN中不存在"));
			// a commit takes its own file only, not another local change of the working copy
			FileUtils.writeStringToFile(new File(work, "src/demo/Foo.java"), "class Foo { int x; }", StandardCharsets.UTF_8);
			// Foo.java was changed locally before demo.Baz is committed. Revision 2 holds only
			// Baz, so the following checkout of Foo still gives the committed class Foo {}.
			assertEquals("提交远程仓库成功,最新版本号:2", post("/rest/core/coderepository/commit", form("configId", "demo.Baz", "code", "class Baz {}"), login()).getBody().getString("msg"));
			assertEquals("class Foo {}", get("/rest/core/coderepository/checkout?configId=demo.Foo", login()).getBody().getString("code"));
		} finally {
			// System properties outlive the test, so repository.type is put back to git in
			// finally, even when an assertion fails.
			System.setProperty("repository.type", "git");
		}
	}
}
