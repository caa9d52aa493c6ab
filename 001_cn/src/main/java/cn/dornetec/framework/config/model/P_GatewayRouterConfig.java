/*
 * Describes one gateway routing rule as a mutable bean. It records which request urls the rule
 * matches and which backend it forwards to. It also records how forwarding works (headers, Basic
 * auth, timeouts, retries, redirects, mirroring, gray release) and whether the rule is active.
 * Getters and setters store values without checks. realRouterUrl holds data for one request, and
 * clone() gives a copy that can carry it without changing the stored rule. Every field is a
 * String, int or boolean, so that shallow copy shares no mutable state.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 网关路由规则: 请求url匹配routerUrl时转发到后端服务
 */
public class P_GatewayRouterConfig extends BaseEntry implements Cloneable {

	/** 所属网关应用 */
	private String gatewayAppId;
	/**
	 * Display text only. Matching uses routerUrl.
	 */
	private String routerName;
	/** 路由的url规则,可用*和**匹配,多个用逗号分隔 */
	private String routerUrl;
	/** 匹配前从请求url中去掉的扩展名,如.do */
	private String urlExtName;
	/** 本次请求所匹配的那一条url规则 */
	private String realRouterUrl;
	/** 后端服务: http(s)地址(多个用逗号分隔),本地服务名称;绑定了服务配置时为加在其地址后的路径 */
	private String serviceName = "";
	/** 绑定的后端服务配置id,serviceName#服务名称表示按服务名称 */
	private String bindServicesConfigId;
	/** 负载均衡配置id */
	private String loadBalanceId;
	/** 灰度发布策略的configId */
	private String grayReleaseId;
	/** 灰度发布策略的参数,如IP、版本号、角色编号 */
	private String grayReleaseProps;
	/** 转发时加在后端地址后的前缀路径 */
	private String perfixPath = "";
	/** true时在后端地址后加完整的请求url */
	private boolean addRuleUrlFlag;
	/** 转发的请求头,*为全部,空为不转发,其它为逗号分隔的头名称 */
	private String transferHeader = "*";
	/** 转发时添加的请求头,JSON对象,值可含${变量} */
	private String addTransferHeader;
	/** 超时(毫秒),0为默认 */
	private int connectTimeout;
	/** 失败后的重试次数 */
	private int retryNum;
	/** 重试前等待的毫秒数 */
	private int retrySleep;
	/** 后端响应体按字节流返回 */
	private boolean responseBodyStreamFlag;
	/** 请求体为字节流,不解析为参数 */
	private boolean requestBodyStreamFlag;
	/** 转发时添加链路追踪id */
	private boolean addTrace;
	/** 转发到后端时的Basic认证用户 */
	private String userId;
	/**
	 * Paired with userId for Basic auth toward the backend. It is null unless set.
	 */
	private String password;
	/** 1为不跟随后端的重定向,由网关返回Location */
	private int redirectType = 1;
	/** 后端重定向地址前加的网关地址 */
	private String redirectBaseUrl;
	/** 流量镜像的服务地址或服务名称 */
	private String mirroringServiceName;
	/** 转发时对url及表单参数值进行url编码 */
	private boolean encodeParams = true;
	/** Y启用,D启用并调试,N停用 */
	private String state = "Y";
	/**
	 * No initializer, so rules default to sortNum 0. Code that uses the rules decides the order.
	 */
	private int sortNum;

	public String getGatewayAppId() {
		return gatewayAppId;
	}

	public void setGatewayAppId(String gatewayAppId) {
		this.gatewayAppId = gatewayAppId;
	}

	public String getRouterName() {
		return routerName;
	}

	public void setRouterName(String routerName) {
		this.routerName = routerName;
	}

	public String getRouterUrl() {
		return routerUrl;
	}

	public void setRouterUrl(String routerUrl) {
		this.routerUrl = routerUrl;
	}

	public String getUrlExtName() {
		return urlExtName;
	}

	public void setUrlExtName(String urlExtName) {
		this.urlExtName = urlExtName;
	}

	/**
	 * Set per request rather than per rule. Writing it on a shared rule object would carry one
	 * request's match into the next.
	 */
	public String getRealRouterUrl() {
		return realRouterUrl;
	}

	public void setRealRouterUrl(String realRouterUrl) {
		this.realRouterUrl = realRouterUrl;
	}

	/**
	 * Defaults to an empty string rather than null. It holds a full address list, or only a path
	 * suffix when bindServicesConfigId is set.
	 */
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getBindServicesConfigId() {
		return bindServicesConfigId;
	}

	public void setBindServicesConfigId(String bindServicesConfigId) {
		this.bindServicesConfigId = bindServicesConfigId;
	}

	public String getLoadBalanceId() {
		return loadBalanceId;
	}

	public void setLoadBalanceId(String loadBalanceId) {
		this.loadBalanceId = loadBalanceId;
	}

	public String getGrayReleaseId() {
		return grayReleaseId;
	}

	public void setGrayReleaseId(String grayReleaseId) {
		this.grayReleaseId = grayReleaseId;
	}

	public String getGrayReleaseProps() {
		return grayReleaseProps;
	}

	public void setGrayReleaseProps(String grayReleaseProps) {
		this.grayReleaseProps = grayReleaseProps;
	}

	/**
	 * Field and accessors are spelled perfix, so perfixPath is the property name for JSON and bean
	 * tools. It defaults to empty.
	 */
	public String getPerfixPath() {
		return perfixPath;
	}

	public void setPerfixPath(String perfixPath) {
		this.perfixPath = perfixPath;
	}

	public boolean getAddRuleUrlFlag() {
		return addRuleUrlFlag;
	}

	public void setAddRuleUrlFlag(boolean addRuleUrlFlag) {
		this.addRuleUrlFlag = addRuleUrlFlag;
	}

	public String getTransferHeader() {
		return transferHeader;
	}

	/**
	 * There are three cases. * forwards every header, an empty value forwards none, and anything
	 * else is a comma list such as Accept,Authorization.
	 */
	public void setTransferHeader(String transferHeader) {
		this.transferHeader = transferHeader;
	}

	public String getAddTransferHeader() {
		return addTransferHeader;
	}

	public void setAddTransferHeader(String addTransferHeader) {
		this.addTransferHeader = addTransferHeader;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getRetryNum() {
		return retryNum;
	}

	public void setRetryNum(int retryNum) {
		this.retryNum = retryNum;
	}

	public int getRetrySleep() {
		return retrySleep;
	}

	public void setRetrySleep(int retrySleep) {
		this.retrySleep = retrySleep;
	}

	public boolean getResponseBodyStreamFlag() {
		return responseBodyStreamFlag;
	}

	public void setResponseBodyStreamFlag(boolean responseBodyStreamFlag) {
		this.responseBodyStreamFlag = responseBodyStreamFlag;
	}

	public boolean getRequestBodyStreamFlag() {
		return requestBodyStreamFlag;
	}

	public void setRequestBodyStreamFlag(boolean requestBodyStreamFlag) {
		this.requestBodyStreamFlag = requestBodyStreamFlag;
	}

	public boolean getAddTrace() {
		return addTrace;
	}

	public void setAddTrace(boolean addTrace) {
		this.addTrace = addTrace;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The default 1 hands the backend's redirect back to the client. Other values are not named
	 * here.
	 */
	public int getRedirectType() {
		return redirectType;
	}

	public void setRedirectType(int redirectType) {
		this.redirectType = redirectType;
	}

	public String getRedirectBaseUrl() {
		return redirectBaseUrl;
	}

	public void setRedirectBaseUrl(String redirectBaseUrl) {
		this.redirectBaseUrl = redirectBaseUrl;
	}

	public String getMirroringServiceName() {
		return mirroringServiceName;
	}

	public void setMirroringServiceName(String mirroringServiceName) {
		this.mirroringServiceName = mirroringServiceName;
	}

	/**
	 * Defaults to true, so values are url-encoded unless this is turned off.
	 */
	public boolean getEncodeParams() {
		return encodeParams;
	}

	public void setEncodeParams(boolean encodeParams) {
		this.encodeParams = encodeParams;
	}

	public String getState() {
		return state;
	}

	/**
	 * One of Y, D or N per the field comment, but the setter does not reject other strings.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public int getSortNum() {
		return sortNum;
	}

	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}

	/**
	 * Shallow copy through Object.clone, which is allowed because the class implements Cloneable.
	 * All fields are strings or primitives, so changing the copy leaves the original unchanged.
	 */
	@Override
	public P_GatewayRouterConfig clone() {
		try {
			return (P_GatewayRouterConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot occur while the class implements Cloneable. Wrapping it unchecked lets
			// clone() omit a throws clause.
			throw new IllegalStateException(e);
		}
	}
}
