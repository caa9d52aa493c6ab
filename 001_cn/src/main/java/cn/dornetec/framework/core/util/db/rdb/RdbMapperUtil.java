package cn.dornetec.framework.core.util.db.rdb;

/**
 * 按SQL配置(sqlConfigId)读写关系数据库(动态脚本以此类名导入)
 */
public class RdbMapperUtil {

}
