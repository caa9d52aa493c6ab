/*
 * load throws UnsupportedOperationException on every call, so startup configured for
 * relational-table platform data stops here.
 */
package cn.dornetec.framework.core.context;

/**
 * 平台数据存放在关系数据库表中(platform.data.location=rdb)时的加载。
 * 本系统的数据层只有MongoDB,所以这种存放方式不被支持,启动初始化在这里失败
 */
public class LoadPlatformDataFromRdb {

	public static void load() throws Exception {
		throw new UnsupportedOperationException("平台数据不支持存放在关系数据库表中,请使用platform.data.location=mongo");
	}
}
