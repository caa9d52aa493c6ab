/*
 * Registers the Debezium record statistics DAO as a framework bean, with no code of its own.
 */
package cn.dornetec.cdc.dao.impl;

import cn.dornetec.cdc.dao.IETLCDCDebeziumRecordDao;
import cn.dornetec.cdc.model.ETLCDCDebeziumRecordEntry;
import cn.dornetec.etl.common.dao.impl.AbstractETLBaseExecImpl;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

/**
 * Declared singleton with autowired false; all data access is inherited from
 * AbstractETLBaseExecImpl typed to ETLCDCDebeziumRecordEntry.
 */
@BeanConfig(appId = "etl", beanId = "ETLCDCDebeziumRecordDaoImpl",
        beanName = "连接器数据记录统计", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ETLCDCDebeziumRecordDaoImpl extends AbstractETLBaseExecImpl<ETLCDCDebeziumRecordEntry> implements IETLCDCDebeziumRecordDao {
}
