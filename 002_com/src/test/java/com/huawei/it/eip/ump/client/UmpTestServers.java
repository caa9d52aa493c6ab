/*
 * Starts in this process the servers the client library talks to, and tears them down again. start
 * brings up the RocketMQ name server on a free port, then the broker registered with it, then a
 * stub UMP name server and an HTTP file service. Their addresses are published in static fields
 * that configure and the tests read. start returns at once while a broker is running, and stop
 * clears the broker so that start can run again. createTopic must be called before a topic is
 * used, because the broker refuses to create topics on its own.
 */
package com.huawei.it.eip.ump.client;

import com.huawei.it.eip.ump.common.protocol.ResponseCode;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfo;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfoWrapper;
import com.sun.net.httpserver.HttpServer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.protocol.header.namesrv.GetKVConfigResponseHeader;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingServer;
import org.apache.rocketmq.remoting.netty.NettyRequestProcessor;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.slf4j.LoggerFactory;

/**
 * The servers behind the library, in process on this machine: the RocketMQ name server and broker
 * (the broker creates no topic by itself), a small UMP name server that names the connectors (the
 * RocketMQ name server first, by its lower send count) and the file service url, and that file
 * service, which keeps uploaded bodies in memory.
 */
public class UmpTestServers {
    public static String namesrvAddr;
    public static String umpNamesrvAddr;
    /**
     * The address of a port that freePort has just released, used as a name server or connector
     * that cannot be reached.
     */
    public static String deadAddr;
    public static String fileServiceUrl;
    /**
     * Bodies uploaded to the file service, keyed by the id given in the upload query. The tests
     * look them up by the body's SHA-256 hex. stop does not clear this map.
     */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private static File storeDir;
    private static NamesrvController namesrv;
    private static BrokerController broker;
    private static NettyRemotingServer umpNamesrv;
    private static HttpServer fileService;

    /**
     * synchronized, so concurrent callers start the servers only once.
     */
    public static synchronized void start() throws Exception {
        // A non-null broker means the servers are up; stop resets it to null.
        if (broker != null) {
            return;
        }
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        // as the servers' own start classes do: the name server reads a broker's registration by it
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        // Holds the name server's KV file, the store root and the commit log; stop deletes it.
        storeDir = Files.createTempDirectory("ump-rocketmq").toFile();
        deadAddr = "127.0.0.1:" + freePort();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(storeDir, "kvConfig.json").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        // Port 0 lets the system choose a port, which is read back two lines below.
        namesrvNetty.setListenPort(0);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        namesrvAddr = "127.0.0.1:" + ((NettyRemotingServer) namesrv.getRemotingServer()).localListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setBrokerIP1("127.0.0.1");
        // Topics exist only once createTopic creates them, and sends to any other topic fail with
        // no route.
        brokerConfig.setAutoCreateTopicEnable(false);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        int port = freePort();
        // Picks another free port until the port two below it is free as well.
        while (!isFree(port - 2)) {
            port = freePort(); // the broker's second channel listens two ports below
        }
        brokerNetty.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(storeDir.getPath());
        store.setStorePathCommitLog(new File(storeDir, "commitlog").getPath());
        store.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        store.setMaxHashSlotNum(10000);
        store.setMaxIndexNum(40000);
        // The HA port is also taken from freePort.
        store.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();

        // Started after the broker. fileServiceUrl is read only when a request arrives, so it may
        // be set afterwards by startFileService.
        startUmpNamesrv();
        startFileService();
    }

    /** answers the connector lookup (code 11) and the KV read of the file service url (code 7) */
    private static void startUmpNamesrv() {
        // Port 0 again; the chosen port is read back once the server has started.
        NettyServerConfig config = new NettyServerConfig();
        config.setListenPort(0);
        umpNamesrv = new NettyRemotingServer(config);
        umpNamesrv.registerDefaultProcessor(new NettyRequestProcessor() {
            @Override
            public RemotingCommand processRequest(io.netty.channel.ChannelHandlerContext ctx, RemotingCommand request) {
                // Request code 7 gets a KV response whose value is the file service url.
                if (request.getCode() == 7) {
                    RemotingCommand response = RemotingCommand.createResponseCommand(GetKVConfigResponseHeader.class);
                    ((GetKVConfigResponseHeader) response.readCustomHeader()).setValue(fileServiceUrl);
                    response.setCode(ResponseCode.SUCCESS);
                    return response;
                }
                // Every request other than code 7 gets the connector list, the dead address first
                // with send count 9 and the RocketMQ name server second with 1.
                ConnectorInfoWrapper wrapper = new ConnectorInfoWrapper();
                wrapper.setConnectorInfoList(Arrays.asList(
                        new ConnectorInfo(deadAddr, 9L, 0L, 0.0, 0.0, 0L, 0L),
                        new ConnectorInfo(namesrvAddr, 1L, 0L, 0.0, 0.0, 0L, 0L)));
                RemotingCommand response = RemotingCommand.createResponseCommand(ResponseCode.SUCCESS, null);
                response.setBody(wrapper.encode());
                return response;
            }

            @Override
            public boolean rejectRequest() {
                // Never refuses a request.
                return false;
            }
        }, Executors.newSingleThreadExecutor());
        umpNamesrv.start();
        umpNamesrvAddr = "127.0.0.1:" + umpNamesrv.localListenPort();
    }

    /** POST /fs?sha256=X keeps the body under X and answers X; GET /fs/X gives it back */
    private static void startFileService() throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        fileService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fileService.createContext("/fs", exchange -> {
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                // The id is everything after the "sha256=" prefix, so the query must start with it
                // and carry only that parameter.
                String id = exchange.getRequestURI().getQuery().substring("sha256=".length());
                try (InputStream in = exchange.getRequestBody()) {
                    files.put(id, in.readAllBytes());
                }
                answer = id.getBytes(StandardCharsets.UTF_8);
            } else {
                // Any method other than POST is served as a read: the path after "/fs/" is the id,
                // and an unknown id yields null.
                answer = files.get(exchange.getRequestURI().getPath().substring("/fs/".length()));
            }
            // A missing body gives 404 with length -1, which sends no response body; otherwise 200
            // with the exact byte count.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (answer != null) {
                    out.write(answer);
                }
            }
        });
        fileService.start();
        // The url ends in "/fs" with no trailing slash.
        fileServiceUrl = "http://127.0.0.1:" + fileService.getAddress().getPort() + "/fs";
    }

    /**
     * Stops the servers in the reverse order of start. Resetting broker lets a later start run
     * again.
     */
    public static synchronized void stop() {
        fileService.stop(0);
        umpNamesrv.shutdown();
        broker.shutdown();
        namesrv.shutdown();
        broker = null;
        FileUtils.deleteQuietly(storeDir);
    }

    /** a topic of four queues, made known to the name server */
    public static void createTopic(String topic) {
        // Four read queues and four write queues, readable and writable.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        // Registers the broker with the name server again, so clients find a route to the new
        // topic.
        broker.registerBrokerAll(true, false, true);
    }

    /** the settings every client needs, with the RocketMQ name server as its connector */
    public static <T extends AbstractClient> T configure(T client, String topic) {
        // The RocketMQ name server is set directly as the connector, so the client does not need
        // the UMP name server.
        client.setUmpConnectorUrls(namesrvAddr);
        client.setTopic(topic);
        // The retry topic in the retry test is built from this appId.
        client.setAppId("app1");
        client.setAppSecret("secret1");
        return client;
    }

    /**
     * Binds port 0, reads the port the system chose and closes the socket on return.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * True when the port can be bound; the socket is closed at once.
     */
    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
