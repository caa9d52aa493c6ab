/*
 * Registers the data source conversion DAO, whose behaviour comes entirely from
 * AbstractETLBaseExecImpl typed to ETLProcessDataSourceConverEntry.
 */
package cn.dornetec.etl.process.engine.dao.impl;

import cn.dornetec.etl.common.dao.impl.AbstractETLBaseExecImpl;
import cn.dornetec.etl.process.engine.dao.IETLProcessDataSourceConverDao;
import cn.dornetec.etl.process.engine.model.ETLProcessDataSourceConverEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

/**
 * Registered as a singleton Dao under appId etl with autowired false, unlike the history DAO
 * below.
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessDataSourceConverDaoImpl", beanName = "数据库转换", beanType = "Dao", autowired = false,
        singleton = true, hotMode = true)
public class ETLProcessDataSourceConverDaoImpl extends AbstractETLBaseExecImpl<ETLProcessDataSourceConverEntry> implements IETLProcessDataSourceConverDao {
}
