/*
 * Compiles Java source in memory with the JDK compiler, instantiates the result, and loads classes
 * from the program classpath or from the uploaded-jar loader. javaCodeToObject is the core. It
 * compiles against getProgramClasspath, keeps each produced class as bytes in a map, optionally
 * writes them under compilePath, and defines them through a throwaway class loader.
 * compileJavaCode can register the resulting class so that loadClass prefers it over
 * JarClassLoader, and loadClassBodyMd5Str hashes the class file taken from compilePath or from the
 * class's own loader.
 */
package cn.dornetec.framework.core.classloader;

import cn.dornetec.framework.core.classloader.jarloader.JarClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 动态编译和加载Java类
 */
public class ClassLoaderUtil {

	/** 动态编译后的class文件存放路径 */
	private static String compilePath;

	public static String getCompilePath() {
		return compilePath;
	}

	/**
	 * A blank or null compilePath turns off class-file saving in javaCodeToObject and the disk
	 * lookup in loadClassBodyMd5Str.
	 */
	public static void setCompilePath(String compilePath) {
		ClassLoaderUtil.compilePath = compilePath;
	}

	/** 程序的classpath及其Spring Boot jar包展开后的目录,按java.class.path */
	private static final Map<String, List<String>> programClasspaths = new ConcurrentHashMap<String, List<String>>();

	/**
	 * 程序的classpath: java -jar启动时jar包中的BOOT-INF/classes及BOOT-INF/lib中的jar包,展开到临时目录后javac才能读取
	 */
	private static List<String> getProgramClasspath() {
		// Memoized per java.class.path value, so a fat jar is unpacked at most once per distinct
		// classpath string. If unpacking throws, computeIfAbsent records nothing and the next call
		// retries.
		return programClasspaths.computeIfAbsent(System.getProperty("java.class.path"), classPath -> {
			List<String> paths = new ArrayList<String>();
			for (String path : classPath.split(File.pathSeparator)) {
				paths.add(path);
				// Try-with-resources accepts a null resource, so directories are skipped without
				// opening or closing anything.
				try (ZipFile jar = new File(path).isFile() ? new ZipFile(path) : null) {
					// Only jars containing a BOOT-INF/classes/ entry are treated as Spring Boot
					// archives; other jars stay in the list as they are.
					if (jar == null || jar.getEntry("BOOT-INF/classes/") == null) {
						continue;
					}
					// Each unpacking gets its own fresh temporary directory, so Files.copy below
					// never meets an existing target.
					File dir = Files.createTempDirectory("classpath").toFile();
					for (ZipEntry entry : Collections.list(jar.entries())) {
						if (entry.getName().startsWith("BOOT-INF/") && !entry.isDirectory()) {
							File file = new File(dir, entry.getName());
							file.getParentFile().mkdirs();
							Files.copy(jar.getInputStream(entry), file.toPath());
							if (entry.getName().startsWith("BOOT-INF/lib/")) {
								// Nested jars are added one by one because javac cannot read a jar
								// inside a jar. For example, app.jar holding BOOT-INF/lib/a.jar
								// yields app.jar, tmp/BOOT-INF/lib/a.jar, then
								// tmp/BOOT-INF/classes.
								paths.add(file.getPath());
							}
						}
					}
					paths.add(new File(dir, "BOOT-INF/classes").getPath());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			return paths;
		});
	}

	/**
	 * 程序的classpath及上传加载的jar包,用分号分隔
	 */
	public static String getClasspath() {
		List<String> paths = new ArrayList<String>(getProgramClasspath());
		// Jars loaded through JarClassLoader are appended after the program entries, using
		// URL.getPath, which leaves any percent-encoding in place.
		for (URL url : JarClassLoader.getInstance().getURLs()) {
			paths.add(url.getPath());
		}
		return String.join(";", paths);
	}

	/**
	 * 用无参构造函数创建类的对象,类在程序的classpath或上传加载的jar包中
	 */
	public static Object getObjectByJvm(String classPath) throws Exception {
		// The second argument true runs static initializers before the no-arg constructor; the
		// call throws if no such constructor exists or it cannot be accessed.
		return Class.forName(classPath, true, JarClassLoader.getInstance()).getDeclaredConstructor().newInstance();
	}

	/**
	 * 编译Java源码(以当前类路径),加载类fullClassName并创建其对象
	 * @param saveClassFile true时把class文件也保存到compilePath
	 */
	public static Object javaCodeToObject(String fullClassName, String javaCode, boolean saveClassFile) throws Exception {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
		// Forwards everything to the standard manager except output, which is redirected into the
		// classes map keyed by binary class name, so compilation writes nothing to disk. Each
		// class from the source, such as Foo and Foo$Bar, gets its own entry.
		JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
				return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
					@Override
					public OutputStream openOutputStream() {
						// The stream stored in the map is the one javac writes to, so the bytes
						// are in the map once compilation finishes.
						return classes.computeIfAbsent(className, k -> new ByteArrayOutputStream());
					}
				};
			}
		};
		// The URI names the source after the class, as javac requires for a public class; the text
		// itself comes from getCharContent.
		JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + fullClassName.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return javaCode;
			}
		};
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		boolean success;
		try {
			// The -classpath option is getProgramClasspath joined with the platform path
			// separator; call returns false on compile errors rather than throwing.
			success = compiler.getTask(null, fileManager, diagnostics, Arrays.asList("-classpath", String.join(File.pathSeparator, getProgramClasspath())), null,
					Collections.singletonList(source)).call();
		} finally {
			// Closing in finally releases the standard file manager even when the task throws.
			fileManager.close();
		}
		if (!success) {
			throw new Exception("Java代码编译出错:" + diagnostics.getDiagnostics());
		}
		// Files are laid out by package, so a.b.C becomes compilePath/a/b/C.class; Files.write
		// overwrites an existing file.
		if (saveClassFile && StringUtils.isNotBlank(compilePath)) {
			for (Map.Entry<String, ByteArrayOutputStream> item : classes.entrySet()) {
				File file = new File(compilePath, item.getKey().replace('.', '/') + ".class");
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), item.getValue().toByteArray());
			}
		}
		// A new loader per call, parented to this class's loader, so recompiling the same class
		// name yields a distinct Class rather than a duplicate-definition error. Because
		// delegation is parent-first, a class already visible to the parent is loaded from there
		// instead of from the new bytes.
		ClassLoader loader = new ClassLoader(ClassLoaderUtil.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream bytes = classes.get(name);
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				// Reached only after the parent fails; each class is defined lazily on first use.
				return defineClass(name, bytes.toByteArray(), 0, bytes.size());
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				// Lets code read its own .class resource from memory: "a/b/C.class" maps back to
				// a.b.C, with 6 being the length of ".class".
				String className = name.endsWith(".class") ? name.substring(0, name.length() - 6).replace('/', '.') : null;
				ByteArrayOutputStream bytes = className == null ? null : classes.get(className);
				return bytes != null ? new ByteArrayInputStream(bytes.toByteArray()) : super.getResourceAsStream(name);
			}
		};
		// loadClass rather than findClass, so normal parent delegation applies to the requested
		// class as well.
		return loader.loadClass(fullClassName).getDeclaredConstructor().newInstance();
	}

	/** compileJavaCode编译并加载的类,按类全名 */
	private static final Map<String, Class<?>> compiledClasses = new ConcurrentHashMap<String, Class<?>>();

	/**
	 * 编译Java源码(类须有无参构造函数),成功时返回"1",否则返回编译错误
	 * @param saveClassFile true时把class文件也保存到compilePath
	 * @param loadClass true时之后loadClass取编译后的类
	 */
	public static String compileJavaCode(String fullClassName, String javaCode, boolean saveClassFile, boolean loadClass) {
		try {
			// The object is created only to obtain its class, so the constructor runs once here.
			// Any failure, including one thrown by that constructor, is returned as its message,
			// and String.valueOf turns a null message into "null".
			Class<?> cls = javaCodeToObject(fullClassName, javaCode, saveClassFile).getClass();
			if (loadClass) {
				// A later call for the same name replaces the class registered earlier.
				compiledClasses.put(fullClassName, cls);
			}
			return "1";
		} catch (Exception e) {
			return String.valueOf(e.getMessage());
		}
	}

	/** 类classPath: compileJavaCode编译加载的类,没有时为classpath或上传加载的jar包中的类 */
	public static Class<?> loadClass(String classPath) throws ClassNotFoundException {
		Class<?> cls = compiledClasses.get(classPath);
		// With no compiled entry, the class is loaded without running its static initializers
		// (second argument false).
		return cls != null ? cls : Class.forName(classPath, false, JarClassLoader.getInstance());
	}

	/** 类的class文件内容的md5: compilePath中有它的class文件时取这个文件 */
	public static String loadClassBodyMd5Str(String classPath) throws Exception {
		String resource = classPath.replace('.', '/') + ".class";
		// defaultString avoids a null parent path; the disk file is used only when compilePath is
		// set and the class file exists there.
		File classFile = new File(StringUtils.defaultString(compilePath), resource);
		try (InputStream stream = StringUtils.isNotBlank(compilePath) && classFile.isFile() ? new FileInputStream(classFile)
				: loadClass(classPath).getClassLoader().getResourceAsStream(resource)) {
			return DigestUtils.md5Hex(stream);
		}
	}

	/** 编译Java源码并创建类classPath的对象(class文件不保存) */
	public static Object getObjectByClassPathAndCode(String classPath, String javaCode) throws Exception {
		// Delegates with saving turned off; the resulting class is not registered for loadClass.
		return javaCodeToObject(classPath, javaCode, false);
	}
}
