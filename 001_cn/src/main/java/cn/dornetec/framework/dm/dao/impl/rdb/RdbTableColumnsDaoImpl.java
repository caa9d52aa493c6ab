/*
 * Lists the columns of a relational table as JSON. The metadata is read through ETLRdbMetaDataUtil
 * on a connection to the given data source, and that connection is closed in finally.
 */
package cn.dornetec.framework.dm.dao.impl.rdb;

import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.ITableColumnsDao;

import java.sql.Connection;

/**
 * 关系数据库表的列: colId、colName(列的备注,没有时为列名)、colType、colLength、digits、defaultValue、noNull、primaryKey
 */
@BeanConfig(appId = "core", beanId = "TableColumnsDao.R", beanName = "关系数据库表的字段Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class RdbTableColumnsDaoImpl implements ITableColumnsDao {

	/** 数据源的库已由其链接指定,dbName不用 */
	@Override
	public String getTableColumnsByTableName(String connId, String dbName, String tableName) throws Exception {
		Connection conn = RdbUtil.getConnection(connId);
		try {
			// The third argument is passed empty, and the resulting documents are serialised
			// unchanged.
			return JsonUtil.docs2Json(ETLRdbMetaDataUtil.listColumnsMetaInfoByTableName(conn, tableName, ""));
		} finally {
			RdbUtil.closeConn(conn);
		}
	}
}
