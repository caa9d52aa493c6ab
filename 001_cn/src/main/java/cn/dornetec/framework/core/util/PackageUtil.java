/*
 * Lists the fully qualified names of classes in a package and all its subpackages. It scans .class
 * resources on the classpath with Spring's pattern resolver and reads each one's class metadata
 * through a MetadataReaderFactory, not by loading the class.
 */
package cn.dornetec.framework.core.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * 包中的类
 */
public class PackageUtil {

	/** classpath中这个包及其子包下所有类的全名 */
	public static List<String> getClasses(String packageName) throws Exception {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
		List<String> classNames = new ArrayList<String>();
		for (Resource resource : resolver.getResources("classpath*:" + packageName.replace('.', '/') + "/**/*.class")) {
			classNames.add(readerFactory.getMetadataReader(resource).getClassMetadata().getClassName());
		}
		return classNames;
	}
}
