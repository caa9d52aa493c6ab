/*
 * Keeps a separate URLClassLoader for each jar, keyed by jar file name in a shared map, so each
 * jar can be dropped and reloaded on its own. A single instance with no URLs of its own searches
 * all of them. loadJar registers a jar, loadClass uses that jar's own loader or falls back to the
 * shared instance, and unloadJarFile removes and closes that loader. The instance's findClass and
 * getURLs both walk the map.
 */
package cn.dornetec.framework.core.classloader.jarloader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 加载上传的jar包中的类,父类加载器为程序的类加载器
 */
public class JarClassLoader extends URLClassLoader {

	/**
	 * Built when the class initializes; the private constructor keeps it the only instance.
	 */
	private static final JarClassLoader instance = new JarClassLoader();

	private JarClassLoader() {
		// With an empty URL array, parent delegation runs first and only classes the parent misses
		// reach findClass.
		super(new URL[0], JarClassLoader.class.getClassLoader());
	}

	public static JarClassLoader getInstance() {
		return instance;
	}

	/** 每个jar包(按文件名)单独的类加载器,卸载后再加载时读取新的jar包 */
	private static final Map<String, URLClassLoader> jarLoaders = new ConcurrentHashMap<String, URLClassLoader>();

	/** 已加载的jar包中的类,由各jar包的类加载器加载(卸载jar包时随之释放) */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Map iteration order is not fixed, so if two jars hold the same class name, which one is
		// returned is not defined.
		for (URLClassLoader loader : jarLoaders.values()) {
			try {
				return loader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// 不在这个jar包中
			}
		}
		throw new ClassNotFoundException(name);
	}

	/** 已加载的jar包 */
	@Override
	public URL[] getURLs() {
		List<URL> urls = new ArrayList<URL>();
		for (URLClassLoader loader : jarLoaders.values()) {
			urls.addAll(Arrays.asList(loader.getURLs()));
		}
		return urls.toArray(new URL[urls.size()]);
	}

	/** 加入一个jar包,之后可加载其中的类 */
	public static void loadJar(String jarPath) throws Exception {
		URL url = new File(jarPath).toURI().toURL();
		// Keyed by file name rather than full path, so a second jar with the same name from
		// another directory keeps the first loader. Unload first to pick up a new file.
		jarLoaders.computeIfAbsent(new File(jarPath).getName(), name -> new URLClassLoader(new URL[] { url }, JarClassLoader.class.getClassLoader()));
	}

	/** 从已加载的jar包(文件名jarFileName)中加载类 */
	public static Class<?> loadClass(String jarFileName, String classPath) throws Exception {
		URLClassLoader loader = jarLoaders.get(jarFileName);
		// An unknown jar name falls back to searching every loaded jar through the shared
		// instance.
		return loader == null ? instance.loadClass(classPath) : loader.loadClass(classPath);
	}

	/** 卸载jar包的类加载器并关闭jar文件 */
	public static void unloadJarFile(String jarPath) throws Exception {
		URLClassLoader loader = jarLoaders.remove(new File(jarPath).getName());
		if (loader != null) {
			loader.close();
		}
	}
}
