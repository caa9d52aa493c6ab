/*
 * Base for the messaging clients: it checks and freezes configuration, sets TLS system properties,
 * finds connector addresses through one or more name servers, and authenticates over a
 * RemotingClient. start() runs checkConfig, an optional subclass gate, then a fresh
 * NamesrvService, the subclass startClient and freezeConfig, in that order. Authentication is
 * driven from outside through the AuthClient methods, which call login() on whatever
 * RemotingClient was last handed in. Message conversion reads only the frozen fixClientConfig
 * copy, so setter changes made after a successful start do not reach converted messages.
 */
package com.huawei.it.eip.ump.client;

import com.huawei.it.eip.ump.client.config.ClientConfig;
import com.huawei.it.eip.ump.client.namesrv.NamesrvService;
import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.message.MessageConverter;
import com.huawei.it.eip.ump.common.message.UmpRequestHeader;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfo;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfoWrapper;
import com.huawei.it.eip.ump.common.security.Coder;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.client.ext.mqs.AuthClient;
import org.apache.rocketmq.client.ext.mqs.netty.UmpNettyRemotingClient;
import org.apache.rocketmq.common.message.MessageBatch;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.RemotingClient;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClient extends ClientConfig implements AuthClient {

	private static final Logger LOGGER = LoggerFactory.getLogger("UmpClient");
	public static Map<String, Boolean> clientInstanceMap = new HashMap<String, Boolean>();

	protected AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Request code sent as the login command; subclasses may replace it before authentication.
	 */
	protected int clientLoginCode = 18;
	protected String clientName = "consumer";
	protected String connectorUrl = null;
	protected Iterator<ConnectorInfo> connit = null;
	protected ConnectorInfoWrapper connectorInfoWrapper;
	protected RemotingClient remotingClient;
	protected NamesrvService namesrvService;

	protected long channelActiveTime = 0L;

	protected final AtomicBoolean closed = new AtomicBoolean(false);
	protected long heartBeatPeriod = 1000 * 30;	// 30 s

	protected int maxMessageSize = 1024 * 1024 * 2;	// 2M
	protected int compressSize = 1024 * 4;	// 4k
	/**
	 * Send timeout in milliseconds, 12 seconds.
	 */
	protected int sendMsgTimeout = 12 * 1000;

	/**
	 * Snapshot filled by freezeConfig during start; the message converters read from it instead of
	 * the live settings.
	 */
	protected final ClientConfig fixClientConfig = new ClientConfig();
	protected boolean tlsTestModeEnable = false;
	protected boolean tlsClientAuthServer = false;
	protected String tlsClientTrustCertPath = null;
	protected String tlsClientKeyPath = null;
	protected String tlsClientKeyPassword = null;
	protected String tlsClientCertPath = null;
	private boolean useTLS;
	/**
	 * Set only by start() after the whole start sequence succeeds, not by login() itself.
	 */
	private AtomicBoolean loggedIn = new AtomicBoolean(false);

	/**
	 * Defaults to the number of available processors seen when the instance is created.
	 */
	protected int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();


	@Override
	public void authenticateClient(RemotingClient remotingClient) throws MQClientException {
		// The client must be stored first because login() sends its request through
		// this.remotingClient.
		this.remotingClient = remotingClient;
		this.authenticateClient();
	}


	@Override
	public void authenticateClient() throws MQClientException {
		this.login();
	}


	protected List<String> fetchConnector() throws MQClientException {
		return this.fetchConnector(this.namesrvService);
	}


	/**
	 * Tries each ';'-separated name server in order and keeps the first non-empty connector list;
	 * an UmpException is logged and the next server is tried, while other exceptions propagate.
	 * The list is sorted with getConnectorInfoComparator before being mapped to URLs, so the
	 * least-used connectors come first.
	 */
	protected List<String> fetchConnector(NamesrvService namesrvService) throws MQClientException {
		List<ConnectorInfo> connectorInfoList = Collections.emptyList();
		for (String umpNamesrvUrl : this.getUmpNamesrvUrls().split(";")) {
			try {
				connectorInfoList = namesrvService.fetchConnectorUrl(umpNamesrvUrl);
				if (!CommonUtils.isEmpty(connectorInfoList)) {
					break;
				}
			} catch (UmpException e) {
				LOGGER.warn("initial connector encounter inactive umpNamesrv: {}", umpNamesrvUrl, e);
			}
		}
		if (CommonUtils.isEmpty(connectorInfoList)) {
			// Reached when every name server failed or returned an empty list; code -1 marks this
			// case.
			throw new MQClientException(-1, String.format(Locale.ENGLISH, "cannot fetch any active connector from umpNamesrvUrls=%s",
					this.getUmpNamesrvUrls()));
		}
		Collections.sort(connectorInfoList, this.getConnectorInfoComparator());
		return this.getConnectorUrls(connectorInfoList);
	}


	/**
	 * Keeps the input order, so sorted connectors yield URLs in the same order.
	 */
	protected List<String> getConnectorUrls(List<ConnectorInfo> connectorInfoList) {
		List<String> connectorUrlList = new ArrayList<String>();
		for (ConnectorInfo connectorInfo : connectorInfoList) {
			connectorUrlList.add(connectorInfo.getConnectorUrl());
		}
		return connectorUrlList;
	}


	/**
	 * Joins the fetched URLs with ';', for example [a, b] gives "a;b". On any failure the error is
	 * only logged and connectorUrl keeps its previous value.
	 */
	protected void fetchConnectorUrl() {
		try {
			List<String> connectorUrlList = this.fetchConnector();
			StringBuilder sb = new StringBuilder();
			for (String url : connectorUrlList) {
				if (sb.length() > 0) {
					sb.append(";");
				}
				sb.append(url);
			}
			this.connectorUrl = sb.toString();
		} catch (Exception e) {
			LOGGER.error("FetchConnectorUrl exception", e);
		}
	}


	/**
	 * Resolved once and cached: configured umpConnectorUrls win, otherwise the name servers are
	 * queried. If that query fails, connectorUrl stays null and later calls try again.
	 */
	protected String getConnectorUrl() {
		if (this.connectorUrl == null) {
			if (CommonUtils.isNotEmpty(this.getUmpConnectorUrls())) {
				this.connectorUrl = this.getUmpConnectorUrls();
			}else {
				this.fetchConnectorUrl();
			}
		}

		return this.connectorUrl;
	}


	/**
	 * Does nothing when no name server is configured. A null answer ends the loop without asking
	 * the remaining servers; only an UmpException moves on to the next one.
	 */
	protected void fetchFileServiceUrl() {

		if (CommonUtils.isEmpty(this.getUmpNamesrvUrls())) {
			return;
		}

		for (String umpNamesrvUrl : this.getUmpNamesrvUrls().split(";")) {
			try {
				String ftsUrl = this.namesrvService.fetchFileServiceUrl(umpNamesrvUrl);
				if (ftsUrl == null) {
					break;
				}
				this.setFileServiceUrl(ftsUrl);
				break;
			} catch (UmpException e) {
				LOGGER.warn("fetchFileServiceUrl from umpNamesrv encounter inactive umpNamesrv: {}", umpNamesrvUrl, e);
			}
		}

	}



	/**
	 * TLS properties are written here only when useTLS is set, before the instance gate. The gate
	 * failing returns silently without starting anything.
	 */
	public void start() throws UmpException {
		this.checkConfig();
		if (this.useTLS) {
			System.setProperty("tls.client.keyPath", this.tlsClientKeyPath);
			System.setProperty("tls.client.keyPassword", this.tlsClientKeyPassword);
			System.setProperty("tls.client.certPath", this.tlsClientCertPath);
			System.setProperty("tls.client.authServer", String.valueOf(this.tlsClientAuthServer));
			System.setProperty("tls.client.trustCertPath", this.tlsClientTrustCertPath);
			System.setProperty("tls.test.mode.enable", String.valueOf(this.tlsTestModeEnable));
		}
		try {

			if (this.isAddInstanceAllow() == false) {
				LOGGER.error("not allow to create more mqs client instance");
				return;
			}

			// Only the first successful start stays set up; later calls are no-ops. loggedIn becomes
			// true only after startClient and freezeConfig both succeed.
			if (this.started.compareAndSet(false, true)) {
				this.namesrvService = new NamesrvService(this, this.useTLS);
				this.namesrvService.start();
				this.startClient();
				this.freezeConfig();
				this.loggedIn.set(true);
			}
		} catch (Exception e) {
			this.shutdownClient();
			if (this.remotingClient != null) {
				this.remotingClient.shutdown();
			}
			this.started.set(false);
			throw new UmpException(String.format(Locale.ENGLISH, "Failed to start %s with settings: %s, %s", this.clientName, super.toString(),
					e.getMessage()));
		} finally {
			// Runs on every exit once a NamesrvService exists, including success and the early
			// gate return.
			if (this.namesrvService != null) {
				this.namesrvService.shutdown();
			}
		}
	}


	/**
	 * Sends a login command with a fresh UUID message id and the app secret, Base64-encoded from
	 * its UTF-8 bytes, as the body. Account and enterprise are added only when both are non-null.
	 */
	protected void login() throws MQClientException {
		UmpRequestHeader header = new UmpRequestHeader();
		header.setAppId(this.getAppId());
		header.setTopic(this.getTopic());
		header.setTags(this.getTags());
		header.setClientIp(this.getClientIp());
		header.setMessageId(CommonUtils.generateUuid());
		header.setClientName(this.clientName);

		RemotingCommand response = null;
		try {
			RemotingCommand request = RemotingCommand.createRequestCommand(this.clientLoginCode, header);
			String appSecret = Coder.encryptBASE64(this.getAppSecret().getBytes("UTF-8"));
			request.setBody(appSecret.getBytes("UTF-8"));
			if (this.getAccount() != null && this.getEnterprise() != null) {
				header.setAccount(this.getAccount());
				header.setEnterprise(this.getEnterprise());
			}
			long timeoutMillis = this.getLoginTimeoutMillis();
			// Raises a configured timeout that is too small up to UmpConstants.TIMEOUT_MILLIS.
			if (timeoutMillis < UmpConstants.TIMEOUT_MILLIS) {
				timeoutMillis = UmpConstants.TIMEOUT_MILLIS;
			}
			// The address argument is null, so the remoting client picks the target from its own
			// address list.
			response = this.remotingClient.invokeSync(null, request, timeoutMillis);
		} catch (Exception e) {
			throw new MQClientException(String.format(Locale.ENGLISH, "%s login encounter exception with appId: %s", this.clientName, this.getAppId()), e);
		}

		// Any non-zero code is a rejected login; when there is no remark, the text becomes, for
		// example, "error code: 17".
		if (0 != response.getCode()) {
			String remark = response.getRemark();
			if (remark == null) {
				remark = "error code: " + response.getCode();
			}
			throw new MQClientException(response.getCode(), remark);
		}

		LOGGER.info("authenticate successfully, connectorUrls: {}", this.remotingClient.getNameServerAddressList());
	}



	/**
	 * Only the first call does any work because of the closed flag; started is left unchanged, so
	 * isStarted can still be true after shutdown.
	 */
	public void shutdown() throws UmpException {
		try {
			if (this.closed.compareAndSet(false, true)) {
				this.shutdownClient();
				if (this.namesrvService != null) {
					this.namesrvService.shutdown();
				}
			}
		} catch (Exception e) {
			throw new UmpException("shutdown " + this.clientName + " encounter exception.", e);
		}
	}


	public boolean isStarted() {
		return this.started.get();
	}


	public boolean isClosed() {
		return this.closed.get();
	}


	@Override
	public boolean isLoggedIn() {
		return this.loggedIn.get();
	}


	/**
	 * Uses the frozen appId, topic and client IP, so it depends on start() having called
	 * freezeConfig.
	 */
	protected MessageExt toMqMessage(Message umpMessage) throws UmpException {
		return MessageConverter.toMqMessage(umpMessage,
				this.fixClientConfig.getAppId(),
				this.fixClientConfig.getTopic(),
				this.fixClientConfig.getClientIp());
	}


	protected MessageBatch toMqMessageBatch(com.huawei.it.eip.ump.common.message.MessageBatch umpMessageBatch) throws UmpException {
		return MessageConverter.toMqMessageBatch(umpMessageBatch,
				this.fixClientConfig.getAppId(),
				this.fixClientConfig.getTopic(),
				this.fixClientConfig.getClientIp());
	}


	/**
	 * Copies the broker properties, strips system tags, and adds the broker message id under
	 * rmq_msg_id. The four id keys are removed from the map as they move into dedicated fields, so
	 * they no longer appear among the properties.
	 */
	protected Message toUmpMessage(MessageExt messageExt) throws UmpException {
		Message message = new Message();
		Map<String, String> map = ConvertUtils.cleanSysTag(CommonUtils.mapCoppy(messageExt.getProperties()));
		map.put("rmq_msg_id", messageExt.getMsgId());
		message.setProperties(map);
		message.setMessageId(map.remove("message_id"));
		message.setMessageGroupId(map.remove("ump_message_group_id"));
		message.setBusinessId(map.remove("business_id"));
		message.setBatchMessageId(map.remove("batch_message_id"));

		message.setTags(messageExt.getTags());
		message.setBornTimestamp(messageExt.getBornTimestamp());
		message.setStoreTimestamp(messageExt.getStoreTimestamp());
		message.setDelayTimeLevel(messageExt.getDelayTimeLevel());
		message.setReconsumeTimes(messageExt.getReconsumeTimes());

		// A missing flag means 0; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException. The flag itself stays in the property map.
		String umpMessageFlag = map.get("ump_message_flag");
		int umpSysFlag = umpMessageFlag == null ? 0 : Integer.parseInt(umpMessageFlag);
		ConvertUtils.convertBody(messageExt, message, umpSysFlag);
		return message;
	}


	/**
	 * At least one of the name server or connector URL lists must be set; topic, appId and
	 * appSecret are each required, and the first missing one decides the message.
	 */
	protected void checkConfig() throws UmpException {
		if (CommonUtils.isEmpty(this.getUmpNamesrvUrls())
				&& CommonUtils.isEmpty(this.getUmpConnectorUrls())) {
			throw new UmpException("umpNamesrvUrls or umpConnectorUrls is required.");
		}
		if (CommonUtils.isEmpty(this.getTopic())) {
			throw new UmpException("topic is required.");
		}
		if (CommonUtils.isEmpty(this.getAppId())) {
			throw new UmpException("appId is required.");
		}
		if (CommonUtils.isEmpty(this.getAppSecret())) {
			throw new UmpException("appSecret is required.");
		}
	}


	/**
	 * Called in start() after startClient, so the snapshot reflects any settings changed there.
	 */
	protected void freezeConfig() {
		this.fixClientConfig.setAppId(this.getAppId());
		this.fixClientConfig.setAppSecret(this.getAppSecret());
		this.fixClientConfig.setTopic(this.getTopic());
		this.fixClientConfig.setTags(this.getTags());
		this.fixClientConfig.setEncryptTransport(this.isEncryptTransport());
		this.fixClientConfig.setUmpNamesrvUrls(this.getUmpNamesrvUrls());
		this.fixClientConfig.setCompressLargeBody(this.isCompressLargeBody());
		this.fixClientConfig.setInstanceName(this.getInstanceName());
		this.fixClientConfig.setClientIp(this.getClientIp());
	}


	@Override
	public void freshConnectorList() {

		NamesrvService service = new NamesrvService(this);
		try {
			service.start();
			List<String> addrList = this.fetchConnector(service);
			this.remotingClient.updateNameServerAddressList(addrList);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			service.shutdown();
		}
	}


	/**
	 * Does nothing unless the remoting client is an UmpNettyRemotingClient.
	 */
	protected void closeCurrentChannel() {
		if (this.remotingClient instanceof UmpNettyRemotingClient) {
			UmpNettyRemotingClient client = (UmpNettyRemotingClient) this.remotingClient;
			client.closeCurrentChannel();
		}
	}


	/**
	 * The address list is refreshed before the channel is closed, so the list has already been
	 * updated when the close happens.
	 */
	protected void resetCurrentChannel() {
		this.freshConnectorList();
		this.closeCurrentChannel();
	}


	protected abstract void shutdownClient();


	/**
	 * Orders connectors by ascending send count, placing entries that are null or have no count
	 * last. For example, counts 5, 2 and none sort to 2, 5, none.
	 */
	protected Comparator<ConnectorInfo> getConnectorInfoComparator() {
		return new Comparator<ConnectorInfo>() {

			@Override
			public int compare(ConnectorInfo c1, ConnectorInfo c2) {
				if (c1 == null || c1.getSendMessageCount() == null) {
					return 1;
				}
				if (c2 == null || c2.getSendMessageCount() == null) {
					return -1;
				}

				return c1.getSendMessageCount().compareTo(c2.getSendMessageCount());
			}

		};
	}


	/**
	 * When transport encryption is on and a trust certificate path is set, server authentication
	 * is forced on. Certificate and key properties are set only when non-null, because
	 * System.setProperty rejects null values.
	 */
	protected void startClient() throws MQClientException {
		// set tls client config
		if (this.isEncryptTransport() && !CommonUtils.isEmpty(this.tlsClientTrustCertPath)) {
			this.tlsClientAuthServer = true;
			System.setProperty("tls.client.trustCertPath", this.tlsClientTrustCertPath);
		}

		System.setProperty("tls.test.mode.enable", String.valueOf(this.tlsTestModeEnable));
		System.setProperty("tls.client.authServer", String.valueOf(this.tlsClientAuthServer));

		if (this.tlsClientCertPath != null) {
			System.setProperty("tls.client.certPath", this.tlsClientCertPath);
		}

		if (this.tlsClientKeyPath != null) {
			System.setProperty("tls.client.keyPath", this.tlsClientKeyPath);
		}
		if (this.tlsClientKeyPassword != null) {
			System.setProperty("tls.client.keyPassword", this.tlsClientKeyPassword);
		}
	}


	/**
	 * Checked by start() before any startup work; returning false makes start() log an error and
	 * return without starting.
	 */
	protected boolean isAddInstanceAllow() {
		return true;
	}


	/**
	 * @return the tlsTestModeEnable
	 */
	public boolean isTlsTestModeEnable() {
		return this.tlsTestModeEnable;
	}


	/**
	 * @param tlsTestModeEnable
	 *            the tlsTestModeEnable to set
	 */
	public void setTlsTestModeEnable(boolean tlsTestModeEnable) {
		this.tlsTestModeEnable = tlsTestModeEnable;
	}


	/**
	 * @return the tlsClientAuthServer
	 */
	public boolean isTlsClientAuthServer() {
		return this.tlsClientAuthServer;
	}


	/**
	 * @param tlsClientAuthServer
	 *            the tlsClientAuthServer to set
	 */
	public void setTlsClientAuthServer(boolean tlsClientAuthServer) {
		this.tlsClientAuthServer = tlsClientAuthServer;
	}


	/**
	 * @return the tlsClientTrustCertPath
	 */
	public String getTlsClientTrustCertPath() {
		return this.tlsClientTrustCertPath;
	}


	/**
	 * @param tlsClientTrustCertPath
	 *            the tlsClientTrustCertPath to set
	 */
	public void setTlsClientTrustCertPath(String tlsClientTrustCertPath) {
		this.tlsClientTrustCertPath = tlsClientTrustCertPath;
	}


	/**
	 * @return the tlsClientKeyPath
	 */
	public String getTlsClientKeyPath() {
		return this.tlsClientKeyPath;
	}


	/**
	 * @param tlsClientKeyPath
	 *            the tlsClientKeyPath to set
	 */
	public void setTlsClientKeyPath(String tlsClientKeyPath) {
		this.tlsClientKeyPath = tlsClientKeyPath;
	}


	/**
	 * @return the tlsClientKeyPassword
	 */
	public String getTlsClientKeyPassword() {
		return this.tlsClientKeyPassword;
	}


	/**
	 * @param tlsClientKeyPassword
	 *            the tlsClientKeyPassword to set
	 */
	public void setTlsClientKeyPassword(String tlsClientKeyPassword) {
		this.tlsClientKeyPassword = tlsClientKeyPassword;
	}


	/**
	 * @return the tlsClientCertPath
	 */
	public String getTlsClientCertPath() {
		return this.tlsClientCertPath;
	}


	/**
	 * @param tlsClientCertPath
	 *            the tlsClientCertPath to set
	 */
	public void setTlsClientCertPath(String tlsClientCertPath) {
		this.tlsClientCertPath = tlsClientCertPath;
	}


	@Override
	public String getClientName() {
		return this.clientName;
	}


	public int getClientCallbackExecutorThreads() {

		return this.clientCallbackExecutorThreads;
	}


	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {

		this.clientCallbackExecutorThreads = clientCallbackExecutorThreads;
	}


	/**
	 * @return the useTLS
	 */
	public boolean isUseTLS() {
		return this.useTLS;
	}


	/**
	 * @param useTLS
	 *            the useTLS to set
	 */
	public void setUseTLS(boolean useTLS) {
		this.useTLS = useTLS;
	}
}
