/*
 * Boots the ETL application either standalone through main or inside a servlet container through
 * configure, which a servlet container reaches when the application is deployed as a WAR. Both
 * paths print the same start banner and use this class as the single source. Only the container
 * path also writes a startType entry into the config-center cache before handing off to the
 * builder.
 */
package cn.dornetec.springboot;

import cn.dornetec.framework.core.cache.CacheFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;

/**
 * Scans all of cn.dornetec so the config classes in sibling packages get registered. DataSource
 * and Mongo auto-configuration are excluded so Spring builds neither from its own settings.
 * DorneTecContextAware creates the Mongo clients instead.
 */
@ComponentScan(basePackages = {"cn.dornetec"})
@SpringBootApplication
@EnableAutoConfiguration(exclude = {
        DataSourceAutoConfiguration.class,
        MongoAutoConfiguration.class,
        MongoDataAutoConfiguration.class})
public class SpringbootApplication extends SpringBootServletInitializer {

    // Standalone entry point; unlike configure it does not write the startType entry, so any
    // reader of that cache key must cope with it being absent here.
    public static void main(String[] args) {
        System.out.println("DorneTec ETL 社区版本Version:V1.0 " + "start...");
        SpringApplication springApplication = new SpringApplication(SpringbootApplication.class);
        springApplication.run(args);
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        System.out.println("DorneTec ETL 社区版本Version:V1.0 " + "start...");
        // 设置启动类型为WAR启动
        try {
            // A failure to write the cache is printed and swallowed, so the WAR deployment still
            // continues, just without the startType entry.
            CacheFactory.put(CacheFactory.ConfigCenterCache, "startType", "war");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registering this class as the source gives the container path the same component scan
        // and auto-configuration exclusions as main.
        return builder.sources(SpringbootApplication.class);
    }

}
