package cn.dornetec.framework.core.util.db.rdb;

/**
 * 关系数据库数据模型中数据的读写(动态脚本以此类名导入)
 */
public class RdbDataModelUtil {

}
