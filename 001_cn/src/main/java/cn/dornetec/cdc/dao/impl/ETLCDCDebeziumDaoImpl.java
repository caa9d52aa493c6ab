/*
 * Registers the Debezium connector entry DAO as a framework bean, with no code of its own.
 */
package cn.dornetec.cdc.dao.impl;

import cn.dornetec.cdc.dao.IETLCDCDebeziumDao;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.etl.common.dao.impl.AbstractETLBaseExecImpl;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

/**
 * Declared singleton with autowired false; every operation is inherited from
 * AbstractETLBaseExecImpl typed to ETLCDCDebeziumEntry.
 */
@BeanConfig(appId = "etl", beanId = "ETLCDCDebeziumDaoImpl",
        beanName = "连接器数据查询", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ETLCDCDebeziumDaoImpl extends AbstractETLBaseExecImpl<ETLCDCDebeziumEntry> implements IETLCDCDebeziumDao {

}
