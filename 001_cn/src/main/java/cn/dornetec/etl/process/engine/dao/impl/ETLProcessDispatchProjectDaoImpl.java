/*
 * Registers the dispatch project DAO, whose behaviour comes entirely from AbstractETLBaseExecImpl
 * typed to P_ETLProcessDispatchProject.
 */
package cn.dornetec.etl.process.engine.dao.impl;

import cn.dornetec.etl.common.dao.impl.AbstractETLBaseExecImpl;
import cn.dornetec.etl.process.engine.dao.IETLProcessDispatchProjectDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessDispatchProject;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

/**
 * Same registration settings as the conversion DAO: singleton, hotMode, autowired false.
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessDispatchProjectDaoImpl", beanName = "流程调度计划信息", beanType = "Dao", autowired = false,
        singleton = true, hotMode = true)
public class ETLProcessDispatchProjectDaoImpl extends AbstractETLBaseExecImpl<P_ETLProcessDispatchProject> implements IETLProcessDispatchProjectDao {
}
