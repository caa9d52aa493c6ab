/*
 * Tests whether a configured data source can be reached and reports the outcome as a Document with
 * a boolean "state" and a text "msg". testConnection is the only entry point for a full test: it
 * checks that the source is enabled, then calls getDataSourceOrConnection. That method first
 * probes the host and port with a plain socket through testNetworkConnectivity, then dispatches on
 * the config type to a connector for relational pools, raw JDBC drivers, MongoDB, RabbitMQ, Redis
 * or Elasticsearch. Each connector decrypts the stored password with DesUtil, opens one
 * connection, closes everything it opened in a finally block, and returns an empty string on
 * success or an error text on failure. No state is shared between calls.
 */
package cn.dornetec.datasource.util;

import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisUtil;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.bson.Document;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class DataSourceTestConnector {

    /**
     * Connect timeout in milliseconds for the raw socket probe in testNetworkConnectivity.
     */
    private static final int TIMEOUT = 3000;
    //网络链接失败提示信息
    public static final String INTERNET_CONNECT_ERRROR_MSG = "数据库网络链接失败";
    //数据库链接失败提示信息
    public static final String DB_CONNECT_ERRROR_MSG = "链接失败";

    /**
     * 链接测试
     * 数据源非启用状态时直接返回失败，否则测试链接并在返回的文档中给出state与msg。
     */

    public static Document testConnection(P_DataSourceConfig dataSourceConfig) {
        // The result always carries both keys, so callers can read "state" and "msg" without null
        // checks.
        Document resDoc = new Document();
        // Only the state value "1" counts as enabled; any other value, including null, fails at
        // once without touching the network.
        if (!"1".equals(dataSourceConfig.getState())){
            resDoc.put("state",false);
            resDoc.put("msg","连接失败,数据源非启用状态");
            return resDoc;
        }
        try {
            String errorMsg = getDataSourceOrConnection(dataSourceConfig);
            // Connectors signal success with an empty message, so any non-blank text, even an
            // informational one, is treated as failure.
            if (StringUtils.isNotBlank(errorMsg)) {
                resDoc.put("state",false);
                resDoc.put("msg",errorMsg);
            }
            else {
                resDoc.put("state",true);
                resDoc.put("msg","链接成功");
            }

        }catch (Throwable e){
            e.printStackTrace();
            resDoc.put("state",false);
            resDoc.put("msg",DataSourceTestConnector.DB_CONNECT_ERRROR_MSG);
        }
        return resDoc;
    }

    /**
     * 先测试网络连通性，再根据配置类型测试链接
     * @return 错误信息，成功时为空串
     */

    private static String getDataSourceOrConnection(P_DataSourceConfig dataSourceConfig) throws Exception {
        String configType = dataSourceConfig.getConfigType();
        // The JDBC URL is preferred as the probe target because it usually carries both address
        // and port; the plain host field is used only when the URL is blank.
        String hosts = StringUtils.isNotBlank(dataSourceConfig.getJdbcUrl()) ?  dataSourceConfig.getJdbcUrl() :  dataSourceConfig.getHost();
        int port = Integer.valueOf(dataSourceConfig.getPort());
        if (!testNetworkConnectivity(hosts,port)){
            return DataSourceTestConnector.INTERNET_CONNECT_ERRROR_MSG;
        }
        // Default message for any config type not matched below, so unknown types are reported as
        // failures rather than successes.
        String errorMsg = "本数据源不支持链接测试";

        switch (configType) {
            case "RDB":
                errorMsg = connectRdbDataSource(dataSourceConfig);
                break;
            case "Driver":
                errorMsg = connectDriverManager(dataSourceConfig);
                break;
            case "MongoDB":
                errorMsg = connectMongoDBDataSource(dataSourceConfig);
                break;
            case "RabbitMQ":
                errorMsg = connectRabbitMQDataSource(dataSourceConfig);
                break;
            case "Redis":
                errorMsg = connectRedisDataSource(dataSourceConfig);
                break;
            case "Elasticsearch":
                errorMsg = connectEsDataSource(dataSourceConfig);
                break;
        }

        return errorMsg;
    }

    /**
     * Default values here are overwritten from the config inside the try before use.
     */
    private static String connectEsDataSource(P_DataSourceConfig dataSourceConfig) throws Exception {
        String msg = "";
        int port = 9200;
        String hosts = "";
        String userName="elastic",password="";
        RestHighLevelClient restClient=null;
        try {
            userName = dataSourceConfig.getUserId();
            password = DesUtil.decrypt(dataSourceConfig.getPassword());
            port = dataSourceConfig.getPort();
            hosts = dataSourceConfig.getJdbcUrl();
            restClient = getRestClient(userName,password,hosts,port);
            // A ping that returns false is reported with the generic failure text; a ping that
            // throws lands in the catch and adds the exception message.
            if (Objects.isNull(restClient) || !restClient.ping(RequestOptions.DEFAULT)) {
                msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG;
            }
        } catch (Exception e){
            e.printStackTrace();
            msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG + "("+e.getMessage()+")";
        } finally {
            if (restClient != null) {
                // Closing the high-level client releases the underlying HTTP client threads and
                // connections.
                restClient.close();
            }
        }
        return msg;
    }

    /**
     * Uses either an isolated class loader built from the configured jar paths or the driver
     * already on the classpath with DriverManager.
     */
    private static String connectDriverManager(P_DataSourceConfig dataSourceConfig) throws Exception {
        String msg = "";
        Connection conn = null;
        try {
            if (StringUtils.isNotBlank(dataSourceConfig.getDriverJarPath())) {
                conn = connectionDriverManagerByJar(dataSourceConfig);
            }
            else {
                String driverClass = dataSourceConfig.getDriverClass();
                // Loading the class runs its static initializer, which is how a JDBC driver
                // registers itself with DriverManager before getConnection is called.
                Class.forName(driverClass);

                String username = dataSourceConfig.getUserId();
                String password = DesUtil.decrypt(dataSourceConfig.getPassword());
                String url = dataSourceConfig.getJdbcUrl();
                // Extra properties are applied only when a user name is given; without one, only
                // the bare URL is passed.
                if (StringUtils.isNotBlank(username)) {
                    Properties props = new Properties();
                    props.put("user", username);
                    props.put("password", password);
                    if (StringUtils.isNotBlank(dataSourceConfig.getProps())) {
                        // Each line is one "key=value" pair split at the first "=", so "a=b=c"
                        // gives key "a" and value "b=c"; a line with no "=" makes substring throw,
                        // which the catch turns into a failure message.
                        String[] propsArray = StringUtils.split(dataSourceConfig.getProps(), "\n");
                        for (String item : propsArray) {
                            int spos = item.indexOf("=");
                            String key = item.substring(0, spos);
                            String value = item.substring(spos + 1, item.length());
                            props.put(key, value);
                        }
                    }

                    conn = DriverManager.getConnection(url, props);
                } else {
                    conn = DriverManager.getConnection(url);
                }
            }

            // A driver can return null when it does not accept the URL, which is reported as the
            // generic failure.
            if (Objects.isNull(conn)) {
                msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG;
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG + "(" + e.getMessage() + ")";
        } finally {
            // Runs whether or not the connection was opened, so a test never leaves a connection
            // behind.
            DbUtils.close(conn);
        }
        return msg;
    }

    /**
     * Builds a class loader from comma-separated jar files or directories and connects through the
     * driver instance directly, bypassing DriverManager.
     */
    private static Connection connectionDriverManagerByJar(P_DataSourceConfig dataSourceConfig) throws Exception {
        String driverClass = dataSourceConfig.getDriverClass();
        String jarFilePath = dataSourceConfig.getDriverJarPath();
        // Example: "/opt/drivers,/tmp/x.jar" gives every .jar file in /opt/drivers plus
        // /tmp/x.jar.
        String[] jarFilePathArray = StringUtils.split(jarFilePath,",");
        List<URL> urlLists = new ArrayList<>();
        for (String filePath:jarFilePathArray) {
            File file = new File(filePath);
            if (file.isDirectory()){
                // A null directory filter makes FileUtils list only the top level of the
                // directory; jars in subdirectories are not picked up.
                Collection<File> files = FileUtils.listFiles(file, FileFilterUtils.suffixFileFilter(".jar"), null);
                for (File fileItem:files)
                    urlLists.add(fileItem.toURL());
            }else{
                urlLists.add(file.toURL());
            }
        }
        URL[] urls = new URL[urlLists.size()];

        for (int i =0;i< urlLists.size();i++)
            urls[i] = urlLists.get(i);

        // The null parent means classes resolve from the bootstrap loader and these jars only, so
        // the driver cannot clash with a different version on the application class path.
        URLClassLoader loader = new URLClassLoader(urls, null);
        // The driver is instantiated directly instead of being found through DriverManager, which
        // would not see classes from this loader.
        Driver driver = (Driver) loader.loadClass(driverClass).newInstance();

        String username = dataSourceConfig.getUserId();
        String password = DesUtil.decrypt(dataSourceConfig.getPassword());
        String url = dataSourceConfig.getJdbcUrl();
        Properties props = new Properties();
        // The password is sent only together with a non-blank user name.
        if (StringUtils.isNotBlank(username)) {
            props.put("user", username);
            props.put("password", password);
        }
        // Per the JDBC Driver contract, connect returns null when the URL is not one this driver
        // handles; the caller treats null as failure.
        return driver.connect(url, props);
    }

    /**
     * 链接关系型数据库
     */

    private static String connectRdbDataSource(P_DataSourceConfig dataSourceConfig) throws Exception {
        // The pool kind is chosen by a substring of the configured data source class name, checked
        // in the order c3p0, dbcp, then Druid.
        String msg = "";
        DataSource returnDataSource=null;
        Connection conn=null;
        try {
            String dataSourceClass = dataSourceConfig.getDataSource();
            if (dataSourceClass.indexOf("c3p0") != -1) {
                returnDataSource = connectC3P0DataSoucre(dataSourceConfig);
            } else if (dataSourceClass.indexOf("dbcp") != -1) {
                returnDataSource = connectDBCPDataSoucre(dataSourceConfig);
            } else {
                // A class name containing none of the three keywords still gets a Druid pool; this
                // message stays the result if that connection succeeds, and is replaced by the
                // failure text if it throws.
                if (dataSourceClass.indexOf("druid")==-1){
                    msg = "不支持的数据库链接池"+dataSourceClass;
                }
                returnDataSource = connectDruidDataSoucre(dataSourceConfig);
            }

            if (Objects.nonNull(returnDataSource)) {
                // Borrowing one connection is what actually opens a network session; building the
                // pool alone may not connect.
                conn = returnDataSource.getConnection();
                if (Objects.isNull(conn)) {
                    msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG + "("+e.getMessage()+")";
        } finally {
            // The borrowed connection is closed before the pool itself, and the pool is closed for
            // Druid and DBCP instances.
            DbUtils.close(conn);
            if (returnDataSource instanceof DruidDataSource) {
                ((DruidDataSource) returnDataSource).close();
            } else if (returnDataSource instanceof BasicDataSource) {
                ((BasicDataSource) returnDataSource).close();
            }
        }
        return msg;
    }

    private static String connectMongoDBDataSource(P_DataSourceConfig dataSource){
        String msg = "";
        MongoClient client = null;
        try {
            String jdbcUrl = dataSource.getJdbcUrl();
            String password = DesUtil.decrypt(dataSource.getPassword());
            String userId = dataSource.getUserId();

            // Both "$name" and "{name}" placeholder styles are supported; a null password or user
            // id makes replace throw, which the catch reports as a failure.
            jdbcUrl = jdbcUrl.replace("$password", password);
            jdbcUrl = jdbcUrl.replace("$userId", userId);

            jdbcUrl = jdbcUrl.replace("{password}", password);
            jdbcUrl = jdbcUrl.replace("{userId}", userId);

            MongoClientURI connectionString = new MongoClientURI(jdbcUrl);
            client = new MongoClient(connectionString);
            // The client connects lazily, so this call forces a real round trip to the server and
            // fails on a bad address or bad credentials.
            client.getDatabaseNames();
        }
        catch (Exception e){
            e.printStackTrace();
            msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG +"("+e.getMessage()+")";
        }
        finally {
            if (client!=null) {
                client.close();
            }
        }
        return msg;
    }


    /**
     * 链接测试RabbitMQ数据源
     */

    private static String connectRabbitMQDataSource(P_DataSourceConfig dataSourceConfig) throws IOException {
        // Host, user and virtual host are trimmed before use; the password is trimmed after
        // decryption.
        String msg = "";
        com.rabbitmq.client.Connection conn = null;

        String host = dataSourceConfig.getHost();
        String username = dataSourceConfig.getUserId();
        String password = dataSourceConfig.getPassword();
        // This line runs outside the try, so a bad port escapes this method and is caught by
        // testConnection instead.
        int port = Integer.valueOf(dataSourceConfig.getPort());
        String virtualHost = dataSourceConfig.getVirtualHost();
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(host.trim());
            factory.setPort(port);
            factory.setVirtualHost(virtualHost.trim().startsWith("/")?virtualHost:virtualHost);
            factory.setUsername(username.trim());
            factory.setPassword(DesUtil.decrypt(password).trim());
            factory.setAutomaticRecoveryEnabled(true);

            // Creating the connection performs the network handshake and login, so an exception
            // here covers both unreachable servers and rejected credentials.
            conn = factory.newConnection();
            //本步骤没有报错说明链接到了RabbitMQ服务器
        } catch (Exception e) {
            e.printStackTrace();
            msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG + "("+e.getMessage()+")";
        } finally {
            if (conn != null) {
                // Closing the connection also stops automatic recovery, which would otherwise keep
                // retrying in the background.
                conn.close();
            }
        }
        return msg;
    }

    /**
     * Builds a Druid pool from the free-form properties text plus the fixed connection fields.
     */
    private static DataSource connectDruidDataSoucre(P_DataSourceConfig dataSourceConfig) throws Exception {
        String props = dataSourceConfig.getProps();
        Properties prop = new Properties();
        if (StringUtils.isNotBlank(props)) {
            // Same "key=value" per line parsing as the other connectors; a line without "="
            // throws.
            String[] propsArray = StringUtils.split(props, "\n");
            for (String item : propsArray) {
                int spos = item.indexOf("=");
                String key = item.substring(0, spos);
                String value = item.substring(spos + 1, item.length());
                prop.put(key, value);
            }
        }
        // These four keys are set after the free-form properties, so they override any same-named
        // entries from the props text.
        prop.put("username", dataSourceConfig.getUserId());
        prop.put("password", DesUtil.decrypt(dataSourceConfig.getPassword()));
        prop.put("url",dataSourceConfig.getJdbcUrl());
        prop.put("driverClassName",dataSourceConfig.getDriverClass());
        DruidDataSource druidDataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(prop);
        // With reconnection turned off, the pool gives up after the first failed attempt, so a
        // test against a dead database fails quickly instead of waiting.
        if (!dataSourceConfig.getReConnectionFlag()) {
            //连接失败不重试
            druidDataSource.setConnectionErrorRetryAttempts(0);
            //连接断开或者出错后，终止等待，立即失败
            druidDataSource.setBreakAfterAcquireFailure(true);
            druidDataSource.setFailFast(true);
        }
        else{
            //连接尝试失败后进行延时等待的毫秒数
            druidDataSource.setTimeBetweenConnectErrorMillis(60000);
        }

        return druidDataSource;
    }

    /**
     * Creates the configured pool class by reflection and fills its bean properties from the props
     * text and the connection fields.
     */
    private static DataSource connectC3P0DataSoucre(P_DataSourceConfig dataSourceConfig) throws Exception {
        String props = dataSourceConfig.getProps();
        // Document is used here only as a string-keyed map for BeanUtils.populate, which converts
        // each string value to the property's type.
        Document doc = new Document();
        if (StringUtils.isNotBlank(props)) {
            String[] propsArray = StringUtils.split(props, "\n");
            for (String item : propsArray) {
                int spos = item.indexOf("=");
                String key = item.substring(0, spos);
                String value = item.substring(spos + 1, item.length());
                doc.put(key, value);
            }
        }
        // These keys are set after the props text, so user, password, jdbcUrl and driverClass
        // always come from the config fields.
        doc.put("user", dataSourceConfig.getUserId());
        doc.put("password", DesUtil.decrypt(dataSourceConfig.getPassword()));
        doc.put("jdbcUrl",dataSourceConfig.getJdbcUrl());
        doc.put("driverClass",dataSourceConfig.getDriverClass());
        String dataSourceClass = dataSourceConfig.getDataSource();

        // The class named in the config must have a public no-argument constructor and implement
        // DataSource, or the cast or instantiation throws.
        DataSource ds = (DataSource) Class.forName(dataSourceClass).newInstance();
        BeanUtils.populate(ds, doc);

        return ds;
    }

    /**
     * 连接DBCP数据源
     */

    private static DataSource connectDBCPDataSoucre(P_DataSourceConfig dataSourceConfig) throws Exception {
        String props = dataSourceConfig.getProps();
        Properties prop = new Properties();
        if (StringUtils.isNotBlank(props)) {
            String[] propsArray = StringUtils.split(props, "\n");
            for (String item : propsArray) {
                int spos = item.indexOf("=");
                String key = item.substring(0, spos);
                String value = item.substring(spos + 1, item.length());
                prop.put(key, value);
            }
        }
        // Connection fields override any same-named keys from the props text, just as in the Druid
        // builder.
        prop.put("username", dataSourceConfig.getUserId());
        prop.put("password", DesUtil.decrypt(dataSourceConfig.getPassword()));
        prop.put("url",dataSourceConfig.getJdbcUrl());
        prop.put("driverClassName",dataSourceConfig.getDriverClass());
        // The DBCP factory reads its settings from the standard property names such as url,
        // username and driverClassName.
        return BasicDataSourceFactory.createDataSource(prop);
    }

    /**
     * 测试链接REDIS数据源
     */

    private static String connectRedisDataSource(P_DataSourceConfig dataSourceConfig) {
        String msg = "";
        // The cluster flag selects a sharded pool over several servers; otherwise one server is
        // used.
        if (dataSourceConfig.getClusterFlag()){
            ShardedJedis shardedJedis = null;
            ShardedJedisPool shardedJedisPool = null;
            try {
                shardedJedisPool = connectShardedRedisDataSource(dataSourceConfig);
                // Borrowing a resource from the pool opens and authenticates a connection, so
                // reaching the log line means the server answered.
                shardedJedis = shardedJedisPool.getResource();
                LogUtil.info("Redis数据源链接成功(" + shardedJedis.toString() + ")");
            } catch (Exception e) {
                e.printStackTrace();
                msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG + "(" + e.getMessage() + ")";
            } finally {
                if (shardedJedis != null) {
                    // The borrowed resource is released before the pool is closed.
                    RedisUtil.close(shardedJedis);
                }
                if (shardedJedisPool != null) {
                    shardedJedisPool.close();
                }
            }
        }
        else {
            Jedis redisConn = null;
            JedisPool jedisPool = null;
            try {
                jedisPool = connectSingleRedisDataSource(dataSourceConfig);
                redisConn = jedisPool.getResource();
                LogUtil.info("Redis数据源链接成功(" + redisConn.toString() + ")");
            } catch (Exception e) {
                e.printStackTrace();
                msg = DataSourceTestConnector.DB_CONNECT_ERRROR_MSG + "(" + e.getMessage() + ")";
            } finally {
                if (redisConn != null) {
                    JRedisUtil.close(redisConn);
                }
                if (jedisPool != null) {
                    jedisPool.close();
                }
            }
        }

        return msg;
    }

    private static JedisPool connectSingleRedisDataSource(P_DataSourceConfig dataSourceConfig) throws Exception {
        JedisPool jedisPool = null;
        JedisPoolConfig config = new JedisPoolConfig();
        String password = DesUtil.decrypt(dataSourceConfig.getPassword());
        String[] jdbcUrlArray = dataSourceConfig.getJdbcUrl().split(":");
        if (jdbcUrlArray.length < 2)
            throw new Exception("Redis服务器地址格式配置错误:" + dataSourceConfig.getJdbcUrl() + " 正确格式为：IP:port");

        String ip = jdbcUrlArray[0];
        int port = Integer.parseInt(jdbcUrlArray[1]);

        String props = dataSourceConfig.getProps();
        Properties prop = new Properties();
        if (StringUtils.isNotBlank(props)) {
            String[] propsArray = StringUtils.split(props, "\n");
            for (String item : propsArray) {
                int spos = item.indexOf("=");
                String key = item.substring(0, spos);
                String value = item.substring(spos + 1, item.length());
                prop.put(key, value);
            }
        }

        // maxActive and maxIdle are required: if either is missing from the props text,
        // Integer.valueOf receives null and throws, which the caller reports as a failure.
        config.setMaxTotal(Integer.valueOf(prop.getProperty("maxActive")));
        config.setMaxIdle(Integer.valueOf(prop.getProperty("maxIdle")));
        // A missing testOnBorrow or testOnReturn yields false, because Boolean.valueOf(null) is
        // false.
        config.setTestOnBorrow(Boolean.valueOf(prop.getProperty("testOnBorrow")));
        config.setTestOnReturn(Boolean.valueOf(prop.getProperty("testOnReturn")));
        // The remaining pool settings are optional and are applied only when their keys are
        // present.
        if (prop.getProperty("minIdle")!=null)
            config.setMinIdle(Integer.valueOf(prop.getProperty("minIdle")));
        if (prop.getProperty("maxWait")!=null)
            config.setMaxWaitMillis(Long.valueOf(prop.getProperty("maxWait")));
        if (prop.getProperty("minEvictableIdleTimeMillis")!=null)
            config.setMinEvictableIdleTimeMillis(Long.parseLong(prop.getProperty("minEvictableIdleTimeMillis")));
        if (prop.getProperty("timeBetweenEvictionRunsMillis")!=null)
            config.setTimeBetweenEvictionRunsMillis(Long.parseLong(prop.getProperty("timeBetweenEvictionRunsMillis")));
        if (prop.getProperty("numTestsPerEvictionRun")!=null)
            config.setNumTestsPerEvictionRun(Integer.valueOf(prop.getProperty("numTestsPerEvictionRun")));

        // A blank or missing timeout keeps 30000 ms for both connect and read.
        int timeout = 30000;//配置超时时间，默认30000毫秒
        if (StringUtils.isNotBlank(prop.getProperty("timeout")))
           timeout = Integer.parseInt(prop.getProperty("timeout"));

        // A blank password selects the constructor without AUTH, so servers without a password can
        // still be tested.
        if (StringUtils.isNotBlank(password)) {
            jedisPool = new JedisPool(config,ip,port,timeout, password);
        } else {
            jedisPool = new JedisPool(config,ip,port,timeout);
        }

        return jedisPool;
    }

    private static ShardedJedisPool connectShardedRedisDataSource(P_DataSourceConfig dataSourceConfig) throws Exception {
            ShardedJedisPool jedisPool = null;
            GenericObjectPoolConfig<ShardedJedis> config = new GenericObjectPoolConfig<ShardedJedis>();
            String password = DesUtil.decrypt(dataSourceConfig.getPassword());
            String[] serverIPAndPorts = dataSourceConfig.getJdbcUrl().split(",");
            String props = dataSourceConfig.getProps();
            Properties prop = new Properties();
            if (StringUtils.isNotBlank(props)) {
                String[] propsArray = StringUtils.split(props, "\n");
                for (String item : propsArray) {
                    int spos = item.indexOf("=");
                    String key = item.substring(0, spos);
                    String value = item.substring(spos + 1, item.length());
                    prop.put(key, value);
                }
            }

            // Same required and optional pool keys as the single-server builder; maxActive and
            // maxIdle must be present.
            config.setMaxTotal(Integer.valueOf(prop.getProperty("maxActive")));
            config.setMaxIdle(Integer.valueOf(prop.getProperty("maxIdle")));
            config.setTestOnBorrow(Boolean.valueOf(prop.getProperty("testOnBorrow")));
            config.setTestOnReturn(Boolean.valueOf(prop.getProperty("testOnReturn")));
            if (prop.getProperty("minIdle")!=null)
                config.setMinIdle(Integer.valueOf(prop.getProperty("minIdle")));
            if (prop.getProperty("maxWait")!=null)
                config.setMaxWaitMillis(Long.valueOf(prop.getProperty("maxWait")));
            if (prop.getProperty("minEvictableIdleTimeMillis")!=null)
                config.setMinEvictableIdleTimeMillis(Long.parseLong(prop.getProperty("minEvictableIdleTimeMillis")));
            if (prop.getProperty("timeBetweenEvictionRunsMillis")!=null)
                config.setTimeBetweenEvictionRunsMillis(Long.parseLong(prop.getProperty("timeBetweenEvictionRunsMillis")));
            if (prop.getProperty("numTestsPerEvictionRun")!=null)
                config.setNumTestsPerEvictionRun(Integer.valueOf(prop.getProperty("numTestsPerEvictionRun")));

            List<JedisShardInfo> redisServerList = new LinkedList<>();
            JedisShardInfo jedisShardInfo = null;
            for (String serverConfig : serverIPAndPorts) {
                String[] serverInfoArray = serverConfig.split(":");

                String ip = serverInfoArray[0];
                // An entry without a port makes this index throw, which the caller reports as a
                // connection failure.
                String port = serverInfoArray[1];
                if (serverInfoArray.length > 2) {
                    String name = serverInfoArray[2];
                    jedisShardInfo = new JedisShardInfo(ip, Integer.valueOf(port), name);
                } else {
                    jedisShardInfo = new JedisShardInfo(ip, Integer.valueOf(port));
                }

                // The same password, when not blank, is applied to every shard.
                if (StringUtils.isNotBlank(password)) {
                    jedisShardInfo.setPassword(password);
                }

                redisServerList.add(jedisShardInfo);
            }
            // The pool does not contact the servers here; the caller's getResource call does that.
            jedisPool = new ShardedJedisPool(config, redisServerList);
            return jedisPool;
    }

    private static RestHighLevelClient getRestClient(String userName,String password,String hosts,int port) {
        //创建restClient对象
        RestHighLevelClient restHighLevelClient =  null;
        // All hosts share the single port passed in and use plain http.
        String[] hostArray = hosts.split(",");
        //初始化ES服务地址集合
        if (StringUtils.isBlank(password) && StringUtils.isBlank(userName)){
            // Without credentials only the first host in the list is used.
            HttpHost[] httpHosts = {new HttpHost(hostArray[0], port, "http")};
            restHighLevelClient = new RestHighLevelClient(RestClient.builder(httpHosts));
        }else{

            HttpHost[] httpHosts = new HttpHost[hostArray.length];
            for (int i=0;i<hostArray.length;i++)
                httpHosts[i] = new HttpHost(hostArray[i], port, "http");

            // AuthScope.ANY makes the credentials apply to every host in the list.
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,new UsernamePasswordCredentials(userName, password));

            RestClientBuilder builder = RestClient.builder(httpHosts).setRequestConfigCallback(
                    new RestClientBuilder.RequestConfigCallback() {
                        @Override
                        public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                            // A value of -1 leaves these RequestConfig timeouts undefined, so the
                            // client's defaults apply.
                            requestConfigBuilder.setConnectTimeout(-1);
                            requestConfigBuilder.setSocketTimeout(-1);
                            requestConfigBuilder.setConnectionRequestTimeout(-1);
                            return requestConfigBuilder;
                        }
                    }).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                @Override
                public HttpAsyncClientBuilder customizeHttpClient(final HttpAsyncClientBuilder httpClientBuilder) {
                    // Auth caching is turned off before the credentials provider is installed on
                    // the async client.
                    httpClientBuilder.disableAuthCaching();
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
            });
            restHighLevelClient = new RestHighLevelClient(builder);
        }

        return restHighLevelClient;
    }

    /**
     * 测试数据库网络连通性，无法解析出Host与Port时跳过测试
     * @return 仅当网络链接失败时返回false
     */

    public static boolean testNetworkConnectivity(String jdbcUrl,int port){
        // Returns true both when the socket connects and when no host and port can be found, so
        // only a refused or timed-out connection blocks the test.
        if (StringUtils.isNotBlank(jdbcUrl)) {
            LogUtil.info("准备测试数据库网络连通性");
            String host = "";
            // Only dotted IPv4 addresses are recognised; a host name gives no match, the host
            // stays blank and the probe is skipped.
            String ipRegex = "([0-9]{1,3}\\.){3}[0-9]{1,3}";
            Pattern ipPattern = Pattern.compile(ipRegex);
            Matcher ipMatch = ipPattern.matcher(jdbcUrl);
            if (ipMatch.find()) {
                host = ipMatch.group();
            }
            if (jdbcUrl.indexOf("phoenix")!=-1){
                String[] jdbcSplit = jdbcUrl.split(":");
                if (jdbcSplit.length!=0){
                    String portRegex = "([0-9]{1,5})";
                    Pattern portPattern = Pattern.compile(portRegex);
                    Matcher portMatch = portPattern.matcher(jdbcSplit[jdbcSplit.length-1]);
                    if (portMatch.find()) {
                        String match = portMatch.group();
                        String portValue = match;
                        if (StringUtils.isNotBlank(portValue)) {
                            port = Integer.parseInt(portValue);
                        }
                    }
                }
            }
            else{
                String portRegex = "(:[0-9]{1,5})";
                Pattern portPattern = Pattern.compile(portRegex);
                Matcher portMatch = portPattern.matcher(jdbcUrl);
                if (portMatch.find()) {
                    String match = portMatch.group();
                    String portValue = StringUtils.substringAfter(match, ":");
                    if (StringUtils.isNotBlank(portValue)) {
                        port = Integer.parseInt(portValue);
                    }
                }
            }
            // A port of 0 means none was configured or parsed, so the probe is skipped.
            if (StringUtils.isNotBlank(host) && port != 0) {
                LogUtil.info("测试数据库地址(" + host + ":" + port + ")");
                // try-with-resources closes the socket right after the connect attempt; only the
                // TCP handshake within TIMEOUT is checked.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.info("数据库网络链接失败");
                    return false;
                }
                LogUtil.info("数据库网络连通性测试正常");
                return true;
            }
        }
        LogUtil.info("数据库Host与Port匹配失败,跳过网络连通性测试");
        return true;
    }
}
