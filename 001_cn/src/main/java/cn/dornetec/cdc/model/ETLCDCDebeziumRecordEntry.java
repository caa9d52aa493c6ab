package cn.dornetec.cdc.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;
import cn.dornetec.framework.core.util.DateTimeUtil;

/**
 * One batch of changes of a CDC task: how many inserts, updates, deletes and other rows it held.
 * createTime ("yyyy-MM-dd HH:mm:ss") is the time the batch was counted; the record statistics
 * group by it.
 * Code：P_ETLCDCDebeziumRecord
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLCDCDebeziumRecord")
public class ETLCDCDebeziumRecordEntry extends BaseEntry {

    private String debeziumId;

    private String debeziumType;

    private int insertCount;

    private int updateCount;

    private int deleteCount;

    private int otherCount;

    public ETLCDCDebeziumRecordEntry() {
        setCreateTime(DateTimeUtil.getNow());
    }

    public String getDebeziumId() {
        return debeziumId;
    }

    public void setDebeziumId(String debeziumId) {
        this.debeziumId = debeziumId;
    }

    public String getDebeziumType() {
        return debeziumType;
    }

    public void setDebeziumType(String debeziumType) {
        this.debeziumType = debeziumType;
    }

    public int getInsertCount() {
        return insertCount;
    }

    public void setInsertCount(int insertCount) {
        this.insertCount = insertCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public int getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(int deleteCount) {
        this.deleteCount = deleteCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public void setOtherCount(int otherCount) {
        this.otherCount = otherCount;
    }
}
