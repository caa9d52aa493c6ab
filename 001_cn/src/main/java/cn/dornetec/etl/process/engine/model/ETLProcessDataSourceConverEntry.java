/*
 * Persistent mapping row, stored in table P_DataSourceConver of SYSDB per its annotations. It
 * pairs a source column description (type, minimum and maximum length, decimal digits) with the
 * column type to use for a given target database type. It is a plain bean with getters and setters
 * and no logic of its own.
 */
package cn.dornetec.etl.process.engine.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;

@DBName(name = "SYSDB")
@Table(name = "P_DataSourceConver")
public class ETLProcessDataSourceConverEntry {
    /**
     * Held as a String; nothing in this class generates or checks the id.
     */
    private String _id;
    private String sourceColType;//来源字段类型
    /**
     * The int length and digit fields are primitives, so a row that never sets them reads them as
     * 0.
     */
    private int sourceColMinLength;//来源字段最短长度
    private int sourceColMaxLength;//来源字段最大长度
    private int sourceColDigits;//来源字段小数位

    private String targetDBType;//目标类型
    private String targetColType;//目标字段类型

    /**
     * Kept as an int rather than a boolean, so the setter accepts values other than 0 and 1
     * without complaint.
     */
    private int def;//是否为默认值，0：非默认，1：默认
    private int noLength;//无长度类型

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getSourceColType() {
        return sourceColType;
    }

    public void setSourceColType(String sourceColType) {
        this.sourceColType = sourceColType;
    }

    public int getSourceColMinLength() {
        return sourceColMinLength;
    }

    public void setSourceColMinLength(int sourceColMinLength) {
        this.sourceColMinLength = sourceColMinLength;
    }

    public int getSourceColMaxLength() {
        return sourceColMaxLength;
    }

    public void setSourceColMaxLength(int sourceColMaxLength) {
        this.sourceColMaxLength = sourceColMaxLength;
    }

    public int getSourceColDigits() {
        return sourceColDigits;
    }

    public void setSourceColDigits(int sourceColDigits) {
        this.sourceColDigits = sourceColDigits;
    }

    public String getTargetDBType() {
        return targetDBType;
    }

    public void setTargetDBType(String targetDBType) {
        this.targetDBType = targetDBType;
    }

    public String getTargetColType() {
        return targetColType;
    }

    public void setTargetColType(String targetColType) {
        this.targetColType = targetColType;
    }

    public int getDef() {
        return def;
    }

    public void setDef(int def) {
        this.def = def;
    }

    public int getNoLength() {
        return noLength;
    }

    public void setNoLength(int noLength) {
        this.noLength = noLength;
    }
}
