/*
 * Bundles the arguments of a JDBC write step into one mutable holder: connection, table, engine,
 * node config, node instance, rows, key list, column config lists and symbols. It is a plain bean
 * with a getter and setter per field and no logic, validation or defaults, so every field is null
 * until it is set. Setters keep the reference passed in, so lists, maps and documents stay shared
 * with whoever set them, and later changes on either side are visible to both.
 */
package cn.dornetec.etl.process.engine.drive.impl.write.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;

/**
 * Has only the implicit no-argument constructor, so callers create it empty and fill the fields
 * through setters before passing it on.
 */
public class ETLJdbcDataWriteParamsEntry {
    /**
     * The connection is only held here: nothing in this class opens, commits or closes it.
     */
    private Connection conn;
    private String tableName;
    private IETLBaseProcessEngine engine;
    private Document modelNodeDoc;
    private ETLProcessNodeInstanceEntry insNode;
    /**
     * dataDocs holds a list of rows and dataDoc a single row; they are independent fields, and
     * setting one leaves the other unchanged.
     */
    private List<Document> dataDocs;
    private Document dataDoc;

    /**
     * keyIds is kept as a raw String; nothing here splits or checks it.
     */
    private String keyIds;
    private Document indoc;
    /**
     * The four String lists (read-only insert and update columns, hadValueCanUpdateFields,
     * notNullCanUpdateFields) are stored exactly as given, and a null list stays null.
     */
    private List<String> readOnlyInsertNodeWriteTableColumnConfigs;
    private List<String> readOnlyUpdateNodeWriteTableColumnConfigs;
    private  List<String> hadValueCanUpdateFields;
    private  List<String> notNullCanUpdateFields;
    /**
     * Same map type that ETLDeleteTableDataServiceImpl gets from ETLRdbMetaDataUtil for a table;
     * it is stored by reference, not copied.
     */
    private HashMap<String, Document> tableColumnsConfig;
    private List<Document> nodeColumnConfigDocs;
    /**
     * symbol and insertIntoSymbol are separate strings with their own accessors, and neither falls
     * back to the other.
     */
    private String symbol;

    private String insertIntoSymbol;

    public List<String> getHadValueCanUpdateFields() {
        return hadValueCanUpdateFields;
    }

    public void setHadValueCanUpdateFields(List<String> hadValueCanUpdateFields) {
        this.hadValueCanUpdateFields = hadValueCanUpdateFields;
    }

    public List<String> getNotNullCanUpdateFields() {
        return notNullCanUpdateFields;
    }

    public void setNotNullCanUpdateFields(List<String> notNullCanUpdateFields) {
        this.notNullCanUpdateFields = notNullCanUpdateFields;
    }

    public Document getDataDoc() {
        return dataDoc;
    }

    public void setDataDoc(Document dataDoc) {
        this.dataDoc = dataDoc;
    }

    public String getInsertIntoSymbol() {
        return insertIntoSymbol;
    }

    public void setInsertIntoSymbol(String insertIntoSymbol) {
        this.insertIntoSymbol = insertIntoSymbol;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public IETLBaseProcessEngine getEngine() {
        return engine;
    }

    public void setEngine(IETLBaseProcessEngine engine) {
        this.engine = engine;
    }

    public Document getModelNodeDoc() {
        return modelNodeDoc;
    }

    public void setModelNodeDoc(Document modelNodeDoc) {
        this.modelNodeDoc = modelNodeDoc;
    }

    public ETLProcessNodeInstanceEntry getInsNode() {
        return insNode;
    }

    public void setInsNode(ETLProcessNodeInstanceEntry insNode) {
        this.insNode = insNode;
    }

    public List<Document> getDataDocs() {
        return dataDocs;
    }

    public void setDataDocs(List<Document> dataDocs) {
        this.dataDocs = dataDocs;
    }

    public String getKeyIds() {
        return keyIds;
    }

    public void setKeyIds(String keyIds) {
        this.keyIds = keyIds;
    }

    public Document getIndoc() {
        return indoc;
    }

    public void setIndoc(Document indoc) {
        this.indoc = indoc;
    }

    public List<String> getReadOnlyInsertNodeWriteTableColumnConfigs() {
        return readOnlyInsertNodeWriteTableColumnConfigs;
    }

    public void setReadOnlyInsertNodeWriteTableColumnConfigs(List<String> readOnlyInsertNodeWriteTableColumnConfigs) {
        this.readOnlyInsertNodeWriteTableColumnConfigs = readOnlyInsertNodeWriteTableColumnConfigs;
    }

    public List<String> getReadOnlyUpdateNodeWriteTableColumnConfigs() {
        return readOnlyUpdateNodeWriteTableColumnConfigs;
    }

    public void setReadOnlyUpdateNodeWriteTableColumnConfigs(List<String> readOnlyUpdateNodeWriteTableColumnConfigs) {
        this.readOnlyUpdateNodeWriteTableColumnConfigs = readOnlyUpdateNodeWriteTableColumnConfigs;
    }

    public HashMap<String, Document> getTableColumnsConfig() {
        return tableColumnsConfig;
    }

    public void setTableColumnsConfig(HashMap<String, Document> tableColumnsConfig) {
        this.tableColumnsConfig = tableColumnsConfig;
    }

    public List<Document> getNodeColumnConfigDocs() {
        return nodeColumnConfigDocs;
    }

    public void setNodeColumnConfigDocs(List<Document> nodeColumnConfigDocs) {
        this.nodeColumnConfigDocs = nodeColumnConfigDocs;
    }
}
