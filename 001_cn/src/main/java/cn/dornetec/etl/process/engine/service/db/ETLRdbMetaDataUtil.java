/*
 * Reads relational schema metadata through JDBC DatabaseMetaData, shapes it into BSON Documents or
 * string lists, and creates missing tables. Most lookups first pass the table name and schema
 * through ETLConnSchemaUtil.getConnSchema. They then query DatabaseMetaData with the resolved
 * catalog, schema and table name and copy each result row into the output. The column listers call
 * getPrimaryKeysInfo first so each column Document can carry a primaryKey flag, and the listers
 * that return lists turn type codes into names with getColumnTypeName. createTable checks
 * existence with HasTable, builds column entries from configuration Documents and hands SQL
 * generation to an IETLBaseCreateTableSQL bean from BeanFactory. The ResultSets these methods open
 * directly are closed in finally blocks, and the Connection is always left open for the caller.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseCreateTableSQL;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ETLRdbMetaDataUtil extends RdbMetaDataUtil {

    /**
     * Quotes a column identifier by dialect. For "oracle" it wraps the identifier in double
     * quotes, for "postgresql" in single quotes, and for any other type it returns it unchanged.
     * dbType must not be null, since equals is called on it.
     */
    private static String getColId(String dbType,String sourceColId)
    {
        if(dbType.equals("oracle")) {
            return "\"" + sourceColId + "\"";
        }else if(dbType.equals("postgresql")){
            return "'" + sourceColId + "'";
        }
        return sourceColId;
    }

    /**
     * Returns the column names of one table in the order getColumns reports them. The name
     * actually queried is the one getConnSchema resolves, not necessarily the argument, and the
     * resolved catalog and schema narrow the search. An unknown table gives an empty list, and SQL
     * errors propagate after the ResultSet is closed.
     */
    public static List<String> getAllColumnsNameByTable(Connection conn,String tableName)throws Exception
    {
        List<String> columnsNames = new ArrayList<String>();
        String dbType = RdbUtil.getDbType(conn);
        String schema = "";
        ResultSet rs = null;
        try
        {
            // schema is always empty here, so the ternary always passes "" and the schema comes
            // only from getConnSchema's result.
            ETLConnSchemaEntry connSchemaEntry = ETLConnSchemaUtil.getConnSchema(conn, tableName, StringUtils.isNotBlank(schema) ? schema : "");
            String schemaUserId = connSchemaEntry.getSchemaUserId();
            String catalog = connSchemaEntry.getCatalog();
            tableName = connSchemaEntry.getTableName();

            DatabaseMetaData dmd = conn.getMetaData();
            rs = dmd.getColumns(catalog, schemaUserId, tableName, null);
            while (rs.next()) {
                String colId = rs.getString("COLUMN_NAME");//列
                getColId(dbType,colId);
                columnsNames.add(colId);
            }
            return columnsNames;
        }catch(Exception e)
        {
            throw e;
        }finally
        {
            if(rs != null)
                rs.close();
        }
    }
    /**
     * Creates tableName from column configuration Documents unless it already exists. It returns
     * "0" when HasTable reports the table present or the check throws, and "1" after the CREATE
     * statement has run and been committed. Otherwise it returns the failure's exception message,
     * which can be null. engine is used only for debug logging.
     */
    public static String createTable(IETLBaseProcessEngine engine, Connection conn,String schemaUserId, String tableName, List<Document> nodeColumnConfigDocs)
    {
        try
        {
            // The incoming schemaUserId is replaced by null before the check, and HasTable probes
            // by the bare table name only.
            schemaUserId = null;
            boolean hasTableFlag = HasTable(conn,tableName,schemaUserId);
            if(hasTableFlag)
                return "0";
        }catch(Exception e)
        {
            return "0";
        }
        String primaryKeys ="";
        List<P_ModelColumnConfigEntry> modelColumnConfigs = new ArrayList<P_ModelColumnConfigEntry>();
        // Each config Document becomes a P_ModelColumnConfigEntry. noNull defaults to false when
        // absent, and a column counts as a primary key only when its primaryKey value reads as the
        // exact string "true".
        for(Document colDoc:nodeColumnConfigDocs )
        {

            P_ModelColumnConfigEntry modelColumnConfigEntry = new P_ModelColumnConfigEntry();
            modelColumnConfigEntry.setColId(colDoc.getString("colId"));
            modelColumnConfigEntry.setColName(colDoc.getString("colName"));
            modelColumnConfigEntry.setColType(colDoc.getString("colType"));
            modelColumnConfigEntry.setColLength(DocumentUtil.getString(colDoc, "colLength"));
            modelColumnConfigEntry.setNoNull(colDoc.getBoolean("noNull",false));
            modelColumnConfigEntry.setDefaultValue(colDoc.getString("defaultValue"));
            modelColumnConfigEntry.setPrimaryKey(DocumentUtil.getString(colDoc, "primaryKey").equals("true"));
            modelColumnConfigEntry.setDigits(DocumentUtil.getString(colDoc, "digits"));
            modelColumnConfigs.add(modelColumnConfigEntry);
            // Primary-key ids are joined with commas in input order, e.g. keys ID then CODE give
            // "ID,CODE". With no keys, primaryKeys stays empty.
            if(modelColumnConfigEntry.getPrimaryKey()) {
                if (StringUtils.isBlank(primaryKeys))
                    primaryKeys = modelColumnConfigEntry.getColId();
                else
                    primaryKeys = primaryKeys + "," + modelColumnConfigEntry.getColId();
            }
        }
        IETLBaseCreateTableSQL baseCreateTableSQL = BeanFactory.getBean(IETLBaseCreateTableSQL.class);
        try{
            String dbType = RdbUtil.getDbType(conn);
            // The Sybase check overrides whatever RdbUtil reports, so the SQL builder receives
            // "sybase" for those connections.
            if(ETLRdbUtil.isSybase(conn))
                dbType ="sybase";

            String sql = baseCreateTableSQL.getCreateTableSql(dbType,primaryKeys,tableName,"",modelColumnConfigs);
            ETLProcessDebugLogUtil.log(engine,"调试","准备执行建表SQL:"+sql);
            // The statement runs with no bind parameters and is committed explicitly rather than
            // relying on the connection's auto-commit setting.
            RdbUtil.executeUpdateSql(conn, sql, new Object[]{});
            ETLRdbUtil.commit(conn);
            ETLProcessDebugLogUtil.log(engine,"调试","数据库表("+tableName+")创建成功");
        }catch (Exception e)
        {
            ETLProcessDebugLogUtil.log(engine,"调试","数据库表("+tableName+")创建失败");
            ExceptionUtil.log(e);
            // Failures are logged and reported through the return value instead of being thrown.
            return e.getMessage();
        }
        return "1";
    }
    /**
     * Tests existence by running select * from tableName where 1=1. Any success returns true, and
     * any exception, whether from a missing table, a bad name or a broken connection, is logged
     * and gives false. schemaUserId is not used, so a schema has to be part of tableName itself.
     */
    public static boolean HasTable(Connection conn, String tableName,String schemaUserId)
    {
        boolean result = false;
        Boolean autoCommit = null;
        try
        {
            autoCommit = conn.getAutoCommit();
            // Auto-commit is switched on only for the probe, and the caller's setting is restored
            // in finally. If reading it failed, autoCommit stays null and nothing is restored.
            conn.setAutoCommit(true);
            String sql ="select * from " + tableName + " where 1=1";
            ETLRdbUtil.executeQuerySql(conn,sql,new Object[]{});
            result = true;
        }catch (Exception e)
        {
            LogUtil.info(e.getMessage());
            result =false;
        }finally
        {
            if(autoCommit != null)
            {
                try
                {
                    conn.setAutoCommit(autoCommit);
                }catch (SQLException e)
                {
                    LogUtil.info(e.getMessage());
                }
            }
        }
        return result;
    }
    /**
     * 获取表的主键数组
     *
     * @param tableName
     * @param conn
     * @return
     */
    public static List<Document> getPrimaryKeysInfo(Connection conn,String catalog,String tableName,String schemaUserId)throws Exception
    {

        // Returns one Document per primary-key column with colId, pkName and keySeq, which is the
        // column's position within the key. getMetaData runs outside the try, so its failure
        // propagates. A failure inside the try is logged, and the rows gathered so far are
        // returned, possibly none, so a keyless table and a failed lookup look alike to callers.
        ResultSet rs = null;
        DatabaseMetaData dbmd = conn.getMetaData();

        List<Document> docs = new ArrayList<Document>();
        try
        {
            //自适应SCHEMA
            if(StringUtils.isBlank(catalog)) {
                // Resolution runs only when catalog is blank, and a schemaUserId supplied by the
                // caller is kept over the resolved one.
                ETLConnSchemaEntry connSchemaEntry = ETLConnSchemaUtil.getConnSchema(conn, tableName, schemaUserId);
                catalog = connSchemaEntry.getCatalog();
                if(StringUtils.isBlank(schemaUserId))
                    schemaUserId = connSchemaEntry.getSchemaUserId();
            }

            // Blank values become null because JDBC treats a null catalog or schema as not
            // narrowing the search, while "" matches only objects without one.
            schemaUserId = StringUtils.isBlank(schemaUserId) ? null: schemaUserId;
            catalog = StringUtils.isBlank(catalog) ? null: catalog;

            rs = dbmd.getPrimaryKeys(catalog,schemaUserId, tableName);
            while (rs.next())
            {
                String columnName = rs.getString("COLUMN_NAME");
                short keySeq = rs.getShort("KEY_SEQ");
                String pkName = rs.getString("PK_NAME");

                Document doc = new Document();
                doc.put("colId",columnName);
                doc.put("pkName",pkName);
                doc.put("keySeq",keySeq);

                docs.add(doc);
            }
        } catch(Exception e)
        {
            LogUtil.info("此数据库驱动不支持读取表结构的主键!"+e.getMessage());
        }
        finally
        {
            if(rs != null)
                rs.close();
        }
        return docs;
    }
    /**
     * Lists tables and views of the resolved catalog and schema as Documents sorted by tableName
     * via DocumentsSortUtil. A failure in getTables itself propagates, while errors while reading
     * rows are logged and the rows read so far are still sorted and returned.
     */
    public static List<Document> listAllTables(Connection conn,String schemaUserId)throws Exception
    {
        String dbType = RdbUtil.getDbType(conn);
        List<Document> tableList = new ArrayList<Document>();
        DatabaseMetaData meta = conn.getMetaData();
        String types[] = { "TABLE", "VIEW" };//TABLE:表 VIEW：视图
        ResultSet rs = null;
        // An empty table name is passed, so only the catalog and schema matter here.
        ETLConnSchemaEntry connSchemaEntry = ETLConnSchemaUtil.getConnSchema(conn, "", schemaUserId);
        schemaUserId = connSchemaEntry.getSchemaUserId();
        String catalog = connSchemaEntry.getCatalog();

        LogUtil.info("准备读取数据库表:Catalog="+catalog+"=>schema="+schemaUserId);

        // "%" matches every table name in the resolved schema.
        rs = meta.getTables(catalog, schemaUserId, "%", types);
        try
        {
            while (rs.next())
            {
                Document doc = new Document();
                String tableName = rs.getString("TABLE_NAME");
                String tableType = rs.getString("TABLE_TYPE");
                String remarks = rs.getString("REMARKS");
                String tableSchema = rs.getString("TABLE_SCHEM");

                doc.put("tableSchema",tableSchema);
                doc.put("dbType",dbType);

                // On SQL Server, names starting with xml_schema_, dm_ or service_ are skipped,
                // with a case-sensitive match, and the partly filled Document is dropped by
                // continue.
                if(dbType.equalsIgnoreCase("sqlserver"))
                {
                    if(tableName.startsWith("xml_schema_") ||tableName.startsWith("dm_") ||tableName.startsWith("service_"))
                    {
                        continue;
                    }
                }
                doc.put("tableName",tableName);
                // TABLE and VIEW are replaced with Chinese labels for table and view, and any
                // other type string is kept as reported.
                if(tableType.equals("TABLE"))
                    tableType ="表";
                if(tableType.equals("VIEW"))
                    tableType ="视图";
                doc.put("tableType",tableType);
                doc.put("remarks",remarks);
                // db holds the resolved catalog, the same for every row, while tableSchema comes
                // from each row.
                doc.put("db",catalog);

                tableList.add(doc);
            }
        } catch (Exception e)
        {
            ExceptionUtil.log(e);
        } finally
        {
            if (rs != null) rs.close();
        }
        DocumentsSortUtil.sort(tableList,true,new String[]{"tableName"});
        return  tableList;
    }
    //获取所有数据库
    public static List<Document> listAllDataBase(Connection conn)throws Exception
    {
        // For oracle the schema list stands in for databases, read from TABLE_SCHEM; for every
        // other type the catalog list is used, read from TABLE_CAT. Each entry is a Document with
        // only dbName. An SQLException while iterating is logged and leaves a partial list.
        String dbType = ETLRdbUtil.getDbType(conn);
        List<Document> dbList = new ArrayList<Document>();
        DatabaseMetaData metaData = conn.getMetaData();

        if("oracle".equals(dbType))
        {
            ResultSet rs = metaData.getSchemas();
            try{
                while(rs.next()){
                    Document doc = new Document();
                    String schem = rs.getString("TABLE_SCHEM");
                    doc.put("dbName",schem);
                    dbList.add(doc);
                }
            }catch (SQLException e)
            {
                  ExceptionUtil.log(e);
            }finally
            {
                if(rs != null)
                    rs.close();
            }
        }else
        {

            ResultSet rs = metaData.getCatalogs();
            try{
                while(rs.next()){
                    Document doc = new Document();
                    String dbName = rs.getString("TABLE_CAT");
                    doc.put("dbName",dbName);
                    dbList.add(doc);
                }
            }catch (SQLException e)
            {
                ExceptionUtil.log(e);
            }finally
            {
                if(rs != null)
                    rs.close();
            }
        }
        return dbList;
    }

    /**
     * Reports whether the resolved table has at least one column in DatabaseMetaData, which serves
     * as the existence test. Unlike HasTable, it reads metadata instead of querying the table, and
     * it throws on failure. The rethrown Exception carries only the original message.
     */
    public static boolean isExistTable(Connection conn,String tableName,String schemaUserId)throws Exception
    {
        ETLConnSchemaEntry connSchemaEntry = ETLConnSchemaUtil.getConnSchema(conn,tableName,schemaUserId);
        schemaUserId = connSchemaEntry.getSchemaUserId();
        String catalog = connSchemaEntry.getCatalog();
        tableName = connSchemaEntry.getTableName();

        ResultSet rs=null;
        try
        {
            DatabaseMetaData dmd = conn.getMetaData();
            rs=dmd.getColumns(catalog,schemaUserId, tableName,	null);
            if(rs.next())
            {
                return true;
            }else
                return false;
        }catch(Exception e)
        {
            e.printStackTrace();
            ExceptionUtil.log(e);
            throw  new Exception(e.getMessage());
        }finally
        {
            if (rs != null)
            rs.close();
        }
    }
    /**
     * Builds a map from upper-cased column id to a metadata Document, so a lookup works whatever
     * case the driver reports. Two columns differing only in case leave just the later one.
     * colType here is the raw java.sql.Types code, e.g. Types.VARCHAR's int value, not a name. No
     * colName or defaultValue is stored.
     */
    public static HashMap<String,Document> listColumnsMetaMapForWriteByTableName(Connection conn, String tableName,String schemaUserId) throws Exception
    {
        HashMap<String,Document> columnsMap = new HashMap<String,Document>();
        ETLConnSchemaEntry connSchemaEntry = ETLConnSchemaUtil.getConnSchema(conn,tableName,schemaUserId);
        schemaUserId = connSchemaEntry.getSchemaUserId();
        String catalog = connSchemaEntry.getCatalog();
        tableName = connSchemaEntry.getTableName();

        ResultSet rs=null;
        try
        {
            String dbType = RdbUtil.getDbType(conn);

            // Keys are loaded first so each column's primaryKey flag is a simple membership test,
            // matched case-sensitively against COLUMN_NAME.
            List<Document> primarykeyDocs = getPrimaryKeysInfo(conn,catalog,tableName,schemaUserId);
            List<String> primaryKeys = new ArrayList<String>();
            for(Document priDoc:primarykeyDocs)
            {
                primaryKeys.add(priDoc.getString("colId"));
            }
            DatabaseMetaData dmd = conn.getMetaData();
            rs=dmd.getColumns(catalog,schemaUserId, tableName,	null);
            while(rs.next())
            {
                Document doc = new Document();
                String colId  = rs.getString("COLUMN_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                // getInt returns 0 when COLUMN_SIZE or DECIMAL_DIGITS is SQL NULL, so types
                // without a size or scale report 0.
                int columnSize = rs.getInt("COLUMN_SIZE");
                int digits = rs.getInt("DECIMAL_DIGITS");
                int nullAble = rs.getInt("NULLABLE");
                doc.put("primaryKey",primaryKeys.contains(colId));

                // IS_AUTOINCREMENT is not read for oracle, and an exception from a driver lacking
                // it is swallowed, so in both cases the value stays "NO". Otherwise it is the
                // driver's string, typically YES, NO or empty.
                String autoIncrement ="NO";
                try
                {
                    if(!dbType.equalsIgnoreCase("oracle"))
                    {
                        autoIncrement = rs.getString("IS_AUTOINCREMENT"); //Oracle 不支持
                    }
                }catch (Exception e_)
                {

                }
                doc.put("colId",colId);
                doc.put("colType",dataType);
                doc.put("colLength",columnSize);
                // noNull is true only for NULLABLE 0, columnNoNulls; unknown nullability counts as
                // nullable.
                doc.put("noNull",nullAble==0);
                doc.put("autoIncrement",autoIncrement);
                doc.put("digits",digits);//精度
                columnsMap.put(colId.toUpperCase(),doc);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            ExceptionUtil.log(e);
            throw  new Exception(e.getMessage());
        }finally
        {
            if (rs != null)
                rs.close();
        }
        return columnsMap;
    }
    /**
     * Returns one Document per column in driver order, using the same keys createTable reads back
     * (colId, colName, colType, colLength, defaultValue, noNull, primaryKey, digits) plus
     * autoIncrement. colType is the lower-case name from getColumnTypeName. colName falls back to
     * colId when REMARKS is blank. Any failure is logged and rethrown as a plain Exception with
     * the message.
     */
    public static List<Document> listColumnsMetaInfoByTableName(Connection conn, String tableName,String schemaUserId)throws Exception
    {
        List<Document> docs = new ArrayList<Document>();
        String dbType = RdbUtil.getDbType(conn);
        ResultSet rs=null;
        try
        {
            ETLConnSchemaEntry connSchemaEntry = ETLConnSchemaUtil.getConnSchema(conn,tableName,schemaUserId);
            schemaUserId = connSchemaEntry.getSchemaUserId();
            String catalog = connSchemaEntry.getCatalog();
            tableName = connSchemaEntry.getTableName();
            List<Document> primarykeyDocs = getPrimaryKeysInfo(conn,catalog,tableName,schemaUserId);

            List<String> primaryKeys = new ArrayList<String>();
            for(Document priDoc:primarykeyDocs)
            {
                primaryKeys.add(priDoc.getString("colId"));
            }
            DatabaseMetaData dmd = conn.getMetaData();
            rs=dmd.getColumns(catalog,schemaUserId, tableName,	null);
            while(rs.next())
            {
                Document doc = new Document();
                String colId  = rs.getString("COLUMN_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                int columnSize = rs.getInt("COLUMN_SIZE");
                int digits = rs.getInt("DECIMAL_DIGITS");
                int nullAble = rs.getInt("NULLABLE");
                String colName = rs.getString("REMARKS");
                if(StringUtils.isBlank(colName))
                    colName = colId;

                String defaultValue = rs.getString("COLUMN_DEF");
                if(StringUtils.isBlank(colName))
                    colName = colId;

                doc.put("colId",colId);
                doc.put("colName",colName);
                doc.put("colType",getColumnTypeName(dataType));
                doc.put("colLength",columnSize);
                doc.put("defaultValue",defaultValue);
                doc.put("noNull",nullAble==0);
                doc.put("primaryKey",primaryKeys.contains(colId));
                doc.put("digits",digits);

                String autoIncrement ="NO";
                try
                {
                    if(!dbType.equalsIgnoreCase("oracle"))
                    {
                        autoIncrement = rs.getString("IS_AUTOINCREMENT");
                    }
                }catch (Exception e_)
                {

                }
                doc.put("autoIncrement",autoIncrement);
                docs.add(doc);
            }
        }catch(Exception e)
        {
            ExceptionUtil.log(e);
            throw  new Exception(e.getMessage());
        }finally
        {
            if (rs != null)
                rs.close();
        }
        return docs;
    }

    /**
     * Produces the same Documents as listColumnsMetaInfoByTableName, except that the caller's
     * tableName is kept instead of the resolved one. Keys and columns are looked up by the name as
     * given, while catalog and schema still come from getConnSchema.
     */
    public static List<Document> listColumnsMetaInfoByTableName2(Connection conn, String tableName,String schemaUserId)throws Exception
    {
        List<Document> docs = new ArrayList<Document>();
        String dbType = RdbUtil.getDbType(conn);
        ResultSet rs=null;
        try
        {
            ETLConnSchemaEntry connSchemaEntry = ETLConnSchemaUtil.getConnSchema(conn,tableName,schemaUserId);
            schemaUserId = connSchemaEntry.getSchemaUserId();
            String catalog = connSchemaEntry.getCatalog();

            List<Document> primarykeyDocs = getPrimaryKeysInfo(conn,catalog,tableName,schemaUserId);

            List<String> primaryKeys = new ArrayList<String>();
            for(Document priDoc:primarykeyDocs)
            {
                primaryKeys.add(priDoc.getString("colId"));
            }
            DatabaseMetaData dmd = conn.getMetaData();
            rs=dmd.getColumns(catalog,schemaUserId, tableName,	null);
            while(rs.next())
            {
                Document doc = new Document();
                String colId  = rs.getString("COLUMN_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                int columnSize = rs.getInt("COLUMN_SIZE");
                int digits = rs.getInt("DECIMAL_DIGITS");
                int nullAble = rs.getInt("NULLABLE");
                String colName = rs.getString("REMARKS");
                if(StringUtils.isBlank(colName))
                    colName = colId;

                String defaultValue = rs.getString("COLUMN_DEF");
                if(StringUtils.isBlank(colName))
                    colName = colId;

                doc.put("colId",colId);
                doc.put("colName",colName);
                doc.put("colType",getColumnTypeName(dataType));
                doc.put("colLength",columnSize);
                doc.put("defaultValue",defaultValue);
                doc.put("noNull",nullAble==0);
                doc.put("primaryKey",primaryKeys.contains(colId));
                doc.put("digits",digits);

                String autoIncrement ="NO";
                try
                {
                    if(!dbType.equalsIgnoreCase("oracle"))
                    {
                        autoIncrement = rs.getString("IS_AUTOINCREMENT"); //Oracle 不支持
                    }
                }catch (Exception e_)
                {

                }
                doc.put("autoIncrement",autoIncrement);
                docs.add(doc);
            }
        }catch(Exception e)
        {
            ExceptionUtil.log(e);
            throw  new Exception(e.getMessage());
        }finally
        {
            if (rs != null)
                rs.close();
        }
        return docs;
    }
    /**
     * Maps a java.sql.Types code to a lower-case name. Most codes give their own name, but TINYINT
     * gives "integer", INTEGER gives "int", TIME gives "date" and SQLXML gives "xml". Any unlisted
     * code, such as REAL or NVARCHAR, falls back to "varchar".
     */
    public static String getColumnTypeName(int type)
    {
        String dataType="";
        switch ( type ) {
            case Types.LONGNVARCHAR:  dataType = "LONGNVARCHAR"; break;
            case Types.BIT:  dataType ="BIT"; break;
            case Types.TINYINT:  dataType ="INTEGER"; break;
            case Types.BIGINT:  dataType ="BIGINT"; break;
            case Types.BINARY:  dataType ="BINARY"; break;
            case Types.LONGVARCHAR:  dataType ="LONGVARCHAR"; break;
            case Types.CHAR:  dataType ="CHAR"; break;
            case Types.NUMERIC:  dataType ="NUMERIC"; break;
            case Types.DECIMAL:  dataType ="DECIMAL"; break;
            case Types.INTEGER:  dataType ="INT"; break;
            case Types.SMALLINT:  dataType ="SMALLINT"; break;
            case Types.FLOAT:  dataType ="FLOAT"; break;
            case Types.DOUBLE:  dataType ="DOUBLE"; break;
            case Types.VARCHAR:  dataType ="VARCHAR"; break;
            case Types.DATE:  dataType ="DATE"; break;
            case Types.TIME:  dataType ="DATE"; break;
            case Types.TIMESTAMP:  dataType ="TIMESTAMP"; break;
            case Types.BLOB:  dataType = "BLOB"; break;
            case Types.CLOB:  dataType = "CLOB"; break;
            case Types.SQLXML:  dataType = "XML"; break;
            case Types.NCLOB:  dataType = "NCLOB"; break;
            default: dataType = "VARCHAR";
        }
        return dataType.toLowerCase();
    }
}
