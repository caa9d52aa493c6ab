/*
 * Serializable holder of Debezium connector settings: connector name and code, connection and
 * database, listen type, the tables to watch, save type, category, node and a local save path. All
 * fields are Strings with plain accessors and no validation, so unset fields read as null. An
 * ETLCDCDebeziumEntry holds one instance through its debeziumConfig field.
 */
package cn.dornetec.cdc.vo;

import java.io.Serializable;

public class ETLDebeziumConfigVO implements Serializable {

    /**
     * A fixed UID keeps older serialized instances readable after fields are added; fields missing
     * from the stream come back null.
     */
    private static final long serialVersionUID = 1L;
    private String connectorName;
    private String dbConnId;
    private String listenType;
    /**
     * The whole table selection is one String; this class does not split or check it.
     */
    private String tables;
    /**
     * Independent of the field of the same name in ETLCustomerConfigVO; setting one does not
     * change the other.
     */
    private String connectorSaveType;
    private String tagIUD;
    private String code;
    private String dbType;

    /**
     * Like dbType and categoryId, it was placed apart from the connector fields, yet is handled in
     * the same way, as a plain String.
     */
    private String dataSourceNodeId;
    private String categoryId;
    private String localSavePath;

    private String dbName;

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDataSourceNodeId() {
        return dataSourceNodeId;
    }

    public void setDataSourceNodeId(String dataSourceNodeId) {
        this.dataSourceNodeId = dataSourceNodeId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Static, so it can be read without an instance; it only returns the constant above.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getListenType() {
        return listenType;
    }

    public void setListenType(String listenType) {
        this.listenType = listenType;
    }

    public String getTables() {
        return tables;
    }

    public void setTables(String tables) {
        this.tables = tables;
    }

    public String getConnectorSaveType() {
        return connectorSaveType;
    }

    public void setConnectorSaveType(String connectorSaveType) {
        this.connectorSaveType = connectorSaveType;
    }

    public String getTagIUD() {
        return tagIUD;
    }

    public void setTagIUD(String tagIUD) {
        this.tagIUD = tagIUD;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLocalSavePath() {
        return localSavePath;
    }

    public void setLocalSavePath(String localSavePath) {
        this.localSavePath = localSavePath;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
