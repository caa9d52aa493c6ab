package cn.dornetec.framework.core.util;

/**
 * 文档集合的排序与分组运算(GroupDataUtil继承自本类)
 */
public class DocumentsSortUtil {
}
