package cn.dornetec.framework.core.util.db.rdb;

/**
 * 关系数据库的元数据(表、字段、主键)读取,其方法在子类ETLRdbMetaDataUtil中
 */
public class RdbMetaDataUtil {

}
