/*
 * Runs once Spring hands over the application context. It publishes that context through
 * SpringbootUtil, builds the platform and log MongoDB clients when AppContext reports that data
 * lives in Mongo, and passes both clients with the injected Quartz scheduler to
 * ServletInitApplication.init. Only after init does it end flows left over from this server's
 * previous run and start the data-file monitor. getPlatformMongoClient and getLogMongoClient read
 * parallel sets of local config keys with the same defaults and turn them into a MongoClient the
 * same way. The log variant returns null when its authentication database key is blank.
 */
package cn.dornetec.springboot.config;

import cn.dornetec.etl.init.ETLInitConfig;
import cn.dornetec.etl.process.monitor.service.ETLStartEventUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletInitApplication;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Scheduler;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 初始化应用程序上下文类通过注入 spring 生成 applicationContext
 */
@Component
public class DorneTecContextAware
        implements ApplicationContextAware {

    /**
     * Spring populates this field before calling setApplicationContext, so it is already set when
     * passed to init; it is handed on unchanged.
     */
    @Autowired
    Scheduler scheduler;

    /**
     * Spring calls this once while initialising the bean. The steps must stay in this order: the
     * context is published first, then the clients are built, then init runs, and only then the
     * start-event cleanup and file monitor start.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        // 注入应用程序上下文作为获取静态对象入口
        SpringbootUtil.setApplicationContext(applicationContext);
        // 初始化ServletInitApplication对象
        MongoClient mc = null;
        // Both clients stay null when data is not kept in Mongo, and init is still called with the
        // nulls plus the scheduler.
        MongoClient logMongoClient = null;
        // Mongo clients are built only in this mode; otherwise no Mongo config key is read at all.
        if (AppContext.getDataInMongo()) {
            // 优先去Spring 容器中查找是否配置了名为"mongo"的bean,若没有,再去配置文件中查找
            if (applicationContext.containsBean("mongo")) {
                // The bean is cast directly, so a bean named mongo of any other type fails here
                // with ClassCastException.
                mc = (MongoClient) applicationContext.getBean("mongo");
            } else {
                // Used only when no mongo bean exists; the client is then built from local config
                // keys rather than from Spring.
                mc = getPlatformMongoClient();
            }
            // 获取日志mongo数据库的连接
            logMongoClient = getLogMongoClient();
        }
        // Even in Mongo mode logMongoClient may be null, because getLogMongoClient returns null
        // when no log authentication database is configured.
        ServletInitApplication.init(mc, logMongoClient, scheduler);
        // 结束本服务器上次运行时未结束的流程
        ETLStartEventUtil.initStartEvent();
        // 启动文件监控器
        ETLInitConfig.startDataFileMonitor();
    }

    /**
     * Builds the platform client from local config. Username, password and replicaSet have no
     * default, so they may be blank, and the options that depend on them are then skipped. Every
     * numeric setting goes through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException and aborts startup. Timeouts and limits are passed straight to the
     * driver builder without range checks.
     */
    public MongoClient getPlatformMongoClient() {
        // Mongodb数据库连接配置
        String authenticationDatabase =
                ConfigUtil.getLocalConfig("spring.data.mongodb.authentication-database", "admin");
        // When either username or password is blank, the client is created without any credential.
        String username = ConfigUtil.getLocalConfig("spring.data.mongodb.username");
        String password = ConfigUtil.getLocalConfig("spring.data.mongodb.password");
        // 每个主机的最大连接数
        int maxConnectionsPerHost =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.max-connections-per-host", "500"));
        // 每个主机的最小连接数
        int minConnectionsPerHost =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.min-connections-per-host", "0"));
        // 副本集
        String replicaSet = ConfigUtil.getLocalConfig("replicaSet");
        // 连接池允许阻塞的线程的连接池倍数
        int threadsAllowedToBlockForConnectionMultiplier =
                Integer.parseInt(
                        ConfigUtil.getLocalConfig("spring.data.mongodb.threads-allowed-toblock-for-connection-multiplier", "5"));
        // 用来确定从哪个镜像服务器选择连接
        int localThreshold = Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.local-threshold", "15"));
        // 主机地址,可有多个地址
        List<String> addressList =
                CommonUtil.splitAsList(ConfigUtil.getLocalConfig("spring.data.mongodb.host", "127.0.0.1:27017"), ",");
        // MongoClient对象的服务器选择超时。此属性的值必须是正的，或0对于无限超时
        int serverSelectionTimeout =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.server-selection-timeout", "3000"));
        // 工作线程在服务等待套接字连接的最大等待时间
        int maxWaitTime = Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.max-wait-time", "30000"));
        // 最大连接空闲时间
        int maxConnectionIdleTime =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.max-connection-idel-time", "0"));
        // 最大连接生命时间
        int maxConnectionLifeTime =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.max-connection-life-time", "0"));
        // 连接超时的毫秒。值为0表示无限超时
        int connectTimeout =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.connect-timeout", "3000"));
        // 读策略 primary（默认）、 primaryPreferred、 secondary、 secondaryPreferred、nearest
        String readPreference = ConfigUtil.getLocalConfig("spring.data.mongodb.readPreference", "");

        // 客户端参数，配置连接池
        MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
        // 每个主机的最大连接数
        builder.connectionsPerHost(maxConnectionsPerHost);
        // 每个主机的最小连接数
        builder.minConnectionsPerHost(minConnectionsPerHost);
        // Only a non-blank name makes the driver require that replica set; otherwise no replica
        // set name is set.
        if (StringUtils.isNotBlank(replicaSet)) {
            // 副本集名称
            builder.requiredReplicaSetName(replicaSet);
        }
        // 连接池允许阻塞的线程的连接池倍数
        builder.threadsAllowedToBlockForConnectionMultiplier(threadsAllowedToBlockForConnectionMultiplier);
        // 用来确定从哪个镜像服务器选择连接
        builder.localThreshold(localThreshold);
        // MongoClient对象的服务器选择超时。此属性的值必须是正的，或0对于无限超时
        builder.serverSelectionTimeout(serverSelectionTimeout);
        // 工作线程在服务等待套接字连接的最大等待时间
        builder.maxWaitTime(maxWaitTime);
        // 最大连接空闲时间
        builder.maxConnectionIdleTime(maxConnectionIdleTime);
        // 最大连接生命时间
        builder.maxConnectionLifeTime(maxConnectionLifeTime);
        // 连接超时的毫秒。值为0表示无限超时
        builder.connectTimeout(connectTimeout);

        // Matching ignores case. Blank, primary or any unrecognised value leaves the builder's
        // default read preference, which for the driver is primary.
        if (StringUtils.isNotBlank(readPreference)) {
            if (readPreference.equalsIgnoreCase("secondaryPreferred")) {
                builder.readPreference(ReadPreference.secondaryPreferred());
            } else if (readPreference.equalsIgnoreCase("nearest")) {
                builder.readPreference(ReadPreference.nearest());
            } else if (readPreference.equalsIgnoreCase("primaryPreferred")) {
                builder.readPreference(ReadPreference.primaryPreferred());
            } else if (readPreference.equalsIgnoreCase("secondary")) {
                builder.readPreference(ReadPreference.secondary());
            }
        }

        // The options are fixed at this point and shared by every server address built below.
        MongoClientOptions mongoClientOptions = builder.build();

        MongoClient mongoClient;
        // The list keeps config order, so the first entry in the host setting is the first seed
        // address given to the driver.
        List<ServerAddress> serverAddresses = new ArrayList<>();
        for (String address : addressList) {
            // Each comma-separated entry is host or host:port. For example, db1:27018,db2 yields
            // db1 on port 27018 and db2 on the default 27017.
            String[] hostAndPort = address.split(":");
            String host = hostAndPort[0];
            Integer port = 27017;
            if (hostAndPort.length > 1) {
                // A non-numeric port throws NumberFormatException. Any text after a second colon
                // is ignored, since only index 1 is read.
                port = Integer.parseInt(hostAndPort[1]);
            }
            ServerAddress serverAddress = new ServerAddress(host, port);
            serverAddresses.add(serverAddress);
        }
        // Both values must be non-blank, so a username without a password silently falls back to
        // an unauthenticated client.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            // The credential uses SCRAM-SHA-1 against authenticationDatabase, which for the
            // platform client defaults to admin.
            MongoCredential mongoCredential = MongoCredential.createScramSha1Credential(username,
                    authenticationDatabase, password.toCharArray());
            mongoClient = new MongoClient(serverAddresses, mongoCredential, mongoClientOptions);
        } else {
            mongoClient = new MongoClient(serverAddresses, mongoClientOptions);
        }
        // The caller owns the returned client; nothing here closes it.
        return mongoClient;
    }

    /**
     * 获取日志mongo数据库的连接
     */
    public MongoClient getLogMongoClient() {
        // Unlike the platform client this key has no default, and it acts as the on/off switch for
        // the log client.
        String authenticationDatabase = ConfigUtil.getLocalConfig("spring.data.mongodb.log.authentication-database");
        if (StringUtils.isBlank(authenticationDatabase)) {
            // A null return tells setApplicationContext, and so ServletInitApplication.init, that
            // there is no separate log database.
            return null;
        }
        // The remaining keys mirror the platform ones under the spring.data.mongodb.log prefix
        // with the same defaults. The replica set key is log.replicaSet instead.
        String username = ConfigUtil.getLocalConfig("spring.data.mongodb.log.username");
        String password = ConfigUtil.getLocalConfig("spring.data.mongodb.log.password");
        // 每个主机的最大连接数
        int maxConnectionsPerHost =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.max-connections-per-host", "500"));
        // 每个主机的最小连接数
        int minConnectionsPerHost =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.min-connections-per-host", "0"));
        // 副本集
        String replicaSet = ConfigUtil.getLocalConfig("log.replicaSet");
        // 连接池允许阻塞的线程的连接池倍数
        int threadsAllowedToBlockForConnectionMultiplier =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.threads-allowed-toblock" +
                        "-for-connection-multiplier", "5"));
        // 用来确定从哪个镜像服务器选择连接
        int localThreshold =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.local-threshold", "15"));
        // 主机地址,可有多个地址
        List<String> addressList =
                CommonUtil.splitAsList(ConfigUtil.getLocalConfig("spring.data.mongodb.log.host", "127.0.0" +
                        ".1:27017"), ",");
        // MongoClient对象的服务器选择超时。此属性的值必须是正的，或0对于无限超时
        int serverSelectionTimeout =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.server-selection-timeout", "3000"));
        // 工作线程在服务等待套接字连接的最大等待时间
        int maxWaitTime = Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.max-wait-time", "30000"));
        // 最大连接空闲时间
        int maxConnectionIdleTime =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.max-connection-idel-time", "0"));
        // 最大连接生命时间
        int maxConnectionLifeTime =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.max-connection-life-time", "0"));
        // 连接超时的毫秒。值为0表示无限超时
        int connectTimeout =
                Integer.parseInt(ConfigUtil.getLocalConfig("spring.data.mongodb.log.connect-timeout", "3000"));
        // 读策略 primary（默认）、 primaryPreferred、 secondary、 secondaryPreferred、nearest
        String readPreference = ConfigUtil.getLocalConfig("spring.data.mongodb.log.readPreference", "");

        // 客户端参数，配置连接池
        MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
        // 每个主机的最大连接数
        builder.connectionsPerHost(maxConnectionsPerHost);
        // 每个主机的最小连接数
        builder.minConnectionsPerHost(minConnectionsPerHost);
        // As for the platform client, a blank log replica set name leaves the requirement unset.
        if (StringUtils.isNotBlank(replicaSet)) {
            // 副本集名称
            builder.requiredReplicaSetName(replicaSet);
        }
        // 连接池允许阻塞的线程的连接池倍数
        builder.threadsAllowedToBlockForConnectionMultiplier(threadsAllowedToBlockForConnectionMultiplier);
        // 用来确定从哪个镜像服务器选择连接
        builder.localThreshold(localThreshold);
        // MongoClient对象的服务器选择超时。此属性的值必须是正的，或0对于无限超时
        builder.serverSelectionTimeout(serverSelectionTimeout);
        // 工作线程在服务等待套接字连接的最大等待时间
        builder.maxWaitTime(maxWaitTime);
        // 最大连接空闲时间
        builder.maxConnectionIdleTime(maxConnectionIdleTime);
        // 最大连接生命时间
        builder.maxConnectionLifeTime(maxConnectionLifeTime);
        // 连接超时的毫秒。值为0表示无限超时
        builder.connectTimeout(connectTimeout);

        // The same case-insensitive mapping applies; unrecognised values keep the driver default
        // of primary.
        if (StringUtils.isNotBlank(readPreference)) {
            if (readPreference.equalsIgnoreCase("secondaryPreferred")) {
                builder.readPreference(ReadPreference.secondaryPreferred());
            } else if (readPreference.equalsIgnoreCase("nearest")) {
                builder.readPreference(ReadPreference.nearest());
            } else if (readPreference.equalsIgnoreCase("primaryPreferred")) {
                builder.readPreference(ReadPreference.primaryPreferred());
            } else if (readPreference.equalsIgnoreCase("secondary")) {
                builder.readPreference(ReadPreference.secondary());
            }
        }

        // The built options apply to every log server address.
        MongoClientOptions mongoClientOptions = builder.build();

        MongoClient mongoClient;
        List<ServerAddress> serverAddresses = new ArrayList<>();
        for (String address : addressList) {
            // Same host or host:port parsing as the platform client; a missing port becomes 27017.
            String[] hostAndPort = address.split(":");
            String host = hostAndPort[0];
            Integer port = 27017;
            if (hostAndPort.length > 1) {
                // A non-numeric port aborts startup with NumberFormatException.
                port = Integer.parseInt(hostAndPort[1]);
            }
            ServerAddress serverAddress = new ServerAddress(host, port);
            serverAddresses.add(serverAddress);
        }
        // authenticationDatabase is known to be non-blank here because of the early return, so the
        // credential always names a real database.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            MongoCredential mongoCredential = MongoCredential.createScramSha1Credential(username,
                    authenticationDatabase, password.toCharArray());
            mongoClient = new MongoClient(serverAddresses, mongoCredential, mongoClientOptions);
        } else {
            // Reached when either log username or password is blank; the log client then connects
            // without authentication.
            mongoClient = new MongoClient(serverAddresses, mongoClientOptions);
        }
        return mongoClient;
    }
}
