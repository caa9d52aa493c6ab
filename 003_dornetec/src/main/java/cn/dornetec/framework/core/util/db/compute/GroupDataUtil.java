package cn.dornetec.framework.core.util.db.compute;

import cn.dornetec.framework.core.util.DocumentsSortUtil;

/**
 * 
 * 文件: GroupDataUtil.java<br>
 * 说明: 分组运算工具类
 *
 */
public class GroupDataUtil extends DocumentsSortUtil{

}
