/*
 * Holds one user-configured data source in table P_DataSourceConfig. It has connection fields
 * shared across types (host, port, user, password, jdbcUrl, props) and type-specific fields for
 * message queues and other clients. All fields are plain accessors, except get, which reads any
 * field by name through a Document conversion. DataSourceConfigDaoImpl filters on configType,
 * categoryId and creator when listing.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;
import cn.dornetec.framework.core.util.DocumentUtil;

/**
 * 用户配置的数据源: configType为RDB(链接池)、Driver(JDBC短链接)、MongoDB、Redis、Elasticsearch、RabbitMQ、Kafka等
 */
@Table(name = "P_DataSourceConfig")
public class P_DataSourceConfig extends BaseEntry {

	/** 数据源的唯一配置id */
	private String configId;
	/**
	 * Display name, not used by any Dao query shown.
	 */
	private String configName;
	/**
	 * DataSourceConfigDaoImpl compares this field case-insensitively with whole-string anchors, so
	 * its exact spelling matters only up to letter case.
	 */
	private String configType;
	/** 所属数据源分类的nodeId */
	private String categoryId;
	/** 链接池的类名(druid,dbcp,c3p0) */
	private String dataSource;
	/**
	 * Driver class name as given by the user; this class does not load or check it.
	 */
	private String driverClass;
	/** 驱动jar包路径,多个用逗号分隔 */
	private String driverJarPath;
	/**
	 * Full JDBC connection string; host and port are separate fields.
	 */
	private String jdbcUrl;
	private String host;
	/**
	 * An int, so a data source saved without a port keeps 0.
	 */
	private int port;
	/**
	 * Login name for the target system.
	 */
	private String userId;
	/** DES加密后的密码 */
	private String password;
	/**
	 * Stored next to userId with no logic tying the two together.
	 */
	private String schemaUserId;
	/** 链接属性,每行一个key=value */
	private String props;
	/**
	 * Stored as entered; no default is set.
	 */
	private String virtualHost;
	private String client;
	private String sysnr;
	/** 1启用,0停用,2已链接 */
	private String state = "1";
	/**
	 * Plain flag with default false; no logic here reads it.
	 */
	private boolean clusterFlag;
	/**
	 * Also defaults to false and is only stored and returned.
	 */
	private boolean reConnectionFlag;
	/** 为true时保存前加密密码 */
	private boolean changePassword;
	/**
	 * Free text with no effect on queries.
	 */
	private String remark;

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getConfigType() {
		return configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getDriverJarPath() {
		return driverJarPath;
	}

	public void setDriverJarPath(String driverJarPath) {
		this.driverJarPath = driverJarPath;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Returns 0 when the port was never set, so callers cannot tell an unset port from an explicit
	 * 0.
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the password in its stored form; nothing in this class decrypts it.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Stores the value as given; changePassword marks whether it still needs encrypting before
	 * save, and this class does not encrypt it itself.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getSchemaUserId() {
		return schemaUserId;
	}

	public void setSchemaUserId(String schemaUserId) {
		this.schemaUserId = schemaUserId;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public String getVirtualHost() {
		return virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getSysnr() {
		return sysnr;
	}

	public void setSysnr(String sysnr) {
		this.sysnr = sysnr;
	}

	/**
	 * String codes rather than an int, defaulting to "1" for a new entry.
	 */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean getClusterFlag() {
		return clusterFlag;
	}

	public void setClusterFlag(boolean clusterFlag) {
		this.clusterFlag = clusterFlag;
	}

	public boolean getReConnectionFlag() {
		return reConnectionFlag;
	}

	public void setReConnectionFlag(boolean reConnectionFlag) {
		this.reConnectionFlag = reConnectionFlag;
	}

	/**
	 * Only reports the flag; acting on it is left to the code that saves the entry.
	 */
	public boolean getChangePassword() {
		return changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}

	/** JMS的类型: ActiveMQ或IBMMQ */
	private String jmsType;
	/** 阿里云MQ鉴权的AccessKey和SecretKey */
	private String accessKeyId;
	/**
	 * Paired with accessKeyId and stored as given, not encrypted here.
	 */
	private String accessKeySecret;
	/** 阿里云MQ发送超时的毫秒数 */
	private String maxConnectNum;
	/** RocketMQ的类型: selfBuild为自建RocketMQ,其他为阿里云MQ */
	private String mqtype;

	public String getJmsType() {
		return jmsType;
	}

	public void setJmsType(String jmsType) {
		this.jmsType = jmsType;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}

	public String getMaxConnectNum() {
		return maxConnectNum;
	}

	public void setMaxConnectNum(String maxConnectNum) {
		this.maxConnectNum = maxConnectNum;
	}

	/**
	 * Holds the queue type code; any value other than selfBuild selects the cloud variant, per the
	 * field comment.
	 */
	public String getMqtype() {
		return mqtype;
	}

	public void setMqtype(String mqtype) {
		this.mqtype = mqtype;
	}

	/** 按名称读取的配置值 */
	public Object get(String key) {
		// Converts the whole bean to a Document on each call and returns the value for key. A key
		// not produced by DocumentUtil.bean2Doc gives null, as with any Map lookup.
		return DocumentUtil.bean2Doc(this).get(key);
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
