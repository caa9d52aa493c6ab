/*
 * Mutable holder of consumer-side settings: database connection and type, data-source node,
 * process and parse path, auto table creation and save type. Every field is a String with a plain
 * getter and setter and no validation or defaults, so unset fields read as null. Unlike
 * ETLDebeziumConfigVO it does not implement Serializable.
 */
package cn.dornetec.cdc.vo;

/**
 * Instances are attached to an ETLCDCDebeziumEntry through its customerConfig field.
 */
public class ETLCustomerConfigVO{


    /**
     * A field of the same name also exists in ETLDebeziumConfigVO; nothing here keeps the two in
     * step.
     */
    private String connectorSaveType;

    /**
     * Held separately from the dbConnId in ETLDebeziumConfigVO; the two can differ.
     */
    private String dbConnId;

    /**
     * Stored as text, not a boolean, so callers decide which values mean enabled.
     */
    private String autoCreateTable;

    private String dbType;

    private String dataSourceNodeId;

    private String processId;

    private String dataSourceType;

    private String dataSourceParsePath;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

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

    public String getConnectorSaveType() {
        return connectorSaveType;
    }

    public void setConnectorSaveType(String connectorSaveType) {
        this.connectorSaveType = connectorSaveType;
    }

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    public String getAutoCreateTable() {
        return autoCreateTable;
    }

    public void setAutoCreateTable(String autoCreateTable) {
        this.autoCreateTable = autoCreateTable;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getDataSourceParsePath() {
        return dataSourceParsePath;
    }

    public void setDataSourceParsePath(String dataSourceParsePath) {
        this.dataSourceParsePath = dataSourceParsePath;
    }
}
