/*
 * Builds a Debezium embedded engine for one CDC entry and runs it on a single-thread executor. The
 * constructor fills roperties in this order: fixed connector settings, the database user and
 * decrypted password, host and port parsed from the stored JDBC URL, file or Kafka offset storage
 * chosen by the send type, and last the entry's advanced config, which overrides any earlier key.
 * start builds a fresh engine on every call and can block on startLock; close stops the engine and
 * can block on stopLock. The engine callbacks receive this manager, so they can reach the latches,
 * errorMsg and success through the accessors.
 */
package cn.dornetec.cdc.debezium;

import cn.dornetec.cdc.debezium.constant.CDCConnectorClassEnum;
import cn.dornetec.cdc.debezium.impl.CompletionCallbackImpl;
import cn.dornetec.cdc.debezium.impl.ConnectorCallbackImpl;
import cn.dornetec.cdc.debezium.listener.CDCDebeziumListener;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.cdc.vo.ETLDebeziumConfigVO;
import cn.dornetec.cdc.vo.ETLKafkaConfigVO;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import io.debezium.embedded.Connect;
import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.RecordChangeEvent;
import io.debezium.engine.format.ChangeEventFormat;

import java.io.File;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.source.SourceRecord;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class DebeziumManager {

    /**
     * Connector settings handed to the engine; a key put later replaces the earlier value.
     */
    private Properties roperties;

    private ETLCDCDebeziumEntry cdcDebezium;

    /**
     * Runs the engine; close shuts it down, and start replaces it when it has been shut down.
     */
    private ThreadPoolExecutor executor = null;

    private DebeziumEngine<RecordChangeEvent<SourceRecord>> engine;

    // 监听锁 阻塞监听请求，
    private CountDownLatch startLock;

    /**
     * Like startLock, created only by a sync start; close waits on it when called with sync.
     */
    private CountDownLatch stopLock;

    /**
     * Message that start returns while success is false; set by defDbInfo or through setErrorMsg.
     */
    private String errorMsg;

    /**
     * Starts true and is cleared by a host/port parse failure without a manually entered
     * database.hostname, or by setSuccess. While it is false, start runs no engine and returns
     * errorMsg.
     */
    private boolean success = true;

    public DebeziumManager(ETLCDCDebeziumEntry cdcDebezium) throws Exception {
        this.cdcDebezium = cdcDebezium;

        buildConfig();
        // Applied after buildConfig so values from the advanced config override the generated
        // defaults, including database.hostname and database.port.
        roperties.putAll(ConfigUtil.converConfigToMap(cdcDebezium.getDebeziumConfig().getCode()));
        // A manually entered database.hostname also stands in for a JDBC URL that failed to parse.
        success = success || roperties.containsKey("database.hostname");

        // 单线程执行引擎
        ThreadFactory threadFactory = new CustomizableThreadFactory("pool_" + cdcDebezium.getId());
        // One worker thread named pool_ plus the entry id; the queue is unbounded, so a second
        // engine submitted while one runs waits in the queue instead of being rejected.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    /**
     * 构建配置信息
     */
    private void buildConfig() throws Exception {
        // Created here because buildConfig runs from the constructor, while roperties is still
        // null.
        if (Objects.isNull(roperties)) {
            roperties = new Properties();
        }
        ETLDebeziumConfigVO debeziumConfig = cdcDebezium.getDebeziumConfig();
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        // Looks up the stored connection by the entry's dbConnId; its user, encrypted password and
        // JDBC URL feed the settings below.
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(debeziumConfig.getDbConnId());

        roperties.put("name", debeziumConfig.getConnectorName());
        roperties.put("connector.class", CDCConnectorClassEnum.getCode(debeziumConfig.getDbType()));
        roperties.put("heartbeat.interval.ms", "1000");
        roperties.put("include.schema.changes", "false");  // ddl itemChange事件

        // Listen type 1 lists the tables to skip, and any other value lists the tables to capture;
        // each list goes under both the current and the older Debezium key name.
        if ("1".equals(debeziumConfig.getListenType())) { // 黑名单
            roperties.put("table.exclude.list", debeziumConfig.getTables());// [databaseName.tableName]
            roperties.put("table.blacklist", debeziumConfig.getTables());// [databaseName.tableName]
        } else {
            roperties.put("table.include.list", debeziumConfig.getTables());// [databaseName.tableName]
            roperties.put("table.whitelist", debeziumConfig.getTables());// [databaseName.tableName]
        }
        roperties.put("database.server.name", debeziumConfig.getConnectorName() + "_cdc");
        roperties.put("database.user", dataSourceConfig.getUserId());
        roperties.put("database.password", DesUtil.decrypt(dataSourceConfig.getPassword()));
        roperties.put("database.dbname", debeziumConfig.getDbName());

        // The local and Kafka steps depend on mutually exclusive send types, so at most one of
        // them sets offset.storage.
        defDbInfo(debeziumConfig, dataSourceConfig);
        localDebeziumDefConfig();
        kafkaDebeziumDefConfig();
    }

    private void defDbInfo(ETLDebeziumConfigVO debeziumConfig, P_DataSourceConfig dataSourceConfig) {
        // Both stay empty unless parsing sets them; a type outside the three known ones with no
        // port in its URL keeps port empty.
        String hostname = "";
        String port = "";
        try {
            // Oracle thin URL, e.g. jdbc:oracle:thin:@dbhost:1521:ORCL: the text after @ is
            // dbhost:1521:ORCL, cut at the last colon to dbhost:1521, giving host dbhost and port
            // 1521.
            if ("Oracle".equals(debeziumConfig.getDbType())) {
                String jdbcUrl = dataSourceConfig.getJdbcUrl();
                jdbcUrl = jdbcUrl.substring(jdbcUrl.indexOf("@") + 1, jdbcUrl.length());
                jdbcUrl = jdbcUrl.substring(0, jdbcUrl.lastIndexOf(":"));
                hostname = jdbcUrl.split(":")[0];
                port = jdbcUrl.split(":")[1];
            } else {
                try {
                    String jdbcUrl = dataSourceConfig.getJdbcUrl();
                    jdbcUrl = jdbcUrl.substring(jdbcUrl.indexOf("//") + 2, jdbcUrl.length());

                    if (jdbcUrl.indexOf("/") != -1) {
                        jdbcUrl = jdbcUrl.substring(0, jdbcUrl.indexOf("/"));
                    } else {
                        jdbcUrl = jdbcUrl.split("[;?]")[0];
                    }
                    String[] jdbcUrlSp = jdbcUrl.split(":");
                    hostname = jdbcUrl.split(":")[0];
                    if (jdbcUrlSp.length > 1) {
                        port = jdbcUrl.split(":")[1];
                    } else if ("SqlServer".equals(debeziumConfig.getDbType())) {
                        port = "1433";
                    } else if ("MySql".equals(debeziumConfig.getDbType())) {
                        port = "3306";
                    } else if ("PostgresSQL".equals(debeziumConfig.getDbType())) {
                        port = "5432";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown so the outer catch marks the manager as failed.
                    throw e;
                }

            }

            roperties.put("database.hostname", hostname);
            roperties.put("database.port", port);
        } catch (Exception e) {
            this.success = false;
            this.errorMsg = "ip端口解析失败,请在高级配置处手动填写database.hostname 和  database.port 参数";
        }
    }

    private void kafkaDebeziumDefConfig() {
        // Send type 1 keeps offsets and schema history in Kafka instead of local files.
        if ("1".equals(cdcDebezium.getDataSendType())) {
            ETLKafkaConfigVO kafkaConfig = cdcDebezium.getKafkaConfig();
            roperties.put("offset.storage", "org.apache.kafka.connect.storage.KafkaOffsetBackingStore");
            roperties.put("offset.storage.topic", "rc_cdc_offset");
            roperties.put("offset.flush.interval.ms", "0");
            roperties.put("offset.storage.partitions", "1");
            roperties.put("offset.storage.replication.factor", "1");
            try {
                // The Kafka connection's JDBC URL field holds the broker list used for both
                // bootstrap keys; if the lookup throws, both keys stay unset.
                P_DataSourceConfig dataSourceConfig = ConfigUtil.getKafkaInfo(kafkaConfig.getDbConnId());
                roperties.put("database.history.kafka.bootstrap.servers", dataSourceConfig.getJdbcUrl());
                roperties.put("bootstrap.servers", dataSourceConfig.getJdbcUrl());
            } catch (Exception e) {
            }
            // The history topic name comes from the configured topic, e.g. topic orders gives
            // rc_cdc_history_orders.
            roperties.put("database.history.kafka.topic", "rc_cdc_history_" + kafkaConfig.getTopic());
        }
    }

    private void localDebeziumDefConfig() {
        // A blank or 0 send type stores offsets and schema history in files.
        if (StringUtils.isBlank(cdcDebezium.getDataSendType()) || "0".equals(cdcDebezium.getDataSendType())) {
            String savePath = cdcDebezium.getDebeziumConfig().getLocalSavePath();
            String osName = System.getProperty("os.name");
            if (StringUtils.isBlank(savePath)) {
                // The default directory is D: plus a separator when the OS name contains windows
                // or mac, and /usr/ otherwise.
                savePath = (osName.toUpperCase().contains("windows".toUpperCase()) || osName.toUpperCase().contains("mac".toUpperCase()) ?
                        "D:" + File.separator : File.separator + "usr" + File.separator);
            }
            roperties.put("offset.storage", "org.apache.kafka.connect.storage.FileOffsetBackingStore");
            // A separator is added only when the path has no trailing slash or backslash, e.g.
            // /data/cdc gives /data/cdc/offsets.dat on Unix-like systems.
            roperties.put("offset.storage.file.filename", savePath + ((!savePath.endsWith("\\") && !savePath.endsWith("/")) ? File.separator : "") + "offsets.dat");
            roperties.put("offset.flush.interval.ms", "0");
            roperties.put("database.history", "io.debezium.relational.history.FileDatabaseHistory");
            roperties.put("database.history.file.filename", savePath + ((!savePath.endsWith("\\") && !savePath.endsWith("/")) ? File.separator : "") + "dbhistory.dat");
        }
    }


    public String start(boolean sync, long timeOut, TimeUnit timeUnit) {
        if (success) {
            if (sync) {
                // Fresh latches for each sync start; a non-sync start keeps whatever latches
                // already exist.
                startLock = new CountDownLatch(1);
                stopLock = new CountDownLatch(1);
            }

            // A new engine is built on every call from the current roperties, and the callbacks
            // get this manager so they can update the latches, errorMsg and success.
            this.engine = DebeziumEngine.create(ChangeEventFormat.of(Connect.class))
                    .using(roperties)
                    .using(new CompletionCallbackImpl(this))
                    .using(new ConnectorCallbackImpl(this))
                    .notifying(new CDCDebeziumListener(cdcDebezium))
                    .build();
            // close shuts the executor down, and a shut-down executor rejects new tasks, so a
            // restart needs a new one.
            if (executor.isShutdown()) {
                executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomizableThreadFactory("pool_" + cdcDebezium.getId()));
            }
            executor.execute(engine);
            if (sync) {
                try {
                    // await returns false rather than throwing when the timeout passes, so the
                    // timeout message is returned only on interruption; otherwise the success
                    // check below decides the reply.
                    startLock.await(timeOut, timeUnit);
                } catch (InterruptedException e) {
                    return "链接器启动超时,请检查数据库等链接信息！";
                }
            }
        }
        // Checked again because setSuccess can clear success while the start is being awaited.
        if (!success) {
            return errorMsg;
        }
        return "链接器启动成功";
    }

    public String close(boolean sync, long timeOut, TimeUnit timeUnit) throws Exception {
        // Without a prior start there is nothing to stop, and the success message is returned.
        if (engine != null) {
            engine.close();
            // shutdown lets the running engine task finish but accepts no new tasks, which is why
            // start recreates the executor.
            executor.shutdown();
            if (sync) {
                try {
                    // Waits on the latch from the last sync start; as in start, an expired timeout
                    // still ends in the success message.
                    stopLock.await(timeOut, timeUnit);
                } catch (InterruptedException e) {
                    return "链接器关闭超时";
                }
            }
        }
        return "链接器关闭成功";
    }

    public ETLCDCDebeziumEntry getCdcDebezium() {
        return cdcDebezium;
    }

    public CountDownLatch getStartLock() {
        return startLock;
    }

    public void setStartLock(CountDownLatch startLock) {
        this.startLock = startLock;
    }

    public CountDownLatch getStopLock() {
        return stopLock;
    }

    public void setStopLock(CountDownLatch stopLock) {
        this.stopLock = stopLock;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
