/*
 * Reads and writes the rows of relational data models through JDBC connections from RdbUtil,
 * translating between table column names and the alias keys used in the returned documents. Every
 * public method first loads the model config, then builds SQL from the table name, validated
 * column names and ? parameters. Reads funnel through query, which pages, renames columns and runs
 * the load scripts. Writes go through update or RdbUtil.saveDoc, each with an explicit commit.
 * Save and delete run the save and delete scripts on the affected documents before touching the
 * table. Each helper opens its own connection and closes it in finally.
 */
package cn.dornetec.framework.dm.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 关系数据库数据模型(dbType为R)中数据的读写: 数据在数据源dbConnId的表tableName中,主键为keyId(联合主键为逗号分隔的多个列);
 * 字段配置了别名(aliasId)的列在数据中以别名为键;过滤条件为SQL的where条件
 */
@BeanConfig(appId = "core", beanId = "ModelDocDao.R", beanName = "关系数据库数据模型的数据Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class RdbModelDocDaoImpl implements IModelDocDao {

	/**
	 * Unlike CreateRdbTableDaoImpl, this resolves the model through getEntryModelConfig. A missing
	 * model becomes an Exception rather than null.
	 */
	private P_ModelConfigEntry getModelConfig(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getEntryModelConfig(modelId);
		if (modelConfig == null) {
			throw new Exception("数据模型(" + modelId + ")不存在!");
		}
		return modelConfig;
	}

	/** 主键的第一列 */
	private static String getKeyId(P_ModelConfigEntry modelConfig) {
		// getById, save and both delete methods key rows on this first column only; for example,
		// keyId a,b gives a.
		return CommonUtil.splitAsList(modelConfig.getKeyId()).get(0);
	}

	/** 列名作为SQL中的标识符: 只含字母、数字和下划线 */
	private static String column(String colId) throws Exception {
		// Every column name concatenated into SQL passes through here. For example, user_name
		// passes, while "user name" or a.b throws.
		if (!colId.matches("\\w+")) {
			throw new Exception("列名不合法:" + colId);
		}
		return colId;
	}

	/** 表的列(列名到别名),没有字段配置时为表的所有列 */
	private static Map<String, String> getColumns(Connection conn, P_ModelConfigEntry modelConfig) throws Exception {
		// Maps colId to its alias, or to colId itself when aliasId is blank, in the order
		// ModelDaoFactory returns the configs.
		Map<String, String> columns = new LinkedHashMap<String, String>();
		for (P_ModelColumnConfigEntry column : ModelDaoFactory.getModelColumnConfigsByModelId(modelConfig.getModelId())) {
			columns.put(column.getColId(), StringUtils.defaultIfBlank(column.getAliasId(), column.getColId()));
		}
		// Only when the model has no column configs are the table's own column names read from
		// JDBC metadata, each mapped to itself.
		if (columns.isEmpty()) {
			for (String colId : RdbMetaDataUtil.getAllColumnsNameByTable(conn, modelConfig.getTableName())) {
				columns.put(colId, colId);
			}
		}
		return columns;
	}

	/** 查询结果的行,列名换为别名,并执行字段的读出事件 */
	private List<Document> query(P_ModelConfigEntry modelConfig, String where, List<Object> params, String orderBy, String sortDirection,
			int pageNo, int pageSize) throws Exception {
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			// tableName comes from the model config and is appended as it stands; where is
			// caller-supplied SQL text.
			StringBuilder sql = new StringBuilder("select * from ").append(modelConfig.getTableName());
			if (StringUtils.isNotBlank(where)) {
				sql.append(" where ").append(where);
			}
			if (StringUtils.isNotBlank(orderBy)) {
				// orderBy may be an alias: getColId maps it back to the column, and column
				// validates the result. Any direction other than DESC, with case ignored, sorts
				// ascending.
				sql.append(" order by ").append(column(getColId(conn, modelConfig, orderBy))).append("DESC".equalsIgnoreCase(sortDirection) ? " desc" : " asc");
			}
			// Copying leaves the caller's list untouched, which listByPage relies on when it
			// reuses params for the count query.
			List<Object> sqlParams = new ArrayList<Object>(params);
			if (pageSize > 0) {
				sql.append(" limit ? offset ?");
				sqlParams.add(pageSize);
				// A pageSize of 0 or less means no limit. Otherwise offset = (max(1, pageNo) - 1)
				// * pageSize; for example, pageNo 3 and pageSize 20 give limit 20 offset 40, and
				// pageNo 0 is read as page 1.
				sqlParams.add((Math.max(1, pageNo) - 1) * pageSize);
			}
			List<Document> docs = new ArrayList<Document>();
			Map<String, String> columns = getColumns(conn, modelConfig);
			for (Document row : RdbUtil.listDocs(conn, sql.toString(), sqlParams.toArray())) {
				Document doc = new Document();
				for (Map.Entry<String, Object> item : row.entrySet()) {
					// Keys found in the column map are renamed to their alias. Any other result
					// key, such as a column missing from the configs, keeps its own name.
					doc.put(StringUtils.defaultIfBlank(columns.get(item.getKey()), item.getKey()), item.getValue());
				}
				docs.add(doc);
			}
			// The load scripts see the renamed documents, the same shape that callers get back.
			ModelDaoFactory.runColumnsEventCode(modelConfig, docs, "load");
			return docs;
		} finally {
			RdbUtil.closeConn(conn);
		}
	}

	/** 列名或其别名所对应的列名 */
	private static String getColId(Connection conn, P_ModelConfigEntry modelConfig, String colIdOrAlias) throws Exception {
		// Matches against aliases; because a blank alias is stored as the colId, a plain column
		// name matches itself. An unknown name is returned unchanged for column to validate. When
		// two columns share an alias, the first in map order wins. The column map is rebuilt on
		// every call.
		for (Map.Entry<String, String> column : getColumns(conn, modelConfig).entrySet()) {
			if (column.getValue().equals(colIdOrAlias)) {
				return column.getKey();
			}
		}
		return colIdOrAlias;
	}

	/**
	 * Runs one write statement on a fresh connection and commits it before closing.
	 */
	private int update(P_ModelConfigEntry modelConfig, String sql, Object... params) throws Exception {
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			int r = RdbUtil.executeUpdateSql(conn, sql, params);
			RdbUtil.commit(conn);
			return r;
		} finally {
			RdbUtil.closeConn(conn);
		}
	}


	@Override
	public List<Document> listAll(String modelId, String orderBy, String sortDirection) throws Exception {
		// A page size of 0 makes query return every row.
		return query(getModelConfig(modelId), "", new ArrayList<Object>(), orderBy, sortDirection, 1, 0);
	}

	@Override
	public List<Document> listByFilters(String modelId, String filters) throws Exception {
		// filters is raw SQL for the where clause, not the JSON form that listByPage takes.
		return query(getModelConfig(modelId), filters, new ArrayList<Object>(), "", "", 1, 0);
	}

	@Override
	public IBasePageBean<Document> listByPage(String modelId, String defaultFilters, String filters, String searchFilters, String orderBy,
			String sortDirection, int pageNo, int pageSize) throws Exception {
		// The where clause is built from three sources joined with and: defaultFilters as raw SQL
		// in parentheses, filters as a JSON object of equality tests, and searchFilters as a JSON
		// object of like tests joined with or. For example, filters {"name":"a"} and searchFilters
		// {"code":"x","title":"x"} give name=? and (code like ? or title like ?), with params a,
		// %x%, %x%.
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		List<String> where = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		if (StringUtils.isNotBlank(defaultFilters)) {
			where.add("(" + defaultFilters + ")");
		}
		// This connection serves only the alias lookups in getColId and is closed before the page
		// query opens its own.
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			if (StringUtils.isNotBlank(filters)) {
				for (Map.Entry<String, Object> item : Document.parse(filters).entrySet()) {
					where.add(column(getColId(conn, modelConfig, item.getKey())) + "=?");
					params.add(item.getValue());
				}
			}
			if (StringUtils.isNotBlank(searchFilters)) {
				List<String> search = new ArrayList<String>();
				for (Map.Entry<String, Object> item : Document.parse(searchFilters).entrySet()) {
					search.add(column(getColId(conn, modelConfig, item.getKey())) + " like ?");
					// The value is wrapped in % on both sides, so it matches anywhere in the
					// column.
					params.add("%" + item.getValue() + "%");
				}
				if (!search.isEmpty()) {
					where.add("(" + String.join(" or ", search) + ")");
				}
			}
		} finally {
			RdbUtil.closeConn(conn);
		}
		PageBean<Document> pageBean = new PageBean<Document>();
		pageBean.setPageNo(pageNo);
		pageBean.setPageSize(pageSize);
		// The same where text and params feed both the page query and the count, so total counts
		// every matching row, not just those on the page.
		String whereSql = String.join(" and ", where);
		pageBean.setPageDocs(query(modelConfig, whereSql, params, orderBy, sortDirection, pageNo, pageSize));
		conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			// count(*) comes back as a string and is parsed to long.
			pageBean.setTotal(Long.parseLong(RdbUtil.getColumnValue(conn, "select count(*) from " + modelConfig.getTableName()
					+ (whereSql.isEmpty() ? "" : " where " + whereSql), params.toArray())));
		} finally {
			RdbUtil.closeConn(conn);
		}
		return pageBean;
	}

	@Override
	public Document getById(String modelId, String keyValue) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// Only the first key column is matched, so with a union key several rows can match, and
		// the first one returned is used.
		List<Document> docs = query(modelConfig, column(getKeyId(modelConfig)) + "=?", Collections.<Object>singletonList(keyValue), "", "", 1, 0);
		return docs.isEmpty() ? null : docs.get(0);
	}

	@Override
	public Document getByKeyIdValues(String modelId, String keyValues) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		List<String> keyIds = CommonUtil.splitAsList(modelConfig.getKeyId());
		List<String> values = CommonUtil.splitAsList(keyValues);
		List<String> where = new ArrayList<String>();
		for (String keyId : keyIds) {
			where.add(column(keyId) + "=?");
		}
		// Values beyond the number of key columns are dropped, and missing ones are padded with
		// empty strings. For example, keyId a,b,c with keyValues 1,2 queries a=1, b=2 and c equal
		// to an empty string.
		List<Object> params = new ArrayList<Object>(values.subList(0, Math.min(values.size(), keyIds.size())));
		while (params.size() < keyIds.size()) {
			params.add("");
		}
		List<Document> docs = query(modelConfig, String.join(" and ", where), params, "", "", 1, 0);
		return docs.isEmpty() ? null : docs.get(0);
	}

	/** 按主键的第一列更新,没有这一行时插入;只保存表的列(以列名或别名为键) */
	@Override
	public int save(String modelId, Document doc) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// The save scripts run on the caller's document before mapping, so any fields they change
		// are what gets written.
		ModelDaoFactory.runColumnsEventCode(modelConfig, Collections.singletonList(doc), "save");
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			Document row = new Document();
			for (Map.Entry<String, String> column : getColumns(conn, modelConfig).entrySet()) {
				// The alias key wins over the column name when the document holds both. Columns
				// absent from the document are left out of the row, and keys that match no column
				// are dropped.
				if (doc.containsKey(column.getValue())) {
					row.put(column(column.getKey()), doc.get(column.getValue()));
				} else if (doc.containsKey(column.getKey())) {
					row.put(column(column.getKey()), doc.get(column.getKey()));
				}
			}
			// RdbUtil.saveDoc matches on the first key column only.
			int r = RdbUtil.saveDoc(conn, modelConfig.getTableName(), row, column(getKeyId(modelConfig)));
			RdbUtil.commit(conn);
			return r;
		} finally {
			RdbUtil.closeConn(conn);
		}
	}


	@Override
	public int deleteByIds(String modelId, String ids) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		List<String> idList = CommonUtil.splitAsList(ids);
		// An empty id list returns 0 without opening a connection or running the delete scripts.
		if (idList.isEmpty()) {
			return 0;
		}
		// There is one placeholder per id; for example, three ids give id in (?,?,?). The same
		// text serves both the select and the delete.
		String where = column(getKeyId(modelConfig)) + " in (" + String.join(",", Collections.nCopies(idList.size(), "?")) + ")";
		// The delete scripts receive the rows as they were before removal, read through query so
		// their keys are aliases.
		ModelDaoFactory.runColumnsEventCode(modelConfig, query(modelConfig, where, new ArrayList<Object>(idList), "", "", 1, 0), "delete");
		return update(modelConfig, "delete from " + modelConfig.getTableName() + " where " + where, idList.toArray());
	}

	@Override
	public int deleteByFilters(String modelId, String filters) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// filters is raw SQL, used both to read the rows for the delete scripts and in the delete
		// itself.
		ModelDaoFactory.runColumnsEventCode(modelConfig, query(modelConfig, filters, new ArrayList<Object>(), "", "", 1, 0), "delete");
		return update(modelConfig, "delete from " + modelConfig.getTableName() + " where " + filters);
	}

	@Override
	public int getCount(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			// Counts every row of the table, ignoring any filters, and parses the result as an
			// int.
			return Integer.parseInt(RdbUtil.getColumnValue(conn, "select count(*) from " + modelConfig.getTableName()));
		} finally {
			RdbUtil.closeConn(conn);
		}
	}
}
