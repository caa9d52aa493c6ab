/*
 * Maps each supported source database's display name to the fully qualified Debezium connector
 * class name, and provides a case-insensitive lookup from that name to the class name.
 */
package cn.dornetec.cdc.debezium.constant;

/**
 * 定义 cdc 连接类型
 */
public enum CDCConnectorClassEnum {

    MYSQL("MySQL", "io.debezium.connector.mysql.MySqlConnector"),
    MONGODB("MongoDB", "io.debezium.connector.mongodb.MongoDbConnector"),
    /**
     * The lookup name is "PostgresSQL" as spelled here, so a lookup with "PostgreSQL" finds no
     * match.
     */
    POSTGRESQL("PostgresSQL", "io.debezium.connector.postgresql.PostgresConnector"),
    ORACLE("Oracle", "io.debezium.connector.oracle.OracleConnector"),
    SQLSERVER("SQLServer", "io.debezium.connector.sqlserver.SqlServerConnector"),
    CASSANDRA("Cassandra", "io.debezium.connector.cassandra.CassandraConnector"),
    DB2("Db2", "io.debezium.connector.db2.Db2Connector"),
    VITESS("Vitess", "io.debezium.connector.vitess.VitessConnector");

    private String type;
    private String code;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    private CDCConnectorClassEnum(String type, String code) {
        this.type = type;
        this.code = code;
    }

    /**
     * Scans the constants in declaration order and returns the class name of the first whose type
     * matches the argument ignoring case. For example, "mysql" gives
     * io.debezium.connector.mysql.MySqlConnector; an unmatched or null type returns null.
     */
    public static String getCode(String type) {
        CDCConnectorClassEnum[] enums = values();

        for (CDCConnectorClassEnum e : enums) {
            if (e.getType().equalsIgnoreCase(type)) {
                return e.getCode();
            }
        }

        return null;
    }
}
