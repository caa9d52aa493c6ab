package cn.dornetec.framework.core.util.db.mongo;

/**
 * Mongo数据模型中数据的读写(动态脚本以此类名导入)
 */
public class MongoDataModelUtil {

}
