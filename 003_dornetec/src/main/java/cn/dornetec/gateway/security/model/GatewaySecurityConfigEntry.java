/*
 * Holds one gateway security rule as stored in the P_GatewaySecurityConfig table of SYSDB, as a
 * single flat bean. Its field groups are named for access lists, encryption, QPS limits, call
 * counts, date windows, data filters, permissions, caching and circuit breaking. Most fields are
 * public and also have getters and setters, while the circuit-breaker block is private and
 * reachable only through accessors. Defaults come from field initializers, so a freshly built
 * entry already has state "Y", sortNum 0 and responseCode 500.
 */
package cn.dornetec.gateway.security.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@DBName(name = "SYSDB")
@Table(name = "P_GatewaySecurityConfig")
public class GatewaySecurityConfigEntry extends BaseEntry {
    /**
     * An int with no named constants in this class; new entries start at 0.
     */
    public int securityType = 0;

    public String configName;
    public String remark;
    public String bindingServerId;
    /**
     * A String flag defaulting to "Y", not a boolean, so code comparing it must use the same
     * letter.
     */
    public String state = "Y";
    /**
     * Starts as an empty ArrayList, so a new entry has no null list until setScopeItems passes
     * one.
     */
    public List<Document> scopeItems = new ArrayList<>();
    public String message = "";
    /**
     * Sort key: GatewaySecurityConfigDaoImpl.listByFilters orders its results by this field.
     */
    public int sortNum = 0;
    /**
     * An int status value preset to 500, so it holds a value even when none is given.
     */
    public int responseCode = 500;

    /**
     * The three lists are single Strings defaulting to empty, not collections; any splitting into
     * items happens outside this class.
     */
    public String  whiteList = "";
    public String  blacklist = "";
    public String  blackWord = "";

    /**
     * A text value, "IN" by default; dataDirection below keeps its own separate default.
     */
    public String direction = "IN";

    /**
     * action, algorithm and the two key fields default to "encry", "DES" and two empty strings;
     * the key itself is a plain String field like the others.
     */
    public String  action = "encry";
    public String  algorithm = "DES";
    public String  secretkey = "";
    public String  secretkeyType = "";

    /**
     * maxqps and minqps are doubles starting at 0, so fractional rates fit, while totalqps is an
     * int starting at 2000 and weight an int starting at 10.
     */
    public double maxqps = 0;
    public double minqps = 0;
    public String qpsUserId = "";
    public int weight = 10;
    /**
     * A boolean starting false; its getter is getAcquire, not isAcquire.
     */
    public boolean acquire = false;
    public int totalqps = 2000;

    /**
     * A long starting at 0, so counts beyond the int range fit.
     */
    public long maxcount = 0;
    public String maxCountMessage = "";
    /**
     * Defaults to the pattern yyyyMMdd, which formats a date to year, month and day digits only,
     * eight characters in all.
     */
    public String maxCountUnit = "yyyyMMdd";

    /**
     * Kept as text holding an empty JSON array, "[]", rather than as a list, so it is not null by
     * default and must be parsed before use.
     */
    public String dimensionConfigs = "[]";

    /**
     * The date window is held as Strings with no default and no format check here, so all three
     * start null.
     */
    public String startDate;
    public String endDate;
    public String dateMessage;

    /**
     * dataDirection defaults to "IN" like direction, and filtersType to 0; the other data-filter
     * fields start null.
     */
    public String dataDirection = "IN";
    public int filtersType = 0;
    public String fieldId;
    public String dataUserId;
    public String sourceFieldValue;
    public String targetFieldValue;
    public String filtersCode;
    public String filtersBeanId;

    /**
     * Has no default, so a new entry has a null permissionId.
     */
    public String permissionId;

    /**
     * keyType 1, storeType "map" and cacheTime 600 are the initial values; this cacheTime is
     * separate from GatewayApiDataCacheEntry.cacheTime, which starts at 0.
     */
    public int keyType = 1;
    public String storeType = "map";
    public int cacheTime = 600;

    /**
     * The fields from here to threadPoolCoreSize are private, so outside code reaches them only
     * through their accessors; hystrixCommand starts false and commandKey null.
     */
    private boolean hystrixCommand = false;
    private String  commandKey;

    /**
     * The timeout default of 30000 ms is 30 seconds; the semaphore limit starts at 10 concurrent
     * requests.
     */
    private int executionTimeoutInMilliseconds = 30000;
    private int executionIsolationSemaphoreMaxConcurrentRequests = 10;
    private boolean fallbackEnabled = true;
    /**
     * Breaker defaults: a volume threshold of 20 requests, a sleep window of 60000 ms (one
     * minute), enabled, and an error threshold of 50 percent.
     */
    private int circuitBreakerRequestVolumeThreshold = 20;
    private int circuitBreakerSleepWindowInMilliseconds = 60000;
    private boolean circuitBreakerEnabled = true;
    private int circuitBreakerErrorThresholdPercentage = 50;

    /**
     * A boolean, not an enum or string, so only two isolation choices can be stored; it is false
     * by default, with a core pool size of 10.
     */
    private boolean executionIsolationStrategy = false;
    private int threadPoolCoreSize = 10;

    public String getDimensionConfigs() {
        return dimensionConfigs;
    }

    /**
     * Accepts any String, including null, which replaces the "[]" default.
     */
    public void setDimensionConfigs(String dimensionConfigs) {
        this.dimensionConfigs = dimensionConfigs;
    }

    /**
     * Boolean getters in this class use the get prefix, as here, rather than is.
     */
    public boolean getExecutionIsolationStrategy() {
        return executionIsolationStrategy;
    }

    public void setExecutionIsolationStrategy(boolean executionIsolationStrategy) {
        this.executionIsolationStrategy = executionIsolationStrategy;
    }

    public int getThreadPoolCoreSize() {
        return threadPoolCoreSize;
    }

    public void setThreadPoolCoreSize(int threadPoolCoreSize) {
        this.threadPoolCoreSize = threadPoolCoreSize;
    }

    public boolean getHystrixCommand() {
        return hystrixCommand;
    }

    public void setHystrixCommand(boolean hystrixCommand) {
        this.hystrixCommand = hystrixCommand;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public void setCommandKey(String commandKey) {
        this.commandKey = commandKey;
    }

    public int getExecutionTimeoutInMilliseconds() {
        return executionTimeoutInMilliseconds;
    }

    public void setExecutionTimeoutInMilliseconds(int executionTimeoutInMilliseconds) {
        this.executionTimeoutInMilliseconds = executionTimeoutInMilliseconds;
    }

    public int getExecutionIsolationSemaphoreMaxConcurrentRequests() {
        return executionIsolationSemaphoreMaxConcurrentRequests;
    }

    public void setExecutionIsolationSemaphoreMaxConcurrentRequests(int executionIsolationSemaphoreMaxConcurrentRequests) {
        this.executionIsolationSemaphoreMaxConcurrentRequests = executionIsolationSemaphoreMaxConcurrentRequests;
    }

    public boolean getFallbackEnabled() {
        return fallbackEnabled;
    }

    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    public int getCircuitBreakerRequestVolumeThreshold() {
        return circuitBreakerRequestVolumeThreshold;
    }

    public void setCircuitBreakerRequestVolumeThreshold(int circuitBreakerRequestVolumeThreshold) {
        this.circuitBreakerRequestVolumeThreshold = circuitBreakerRequestVolumeThreshold;
    }

    public int getCircuitBreakerSleepWindowInMilliseconds() {
        return circuitBreakerSleepWindowInMilliseconds;
    }

    public void setCircuitBreakerSleepWindowInMilliseconds(int circuitBreakerSleepWindowInMilliseconds) {
        this.circuitBreakerSleepWindowInMilliseconds = circuitBreakerSleepWindowInMilliseconds;
    }

    public boolean getCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    public void setCircuitBreakerEnabled(boolean circuitBreakerEnabled) {
        this.circuitBreakerEnabled = circuitBreakerEnabled;
    }

    public int getCircuitBreakerErrorThresholdPercentage() {
        return circuitBreakerErrorThresholdPercentage;
    }

    public void setCircuitBreakerErrorThresholdPercentage(int circuitBreakerErrorThresholdPercentage) {
        this.circuitBreakerErrorThresholdPercentage = circuitBreakerErrorThresholdPercentage;
    }

    public String getFiltersBeanId() {
        return filtersBeanId;
    }

    public void setFiltersBeanId(String filtersBeanId) {
        this.filtersBeanId = filtersBeanId;
    }

    public String getDateMessage() {
        return dateMessage;
    }

    public void setDateMessage(String dateMessage) {
        this.dateMessage = dateMessage;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getMaxCountUnit() {
        return maxCountUnit;
    }

    public void setMaxCountUnit(String maxCountUnit) {
        this.maxCountUnit = maxCountUnit;
    }

    public String getSecretkeyType() {
        return secretkeyType;
    }

    public void setSecretkeyType(String secretkeyType) {
        this.secretkeyType = secretkeyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getDataDirection() {
        return dataDirection;
    }

    public void setDataDirection(String dataDirection) {
        this.dataDirection = dataDirection;
    }

    public String getFiltersCode() {
        return filtersCode;
    }

    public void setFiltersCode(String filtersCode) {
        this.filtersCode = filtersCode;
    }

    public String getSourceFieldValue() {
        return sourceFieldValue;
    }

    public void setSourceFieldValue(String sourceFieldValue) {
        this.sourceFieldValue = sourceFieldValue;
    }

    public String getTargetFieldValue() {
        return targetFieldValue;
    }

    public void setTargetFieldValue(String targetFieldValue) {
        this.targetFieldValue = targetFieldValue;
    }

    public String getMaxCountMessage() {
        return maxCountMessage;
    }

    public void setMaxCountMessage(String maxCountMessage) {
        this.maxCountMessage = maxCountMessage;
    }

    public long getMaxcount() {
        return maxcount;
    }

    public void setMaxcount(long maxcount) {
        this.maxcount = maxcount;
    }

    public int getFiltersType() {
        return filtersType;
    }

    public void setFiltersType(int filtersType) {
        this.filtersType = filtersType;
    }

    public int getTotalqps() {
        return totalqps;
    }

    public void setTotalqps(int totalqps) {
        this.totalqps = totalqps;
    }

    public boolean getAcquire() {
        return acquire;
    }

    public void setAcquire(boolean acquire) {
        this.acquire = acquire;
    }

    public double getMaxqps() {
        return maxqps;
    }

    public void setMaxqps(double maxqps) {
        this.maxqps = maxqps;
    }

    public double getMinqps() {
        return minqps;
    }

    public void setMinqps(double minqps) {
        this.minqps = minqps;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public String getMessage() {
        return message;
    }

    /**
     * message starts as an empty String rather than null, but this setter can still store null.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public int getSecurityType() {
        return securityType;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBindingServerId() {
        return bindingServerId;
    }

    public void setBindingServerId(String bindingServerId) {
        this.bindingServerId = bindingServerId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Returns the entry's own list, not a copy, so adding to it changes the entry.
     */
    public List<Document> getScopeItems() {
        return scopeItems;
    }

    /**
     * Stores the given reference as it is; passing null replaces the default empty list with null.
     */
    public void setScopeItems(List<Document> scopeItems) {
        this.scopeItems = scopeItems;
    }

    public String getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(String whiteList) {
        this.whiteList = whiteList;
    }

    public String getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(String blacklist) {
        this.blacklist = blacklist;
    }

    public String getBlackWord() {
        return blackWord;
    }

    public void setBlackWord(String blackWord) {
        this.blackWord = blackWord;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getQpsUserId() {
        return qpsUserId;
    }

    public void setQpsUserId(String qpsUserId) {
        this.qpsUserId = qpsUserId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getDataUserId() {
        return dataUserId;
    }

    public void setDataUserId(String dataUserId) {
        this.dataUserId = dataUserId;
    }
}
