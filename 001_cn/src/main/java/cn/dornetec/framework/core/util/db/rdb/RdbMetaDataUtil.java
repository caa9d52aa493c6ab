/*
 * Reads relational table metadata (primary key columns and column names) for a connection by
 * forwarding each call unchanged to ETLRdbMetaDataUtil, which does the actual JDBC metadata work;
 * no logic of its own.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;

import java.sql.Connection;
import java.util.List;

import org.bson.Document;

/**
 * 关系数据库的元数据(表、字段、主键)读取,由其子类ETLRdbMetaDataUtil读取
 */
public class RdbMetaDataUtil {

	/** 表的主键列(colId、pkName、keySeq) */
	public static List<Document> getPrimaryKeysInfo(Connection conn, String catalog, String tableName, String schemaUserId) throws Exception {
		return ETLRdbMetaDataUtil.getPrimaryKeysInfo(conn, catalog, tableName, schemaUserId);
	}

	/** 表的所有列名 */
	public static List<String> getAllColumnsNameByTable(Connection conn, String tableName) throws Exception {
		return ETLRdbMetaDataUtil.getAllColumnsNameByTable(conn, tableName);
	}
}
