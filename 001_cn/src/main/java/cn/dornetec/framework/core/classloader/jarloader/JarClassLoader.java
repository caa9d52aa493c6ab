package cn.dornetec.framework.core.classloader.jarloader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 加载上传的jar包中的类,父类加载器为程序的类加载器
 */
public class JarClassLoader extends URLClassLoader {

	private static final JarClassLoader instance = new JarClassLoader();

	private JarClassLoader() {
		super(new URL[0], JarClassLoader.class.getClassLoader());
	}

	public static JarClassLoader getInstance() {
		return instance;
	}

	/** 加入一个jar包,之后可加载其中的类 */
	public static void loadJar(String jarPath) throws Exception {
		instance.addURL(new File(jarPath).toURI().toURL());
	}
}
