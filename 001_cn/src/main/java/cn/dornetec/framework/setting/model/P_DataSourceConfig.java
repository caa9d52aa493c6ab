package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 用户配置的数据源
 */
public class P_DataSourceConfig extends BaseEntry {

}
