/*
 * Builds CREATE TABLE DDL text for several database dialects from an ordered list of column
 * configuration entries. getCreateTableSql picks one dialect builder by an exact, case-sensitive
 * match on dbType. Each builder walks the columns in list order and maps the configured type and
 * length to that dialect. It appends one definition per entry, separated by commas, then closes
 * the statement with dialect-specific key, comment, index or storage clauses. The builders share
 * no state and work only on their arguments, so calls may come in any order.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.etl.process.engine.base.IETLBaseCreateTableSQL;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 生成创建表结构的SQL语句
 */

@BeanConfig(appId = "etl", beanId = "ETLBaseCreateTableSQL", beanName = "生成创建表结构的SQL语句", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLBaseCreateTableSQLImpl implements IETLBaseCreateTableSQL {

	/**
	 * Dispatches on dbType with String.equals, so "MySQL" or "Oracle" match nothing and yield an
	 * empty string, and a null dbType throws NullPointerException. The other arguments are passed
	 * through unchanged, with tableName and primaryKeys swapped into each builder's parameter
	 * order.
	 */
	@Override
	public String getCreateTableSql(String dbType, String primaryKeys, String tableName, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {
		if (dbType.equals("sqlserver")) {
			return getMsSqlTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		} else if (dbType.equals("oracle")) {
			return getOracleTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		} else if (dbType.equals("mysql")) {
			return getMySqlTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		} else if (dbType.equals("hive")) {
			return getHiveTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		} else if (dbType.equals("postgresql")) {
			return getPostgreSqlTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		} else if (dbType.equals("hdb")) {
			return getHanaSqlTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		} else if (dbType.equals("clickhouse")) {
			return getClickHouseTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		} else if (dbType.equals("sybase")) {
			return getSybaseTable(tableName, primaryKeys, tableRemark, modelColumnConfigs);
		}
		return "";
	}

	/**
	 * Hive builder: primaryKeys is ignored, every column gets a COMMENT taken from its column
	 * name, and the table gets a COMMENT from tableRemark.
	 */
	private String getHiveTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {
		// 索引
		String indexStr = "";
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
		int i = 0;

		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {
			String fdName = ColumnConfig.getColName();
			String fieldId = ColumnConfig.getColId();
			// The type is upper-cased before comparing, so "varchar" and "VarChar" both become
			// STRING; other types pass through upper-cased and without any length.
			String fdType = ColumnConfig.getColType().toUpperCase();
			if (fdType.equals("VARCHAR")) {
				fdType = "STRING";
			}
			boolean indexFlag = ColumnConfig.getIndexFlag();
			if (indexFlag == true) {
				if (StringUtils.isNotBlank(indexStr)) {
					indexStr = indexStr + ",";
				}
				indexStr = indexStr + fieldId + " " + fdType;
			}
			if (i > 0) {
				sql += ",";
			}
			sql = sql += "\n\t" + fieldId + " " + fdType + " COMMENT '" + fdName + "' ";
			i++;
		}
		sql = sql += "\n)";

		sql += "\n COMMENT '" + tableRemark + "'";
		// Rows are stored as comma-delimited text lines, so the generated table expects plain
		// delimited files rather than a binary format.
		sql += "\n ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' lines terminated by '\\n'";

		return sql.toString();
	}

	/**
	 * 创建Oracle表
	 * 
	 * @throws Exception
	 */
	public String getOracleTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {
		// 只取第一个主键字段
		if (primaryKeys.indexOf(",") != -1) {
			// A null primaryKeys throws NullPointerException on the indexOf check above; an empty
			// one skips the PRIMARY KEY clause at the end.
			primaryKeys = StringUtils.substringBefore(primaryKeys, ",");
		}

		// Table and column identifiers are upper-cased, while the primary key text in the final
		// clause keeps its original case.
		String sql = "CREATE TABLE " + tableName.toUpperCase() + " (";

		String keyFdStr = "";

		int i = 0;

		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {

			String fieldId = ColumnConfig.getColId().toUpperCase();
			String fdType = ColumnConfig.getColType();
			String fdLen = ColumnConfig.getColLength();

			boolean fdNull = ColumnConfig.getNoNull();
			String fdNullString = "";
			String fdVal = ColumnConfig.getDefaultValue();

			// The raw length is wrapped in parentheses here, and the later checks read it back
			// from between the parentheses.
			if (StringUtils.isNotBlank(fdLen)) {
				fdLen = "(" + fdLen + ")";
			} else {
				fdLen = "";
			}

			if (fdNull || fieldId.equalsIgnoreCase(primaryKeys)) {
				fdNullString = "NOT NULL";
			} else {
				fdNullString = "";
			}

			// 长度超过4000时，把字段类型改为CLOB
			if (StringUtils.isNotBlank(fdLen) && fdLen.contains("(")
					&& Long.parseLong(StringUtils.substringBetween(fdLen, "(", ")")) > 4000) {
				// A length over 4000 overrides every type mapping below. For example, varchar with
				// length "8000" becomes "(8000)", parses to 8000 and yields clob with no length. A
				// non-numeric length makes Long.parseLong throw NumberFormatException.
				fdType = "clob";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("bigint")) {
				fdType = "number";
				fdLen = "(20)";
			} else if (fdType.equalsIgnoreCase("smallint")) {
				fdType = "number";
				fdLen = "(5)";
			} else if (fdType.equalsIgnoreCase("int") || fdType.equalsIgnoreCase("tinyint")
					|| fdType.equalsIgnoreCase("integer")) {
				fdType = "number";
				// The explicit lengths set in these branches replace any configured length. For
				// example, bigint with length "19" still becomes number(20).
				fdLen = "(*,0)";
			} else if (fdType.equalsIgnoreCase("DECIMAL") || fdType.equalsIgnoreCase("double")) {
				fdType = "number";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("longnvarchar") || fdType.equalsIgnoreCase("longvarchar")) {
				fdType = "VARCHAR2";
				fdLen = "(4000)";
			} else if (fdType.equalsIgnoreCase("date")) {
				fdType = "date";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("time") || fdType.equalsIgnoreCase("datetime")) {
				fdType = "TIMESTAMP";
				fdLen = "(6)";
			} else if (fdType.equalsIgnoreCase("bit")) {
				fdType = "char";
				fdLen = "(1)";
			}
			// 如果是text类型的字段
			else if (fdType.equalsIgnoreCase("text")) {
				fdType = "clob";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("string")) {
				// Only a string type gets the (255) fallback; an explicit varchar keeps whatever
				// length was configured.
				fdType = "VARCHAR";
				fdLen = StringUtils.isBlank(fdLen) ? "(255)" : fdLen;
			}
			if (i > 0) {
				sql += ",";
			}

			sql += "\n\t" + fieldId + " " + fdType + " " + fdLen + " ";

			// A default written as two single quotes is treated as an empty default. Columns whose
			// final type is varchar and that have no default still receive DEFAULT '', and NOT
			// NULL follows the default.
			if (StringUtils.isNotBlank(fdVal)) {
				if (fdVal.equals("''")) {
					fdVal = "";
				}
				sql += " DEFAULT '" + fdVal + "' ";
			} else if (fdType.equalsIgnoreCase("varchar")) {
				sql += " DEFAULT '' ";
			}
			sql += fdNullString;

			i++;
		}
		// Only the single key kept at the top is used, so the constraint covers one column even if
		// several were passed.
		if (StringUtils.isNotBlank(primaryKeys)) {
			keyFdStr = (",\n\t" + "PRIMARY KEY (" + primaryKeys + ")");
		}
		sql += keyFdStr + "\n)";
		return sql.toString();
	}

	/**
	 * PostgreSQL builder: the table name is lower-cased, and, as for Oracle, only the first
	 * comma-separated key gets NOT NULL and the PRIMARY KEY clause.
	 */
	public String getPostgreSqlTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {
		// 只取第一个主键字段
		if (primaryKeys.indexOf(",") != -1) {
			primaryKeys = StringUtils.substringBefore(primaryKeys, ",");
		}
		String sql = "CREATE TABLE " + tableName.toLowerCase() + " (";

		String keyFdStr = "";

		int i = 0;

		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {
			String fieldId = ColumnConfig.getColId();
			String fdType = ColumnConfig.getColType();
			String fdLen = ColumnConfig.getColLength();
			String digits = ColumnConfig.getDigits();

			boolean fdNull = ColumnConfig.getNoNull();
			String fdNullString = "";
			String fdVal = ColumnConfig.getDefaultValue();

			// 如果是numeric类型且占用长度加上了精度
			if ((fdType.equalsIgnoreCase("numeric") || fdType.equalsIgnoreCase("decimal"))
					&& StringUtils.isNotBlank(fdLen) && StringUtils.isNotBlank(digits)) {
				// Precision and scale are joined before wrapping. For example, numeric with length
				// "10" and digits "2" becomes "(10,2)", and the type later becomes decimal, giving
				// "decimal (10,2)".
				fdLen = fdLen + "," + digits;
			}

			if (StringUtils.isNotBlank(fdLen)) {
				fdLen = "(" + fdLen + ")";
			} else {
				fdLen = "";
			}

			if (fdNull || fieldId.equalsIgnoreCase(primaryKeys)) {
				fdNullString = "NOT NULL";
			} else {
				fdNullString = "";
			}

			if (fdType.equalsIgnoreCase("string")) {
				fdType = "varchar";
			} else if (fdType.equalsIgnoreCase("varchar")) {
				// A column configured as varchar is emitted as character varying, so the (255)
				// fallback and the DEFAULT '' below apply only to columns that were mapped from
				// string to varchar.
				fdType = "character varying";
			} else if (fdType.equalsIgnoreCase("int")) {
				fdType = "int";
				// int, bigint and double drop any configured length because these PostgreSQL types
				// take none.
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("bigint")) {
				fdType = "bigint";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("double")) {
				fdType = "float8";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("numeric")) {
				fdType = "decimal";
			}
			if (fdType.equalsIgnoreCase("varchar") && StringUtils.isBlank(fdLen)) {
				fdLen = "(255)";
			}
			if (i > 0) {
				sql += ",";
			}

			sql += "\n\t" + fieldId + " " + fdType + " " + fdLen + " ";

			if (StringUtils.isNotBlank(fdVal)) {
				if (fdVal.equals("''")) {
					fdVal = "";
				}
				sql += " DEFAULT '" + fdVal + "' ";
			} else if (fdType.equalsIgnoreCase("varchar")) {
				sql += " DEFAULT '' ";
			}
			sql += fdNullString;

			i++;
		}
		if (StringUtils.isNotBlank(primaryKeys)) {
			keyFdStr = (",\n\t" + "PRIMARY KEY (" + primaryKeys + ")");
		}
		sql += keyFdStr + "\n)";
		System.out.println(sql);
		return sql.toString();
	}

	/**
	 * MySQL builder: all listed keys take part. The list from CommonUtil.splitAsList decides NOT
	 * NULL per column, while the raw primaryKeys text goes into the PRIMARY KEY clause unchanged.
	 */
	public String getMySqlTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {

		List<String> primaryKeysArray = CommonUtil.splitAsList(primaryKeys);
		String sql = "CREATE TABLE `" + tableName + "` (";

		String keyFdStr = "";

		int i = 0;
		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {
			String fdName = ColumnConfig.getColName();
			String fieldId = ColumnConfig.getColId();
			String fdType = ColumnConfig.getColType();
			String fdLen = ColumnConfig.getColLength();
			String digits = ColumnConfig.getDigits();
			boolean fdNotNull = ColumnConfig.getNoNull();
			String fdNullString = "";
			String fdVal = ColumnConfig.getDefaultValue();
			if (StringUtils.isBlank(fdName)) {
				fdName = fieldId;
			}
			// 将长度超过6000的varchar转换为mysql可以存储的text或longtext类型
			if (StringUtils.isNotBlank(fdLen) && StringUtils.isNumeric(fdLen) && Integer.parseInt(fdLen) > 6000
					&& Integer.parseInt(fdLen) < 10000 && fdType.contains("varchar")) {
				// This check only runs for numeric lengths; a varchar between 6001 and 9999
				// becomes text, and the next branch turns lengths above 10000 into longtext.
				// fdType.contains also catches types such as nvarchar.
				fdType = "text";
				fdLen = "";
			} else if (StringUtils.isNotBlank(fdLen) && StringUtils.isNumeric(fdLen) && Integer.parseInt(fdLen) > 10000
					&& fdType.contains("varchar")) {
				fdType = "longtext";
				fdLen = "";
			}

			// 如果是numeric类型且占用长度加上了精度
			if ((fdType.equalsIgnoreCase("numeric") || fdType.equalsIgnoreCase("decimal"))
					&& StringUtils.isNotBlank(fdLen) && StringUtils.isNotBlank(digits)) {
				// As in the other builders, decimal(10,2) is produced from length "10" and digits
				// "2". This runs after the text conversion, so only lengths still present are
				// combined.
				fdLen = fdLen + "," + digits;
			}

			if (StringUtils.isNotBlank(fdLen)) {
				fdLen = "(" + fdLen + ")";
			} else {
				fdLen = "";
			}
			// date never carries a length in MySQL, so any configured length is discarded after
			// wrapping.
			if (fdType.equalsIgnoreCase("date")) {
				fdLen = "";
			}

			// Unlike Oracle and PostgreSQL, columns that are neither required nor keys get an
			// explicit NULL.
			if (fdNotNull || primaryKeysArray.contains(fieldId)) {
				fdNullString = "NOT NULL";
			} else {
				fdNullString = "NULL";
			}
			if (fdType.equalsIgnoreCase("string")) {
				fdType = "varchar";
			} else if (fdType.equalsIgnoreCase("longnvarchar")) {
				fdLen = "";
				fdType = "longtext";
			} else if (fdType.equalsIgnoreCase("timestamp")) {
				fdLen = "";
			}

			if (fdType.equalsIgnoreCase("varchar") && StringUtils.isBlank(fdLen)) {
				fdLen = "(255)";
			}

			if (i > 0) {
				sql += ",";
			}
			// Identifiers are back-quoted, so names containing reserved words or spaces still
			// parse.
			sql += "\n\t`" + fieldId + "` " + fdType + " " + fdLen + " " + fdNullString;
			if (StringUtils.isNotBlank(fdVal)) {
				if (fdVal.equals("''")) {
					fdVal = "";
				}
				sql += " DEFAULT '" + fdVal + "'";
			} else if (fdType.equalsIgnoreCase("varchar")) {
				sql += " DEFAULT ''";
			}
			// A column comment is written only when the display name differs from the id, ignoring
			// case; a blank name was replaced by the id above and so produces no comment.
			if (!fdName.equalsIgnoreCase(fieldId)) {
				sql += " COMMENT '" + fdName + "'";
			}

			i++;
		}
		if (StringUtils.isNotBlank(primaryKeys)) {
			keyFdStr += (",\n " + "\tPRIMARY KEY (" + primaryKeys + ")");
		}
		// The table is fixed to the InnoDB engine with utf8 charset, and tableRemark is not used.
		sql += keyFdStr + " \n) ENGINE=InnoDB DEFAULT CHARSET=utf8";

		return sql.toString();
	}

	/**
	 * 创建sqlserver表
	 * 
	 * @throws Exception
	 */
	public String getMsSqlTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {

		// 只取第一个主键字段
		if (primaryKeys.indexOf(",") != -1) {
			// SQL Server builder: the output is a batch of several semicolon-separated statements,
			// not just the CREATE TABLE, and only the first key is used throughout.
			primaryKeys = StringUtils.substringBefore(primaryKeys, ",");
		}

		String sql = "CREATE TABLE " + tableName + "(";
		String defaultValSql = "";
		String keyIdIndexSql = "";
		// 非聚簇索引
		String NONCLUSTEREDINDEXSQL = "";

		String keyFdStr = "";

		int i = 0;

		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {
			String fdId = ColumnConfig.getColId();
			String fdType = ColumnConfig.getColType();
			String fdLen = ColumnConfig.getColLength();
			String digits = ColumnConfig.getDigits();
			boolean fdNull = ColumnConfig.getNoNull();
			String fdNullString = "";
			String fdVal = ColumnConfig.getDefaultValue();
			boolean indexFlag = ColumnConfig.getIndexFlag();

			// A longnvarchar with the maximum int length is emitted as xml. The fdLen.equals call
			// requires a non-null length for longnvarchar columns.
			if (fdType.equalsIgnoreCase("longnvarchar") && fdLen.equals("2147483647")) {
				fdType = "xml";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("bigint") || fdType.equalsIgnoreCase("int")
					|| fdType.equalsIgnoreCase("smallint")) {
				// Integer types drop any configured length because SQL Server gives them fixed
				// sizes.
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("string")) {
				fdType = "varchar";
			}

			// 如果是numeric类型且占用长度加上了精度
			if ((fdType.equalsIgnoreCase("numeric") || fdType.equalsIgnoreCase("decimal"))
					&& StringUtils.isNotBlank(fdLen) && StringUtils.isNotBlank(digits)) {
				fdLen = fdLen + "," + digits;
			}

			if (StringUtils.isNotBlank(fdLen)) {
				fdLen = "(" + fdLen + ")";
			} else {
				fdLen = "";
			}

			if (fdType.equalsIgnoreCase("timestamp")) {
				fdLen = "";
			}

			if (fdNull || fdId.equalsIgnoreCase(primaryKeys)) {
				fdNullString = "NOT NULL";
			} else {
				fdNullString = "NULL";
			}
			if (fdType.equalsIgnoreCase("varchar") && StringUtils.isBlank(fdLen)) {
				fdLen = "(255)";
			}

			if (i > 0) {
				sql += ",";
			}

			// Column id and type are bracket-quoted; the length follows outside the type brackets,
			// for example "[varchar] (50) NULL".
			sql += "\n\t[" + fdId + "] [" + fdType + "] " + fdLen + " " + fdNullString;
			if (StringUtils.isNotBlank(fdVal)) {
				if (fdVal.equals("''")) {
					fdVal = "";
				} else if (StringUtils.substringsBetween(fdVal, "('", "')") != null) {
					// Defaults stored in the ('value') form are unwrapped. For example, "('0')"
					// becomes "0", and "('a')('b')" becomes "a,b", before being re-quoted below.
					fdVal = StringUtils.join(StringUtils.substringsBetween(fdVal, "('", "')"), ",");
				}
				// Defaults are added as named constraints DF_table_column after the table exists,
				// rather than inline in the column definition.
				defaultValSql += "ALTER TABLE [dbo].[" + tableName + "] ADD  CONSTRAINT [DF_" + tableName + "_" + fdId
						+ "]  DEFAULT ('" + fdVal + "') FOR [" + fdId + "];\n";
			}

			// The key column always gets a unique clustered index, even when its index flag is
			// also set; other flagged columns each get a nonclustered index.
			if (fdId.equalsIgnoreCase(primaryKeys)) {
				keyIdIndexSql = "CREATE UNIQUE CLUSTERED INDEX [" + tableName + "_ClusIndex_" + fdId + "] ON [dbo].["
						+ tableName + "]([" + fdId
						+ "] ASC)WITH (PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, SORT_IN_TEMPDB = OFF, IGNORE_DUP_KEY = OFF, DROP_EXISTING = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON);\n";
			} else if (indexFlag) {
				NONCLUSTEREDINDEXSQL += "CREATE NONCLUSTERED INDEX [" + tableName + "_NoClusIndex_" + fdId
						+ "] ON [dbo].[" + tableName + "]([" + fdId
						+ "] ASC)WITH (PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, SORT_IN_TEMPDB = OFF, DROP_EXISTING = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON);\n";
			}

			i++;
		}
		// Statement order matters: the table is created first, then defaults, then the
		// nonclustered primary key constraint, the clustered key index and finally the other
		// indexes, each referring to the table created above.
		String primarySql = "";
		if (StringUtils.isNotBlank(primaryKeys)) {
			primarySql = "ALTER TABLE " + tableName + " WITH NOCHECK ADD  CONSTRAINT [PK_" + tableName
					+ "] PRIMARY KEY NONCLUSTERED (" + primaryKeys + ");\n";
		}
		// 增加非聚簇索引SQL到生产SQL中
		sql += keyFdStr + " \n) ON [PRIMARY];\n" + defaultValSql + primarySql + keyIdIndexSql + NONCLUSTEREDINDEXSQL;
		return sql.toString();
	}

	/**
	 * HANA builder: NOT NULL comes only from the column's own flag, so key columns are not forced
	 * non-null, and primaryKeys is used whole in the PRIMARY KEY clause.
	 */
	public String getHanaSqlTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {

		String sql = "CREATE TABLE " + tableName + " (";

		String keyFdStr = "";

		int i = 0;

		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {
			String fieldId = ColumnConfig.getColId();
			String fdType = ColumnConfig.getColType();
			String fdLen = ColumnConfig.getColLength();

			boolean fdNotNull = ColumnConfig.getNoNull();
			String fdNullString = "";
			String fdVal = ColumnConfig.getDefaultValue();

			if (StringUtils.isNotBlank(fdLen)) {
				fdLen = "(" + fdLen + ")";
			} else {
				fdLen = "";
			}

			if (fdNotNull) {
				fdNullString = "NOT NULL";
			} else {
				fdNullString = "";
			}
			// For string columns the length is folded into the type. For example, length "100"
			// gives "varchar(100)", and a blank length gives "varchar(50)"; the separate length is
			// then cleared so it is not printed twice.
			if (fdType.equalsIgnoreCase("string")) {
				if (StringUtils.isBlank(fdLen)) {
					fdLen = "(50)";
				}
				fdType = "varchar" + fdLen;
				fdLen = "";
			}

			if (i > 0) {
				sql += ",";
			}

			sql += "\n\t" + fieldId + " " + fdType + " " + fdLen + " ";

			// Non-blank defaults are always quoted, so numeric defaults are emitted as string
			// literals as well.
			if (StringUtils.isNotBlank(fdVal)) {
				if (fdVal.equals("''")) {
					fdVal = "";
				}
				sql += " DEFAULT '" + fdVal + "' ";
			} else if (fdType.equalsIgnoreCase("varchar")) {

			}
			sql += fdNullString;
			i++;
		}
		if (StringUtils.isNotBlank(primaryKeys)) {
			keyFdStr = (",\n " + "\tPRIMARY KEY (" + primaryKeys + ")");
		}
		sql += keyFdStr + " \n)";
		return sql.toString();
	}

	/**
	 * ClickHouse builder: types map to ClickHouse names, non-key optional columns are wrapped in
	 * Nullable, and the key columns drive a MergeTree ORDER BY.
	 */
	public String getClickHouseTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {
		List<String> primaryKeysArray = CommonUtil.splitAsList(primaryKeys);

		// Used to strip every whitespace character, so " user id " becomes "userid"; it is applied
		// to column ids and to the key string.
		Pattern whitespacePattern = Pattern.compile("\\s*|\t|\r|\n");

		String sql = "CREATE TABLE `" + tableName + "` (";

		int i = 0;

		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {
			String fdName = ColumnConfig.getColName();
			String fieldId = whitespacePattern.matcher(ColumnConfig.getColId()).replaceAll("");
			String fdType = ColumnConfig.getColType();
			String fdLen = ColumnConfig.getColLength();
			String digits = ColumnConfig.getDigits();
			boolean fdNotNull = ColumnConfig.getNoNull();
			String fdVal = ColumnConfig.getDefaultValue();

			if (StringUtils.isBlank(fdName)) {
				fdName = fieldId;
			}

			// Types with no matching branch pass through unchanged, including any configured
			// length, which ClickHouse types here never receive.
			if (fdType.equalsIgnoreCase("date")) {
				fdType = "Date";
			} else if (fdType.equalsIgnoreCase("varchar") || fdType.equalsIgnoreCase("char")
					|| fdType.equalsIgnoreCase("string") || fdType.equalsIgnoreCase("longvarchar")
					|| fdType.equalsIgnoreCase("longnvarchar") || fdType.equalsIgnoreCase("blob")
					|| fdType.equalsIgnoreCase("clob") || fdType.equalsIgnoreCase("nclob")
					|| fdType.equalsIgnoreCase("xml")) {
				fdType = "String";
			} else if (fdType.equalsIgnoreCase("timestamp")) {
				fdLen = "";
				fdType = "DateTime64";
			} else if (fdType.equalsIgnoreCase("smallint")) {
				fdType = "Int16";
			} else if (fdType.equalsIgnoreCase("int")) {
				fdType = "Int32";
			} else if (fdType.equalsIgnoreCase("bigint")) {
				fdType = "Int64";
			} else if (fdType.equalsIgnoreCase("numeric") || fdType.equalsIgnoreCase("decimal")) {
				// With length "10" and digits "2" the type becomes Decimal(10,2); a blank length
				// and blank digits leave the type as configured.
				if (StringUtils.isNotBlank(fdLen)) {
					fdType = "Decimal(" + fdLen + ")";
				}
				if (StringUtils.isNotBlank(digits)) {
					fdType = "Decimal(" + fdLen + "," + digits + ")";
				}
			} else if (fdType.equalsIgnoreCase("UInt8")) {
				fdType = "UInt8";
			} else if (fdType.equalsIgnoreCase("bit")) {
				fdType = "Int8";
			} else if (fdType.equalsIgnoreCase("datetime")) {
				fdType = "DateTime";
			} else if (fdType.equalsIgnoreCase("double")) {
				fdType = "Float64";
			} else if (fdType.equalsIgnoreCase("float")) {
				fdType = "Float32";
			}

			// Columns flagged not-null and columns in the key list stay non-nullable. For example,
			// an optional int column not in the key list becomes Nullable(Int32).
			if (!fdNotNull) {
				if (!primaryKeysArray.contains(fieldId)) {
					fdType = "Nullable(" + fdType + ")";
				}
			}

			if (i > 0) {
				sql += ",";
			}

			// No space separates the quoted id and the type, for example "`id`Int64"; the
			// back-quote ends the identifier.
			sql += "\n`" + fieldId + "`" + fdType;

			if (StringUtils.isNotBlank(fdVal)) {
				if (fdVal.equals("''")) {
					fdVal = "";
				}
				sql += " DEFAULT '" + fdVal + "'";
			} else if (fdType.equalsIgnoreCase("varchar")) {
				sql += " DEFAULT ''";
			}
			if (!fdName.equalsIgnoreCase(fieldId)) {
				sql += " COMMENT '" + fdName + "'";
			}

			i++;
		}
		// A non-blank key string stays non-blank after whitespace removal, so exactly one of this
		// branch and the next one closes the statement.
		if (StringUtils.isNotBlank(primaryKeys)) {
			primaryKeys = whitespacePattern.matcher(primaryKeys).replaceAll("");
			sql += " \n) ENGINE=MergeTree()\n ORDER BY (" + primaryKeys + ")";
			sql += ("\n \tPRIMARY KEY (" + primaryKeys + ")");
		}
		// Without keys, MergeTree still requires an ORDER BY, and tuple() supplies an empty
		// sorting key.
		if (StringUtils.isBlank(primaryKeys)) {
			sql += " \n) ENGINE=MergeTree()\n ORDER BY tuple()";
		}
		return sql.toString();
	}

	/**
	 * Sybase builder: type handling mirrors SQL Server, but defaults are inline and all listed
	 * keys are used.
	 */
	private String getSybaseTable(String tableName, String primaryKeys, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) {
		List<String> primaryKeysArray = CommonUtil.splitAsList(primaryKeys);
		String sql = "CREATE TABLE " + tableName + "(";

		String keyFdStr = "";

		int i = 0;

		for (P_ModelColumnConfigEntry ColumnConfig : modelColumnConfigs) {
			String fdId = ColumnConfig.getColId();
			String fdType = ColumnConfig.getColType();
			String fdLen = ColumnConfig.getColLength();
			String digits = ColumnConfig.getDigits();
			boolean fdNull = ColumnConfig.getNoNull();
			String fdNullString = "";
			String fdVal = ColumnConfig.getDefaultValue();

			if (fdType.equalsIgnoreCase("longnvarchar") && fdLen.equals("2147483647")) {
				fdType = "xml";
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("bigint") || fdType.equalsIgnoreCase("int")
					|| fdType.equalsIgnoreCase("smallint")) {
				fdLen = "";
			} else if (fdType.equalsIgnoreCase("string")) {
				fdType = "varchar";
			}

			// 如果是numeric类型且占用长度加上了精度
			if ((fdType.equalsIgnoreCase("numeric") || fdType.equalsIgnoreCase("decimal"))
					&& StringUtils.isNotBlank(fdLen) && StringUtils.isNotBlank(digits)) {
				fdLen = fdLen + "," + digits;
			}

			if (StringUtils.isNotBlank(fdLen)) {
				fdLen = "(" + fdLen + ")";
			} else {
				fdLen = "";
			}

			if (fdType.equalsIgnoreCase("timestamp")) {
				fdLen = "";
			}

			// Membership in the key list forces NOT NULL. For example, with keys "a,b", both
			// columns a and b are NOT NULL if splitAsList returns both names.
			if (fdNull || primaryKeysArray.contains(fdId)) {
				fdNullString = "NOT NULL";
			} else {
				fdNullString = "NULL";
			}
			// 处理varchar类型真正的长度
			if (fdType.equalsIgnoreCase("varchar") && StringUtils.isBlank(fdLen)) {
				fdLen = "(255)";
			}

			// time and datetime drop any configured length because these types take none here.
			if (fdType.equalsIgnoreCase("time") || fdType.equalsIgnoreCase("datetime")) {
				fdLen = "";
			}

			if (i > 0) {
				sql += ",";
			}

			sql += "\n\t[" + fdId + "] [" + fdType + "] " + fdLen + " " + fdNullString;
			if (StringUtils.isNotBlank(fdVal)) {
				if (fdVal.equals("''")) {
					fdVal = "";
				} else if (StringUtils.substringsBetween(fdVal, "('", "')") != null) {
					fdVal = StringUtils.join(StringUtils.substringsBetween(fdVal, "('", "')"), ",");
				}
				// Unlike the other builders, the default is inserted unquoted, so string defaults
				// must already carry their own quotes.
				sql += " DEFAULT " + fdVal + " ";
			}
			i++;
		}
		// The key constraint is named PK_ plus the table name and is declared inline, inside the
		// CREATE TABLE.
		if (StringUtils.isNotBlank(primaryKeys)) {
			keyFdStr = ",\n " + "\tCONSTRAINT [PK_" + tableName + "] PRIMARY KEY (" + primaryKeys + ")";
		}
		sql += keyFdStr + " \n)";
		return sql.toString();
	}

	@Override
	public String getEditTableSql(String dbType, String primaryKeys, String tableName, String tableRemark,
			List<P_ModelColumnConfigEntry> modelColumnConfigs) throws Exception {
		return null;
	}
}
