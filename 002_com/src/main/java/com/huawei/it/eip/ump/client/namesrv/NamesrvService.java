/*
 * Queries a name server over a Netty remoting client for two pieces of startup data: the list of
 * connector addresses and the file service URL. The constructor builds the remoting client with
 * TLS on or off, and start launches it and sets the started flag; both fetch methods send their
 * requests through that client. Each fetch sends one synchronous request bounded by
 * UmpConstants.TIMEOUT_MILLIS, decodes the reply only when its code is 0, and wraps any exception
 * in an UmpException naming the server address. The started and closed flags are separate, so a
 * service that has been shut down still reports itself as started.
 */
package com.huawei.it.eip.ump.client.namesrv;

import com.huawei.it.eip.ump.client.admin.UmpAdmin;
import com.huawei.it.eip.ump.client.config.ClientConfig;
import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfo;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfoWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.rocketmq.common.protocol.header.namesrv.GetKVConfigRequestHeader;
import org.apache.rocketmq.common.protocol.header.namesrv.GetKVConfigResponseHeader;
import org.apache.rocketmq.remoting.RemotingClient;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingClient;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;

public class NamesrvService implements UmpAdmin {
    private ClientConfig clientConfig;
    private RemotingClient remotingClient = null;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Namespace and key of the KV config entry that fetchFileServiceUrl reads.
     */
    public static final String NS_FTS = "fts";
    public static final String KEY_FTS_URL = "fileServiceUrl";

    public NamesrvService(ClientConfig clientConfig) {
        this(clientConfig, false);
    }

    public NamesrvService(ClientConfig clientConfig, boolean useTLS) {
        this.clientConfig = clientConfig;
        NettyClientConfig nettyClientConfig = new NettyClientConfig();
        nettyClientConfig.setUseTLS(useTLS);
        // No channel event listener is passed, so connection events are not reported to this
        // class.
        remotingClient = new NettyRemotingClient(nettyClientConfig, null);
    }

    public void start() {
        remotingClient.start();
        this.started.set(true);
    }

    public List<ConnectorInfo> fetchConnectorUrl(String umpNamesrvUrl) throws UmpException {
        // Returned as is when the reply code is not 0 or the reply has no body; it is immutable,
        // so callers cannot add to it.
        List<ConnectorInfo> connectorInfoList = Collections.emptyList();
        try {
            // request code 11: query the connector addresses
            RemotingCommand request = RemotingCommand.createRequestCommand(11, null);
            // Both values come from the client config and travel as extension fields beside the
            // request code.
            request.addExtField("client_ip_address", clientConfig.getClientIp());
            request.addExtField("app_id", clientConfig.getAppId());

            RemotingCommand response = remotingClient.invokeSync(umpNamesrvUrl, request, UmpConstants.TIMEOUT_MILLIS);
            // Code 0 is the remoting success code; any other code yields the empty list rather
            // than an exception.
            if (0 == response.getCode()) {
                byte[] body = response.getBody();
                if (body != null) {
                    ConnectorInfoWrapper connectorInfoWrapper = ConnectorInfoWrapper.decode(body, ConnectorInfoWrapper.class);
                    connectorInfoList = connectorInfoWrapper.getConnectorInfoList();
                }
            }
        } catch (Exception e) {
            throw new UmpException(String.format(Locale.ROOT, "fetchConnectorUrl from umpNamesrvUrl=%s encounter exception.",
                    umpNamesrvUrl), e);
        }
        return connectorInfoList;
    }

    public String fetchFileServiceUrl(String umpNamesrvUrl) throws UmpException {
        // Stays null when the reply code is not 0 or carries no decodable header, so callers must
        // handle a null URL.
        String fileServiceUrl = null;
        try {
            GetKVConfigRequestHeader customHeader = new GetKVConfigRequestHeader();
            customHeader.setNamespace(NS_FTS);
            customHeader.setKey(KEY_FTS_URL);
            // request code 7: read a KV config entry
            RemotingCommand request = RemotingCommand.createRequestCommand(7, customHeader);
            // Only the client IP is sent here; unlike the connector query, no app ID is attached.
            request.addExtField("client_ip_address", clientConfig.getClientIp());

            RemotingCommand response = remotingClient.invokeSync(umpNamesrvUrl, request, UmpConstants.TIMEOUT_MILLIS);
            if (0 == response.getCode()) {
                GetKVConfigResponseHeader responseHeader = (GetKVConfigResponseHeader) response
                        .decodeCommandCustomHeader(GetKVConfigResponseHeader.class);
                if (responseHeader != null) {
                    fileServiceUrl = responseHeader.getValue();
                }
            }
        } catch (Exception e) {
            throw new UmpException(String.format(Locale.ROOT, "fetchFileServiceUrl from umpNamesrvUrl=%s encounter exception.",
                    umpNamesrvUrl), e);
        }
        return fileServiceUrl;
    }

    @Override
    public boolean isStarted() {
        return this.started.get();
    }

    @Override
    public boolean isClosed() {
        return this.closed.get();
    }

    public void shutdown() {
        // compareAndSet lets only the first call shut the remoting client down; repeated calls do
        // nothing.
        if (this.closed.compareAndSet(false, true)) {
            remotingClient.shutdown();
        }
    }
}
