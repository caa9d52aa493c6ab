/*
 * Builds and runs the create-table statement for a data model on a relational database.
 * getCreateTableSql either returns the statement already stored in the model's sqlCode or
 * generates one through the IETLBaseCreateTableSQL bean. The generator receives the database type
 * read from a live connection, the combined key columns, the table name, the model name and the
 * model's column configs. executeSqlTable runs the result of getCreateTableSql(modelId, false) on
 * the model's data source and commits.
 */
package cn.dornetec.framework.dm.dao.impl.rdb;

import cn.dornetec.etl.process.engine.base.IETLBaseCreateTableSQL;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.ICreateRdbTableDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据模型的建表语句: 按其数据源的数据库类型,由其字段配置生成(见IETLBaseCreateTableSQL),表的备注为模型名称
 */
@BeanConfig(appId = "core", beanId = "CreateRdbTableDao", beanName = "数据模型建表语句Dao", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class CreateRdbTableDaoImpl implements ICreateRdbTableDao {

	/**
	 * Loads the model through ModelDaoFactory.getModelConfig and turns a missing model into an
	 * Exception that names modelId, so callers never get null.
	 */
	private static P_ModelConfigEntry getModelConfig(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		if (modelConfig == null) {
			throw new Exception("数据模型(" + modelId + ")不存在!");
		}
		return modelConfig;
	}

	@Override
	public String getCreateTableSql(String modelId, boolean reCreate) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// Without reCreate, a non-blank stored sqlCode short-circuits generation, and no
		// connection is opened.
		if (!reCreate && StringUtils.isNotBlank(modelConfig.getSqlCode())) {
			return modelConfig.getSqlCode();
		}
		// The connection is needed only so RdbUtil.getDbType can tell which dialect to generate.
		// It is closed in finally whether generation succeeds or throws.
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			// keyId and unionKeyIds are concatenated, split and rejoined into one comma list; for
			// example, keyId id and unionKeyIds code,ver give id,code,ver.
			return BeanFactory.getBean(IETLBaseCreateTableSQL.class).getCreateTableSql(RdbUtil.getDbType(conn),
					String.join(",", CommonUtil.splitAsList(StringUtils.defaultString(modelConfig.getKeyId()) + "," + StringUtils.defaultString(modelConfig.getUnionKeyIds()))),
					modelConfig.getTableName(), modelConfig.getModelName(), ModelDaoFactory.getModelColumnConfigsByModelId(modelId));
		} finally {
			RdbUtil.closeConn(conn);
		}
	}

	@Override
	public String getTableName(String modelId) throws Exception {
		return getModelConfig(modelId).getTableName();
	}

	@Override
	public int executeSqlTable(String modelId) throws Exception {
		P_ModelConfigEntry modelConfig = getModelConfig(modelId);
		// A stored sqlCode is executed as it stands rather than regenerated. getCreateTableSql
		// opens and closes its own connection before this one is opened.
		String sql = getCreateTableSql(modelId, false);
		Connection conn = RdbUtil.getConnection(modelConfig.getDbConnId());
		try {
			int r = RdbUtil.executeUpdateSql(conn, sql);
			// The statement is committed explicitly before the connection is closed in finally.
			RdbUtil.commit(conn);
			return r;
		} finally {
			RdbUtil.closeConn(conn);
		}
	}
}
