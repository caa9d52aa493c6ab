/*
 * Saves one CDC statistics record through the record DAO obtained from BeanFactory; any failure,
 * including the DAO lookup, is printed and swallowed, so callers never see an exception.
 */
package cn.dornetec.cdc.debezium;

import cn.dornetec.cdc.dao.IETLCDCDebeziumRecordDao;
import cn.dornetec.cdc.model.ETLCDCDebeziumRecordEntry;
import cn.dornetec.framework.core.container.BeanFactory;

import org.springframework.stereotype.Service;

@Service
public class DebeziumMonitor {

    public void statisticsRecord(ETLCDCDebeziumRecordEntry cdcDebeziumRecordEntry) {
        try {
            IETLCDCDebeziumRecordDao debeziumRecord = BeanFactory.getBean(IETLCDCDebeziumRecordDao.class);
            debeziumRecord.save(cdcDebeziumRecordEntry);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
