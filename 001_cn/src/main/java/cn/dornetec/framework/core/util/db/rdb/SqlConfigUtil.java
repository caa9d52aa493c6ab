package cn.dornetec.framework.core.util.db.rdb;

/**
 * SQL配置的读取(动态脚本以此类名导入)
 */
public class SqlConfigUtil {

}
