/*
 * Registers the Debezium error record DAO as a framework bean, with no code of its own.
 */
package cn.dornetec.cdc.dao.impl;

import cn.dornetec.cdc.dao.IETLCDCDebeziumErrorRecordDao;
import cn.dornetec.cdc.model.ETLCDCDebeziumErrorRecordEntry;
import cn.dornetec.etl.common.dao.impl.AbstractETLBaseExecImpl;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

/**
 * Declared singleton with autowired false; all data access is inherited from
 * AbstractETLBaseExecImpl typed to ETLCDCDebeziumErrorRecordEntry.
 */
@BeanConfig(appId = "etl", beanId = "ETLCDCDebeziumErrorRecordDaoImpl",
        beanName = "异常记录", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ETLCDCDebeziumErrorRecordDaoImpl extends AbstractETLBaseExecImpl<ETLCDCDebeziumErrorRecordEntry> implements IETLCDCDebeziumErrorRecordDao {

}
