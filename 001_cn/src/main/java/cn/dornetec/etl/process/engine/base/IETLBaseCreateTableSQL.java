/*
 * Contract for producing create-table SQL and alter-table SQL from a database type, database name,
 * table name, table comment and list of column configurations.
 */
package cn.dornetec.etl.process.engine.base;

import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.util.List;

public interface IETLBaseCreateTableSQL {

    /**
     * 取得创建表SQL
     * @return
     * @throws Exception
     */
    String getCreateTableSql(String dbType,String dbName, String tableName, String tableComment, List<P_ModelColumnConfigEntry> columns) throws Exception;

    /**
     * 取得根据控制台节点配置参数修改表结构SQL
     * @return
     * @throws Exception
     */
    String getEditTableSql(String dbType,String dbName, String tableName, String tableComment, List<P_ModelColumnConfigEntry> columns) throws Exception;

}
