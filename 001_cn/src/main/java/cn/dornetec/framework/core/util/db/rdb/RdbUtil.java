package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.datasource.DataSourceConnector;
import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.core.util.RequestUtil;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 关系数据库的读写
 */
public class RdbUtil {

	/**
	 * 数据源的链接: 链接池数据源(RDB)从其链接池获取,其他为JDBC短链接,用完后由调用者关闭
	 */
	public static Connection getConnection(String configId) throws Exception {
		DataSource dataSource = RdbDataSource.getDataSource(configId);
		return dataSource != null ? dataSource.getConnection() : DataSourceConnector.getDriverConnection(RdbDataSource.getDataSourceConfig(configId));
	}

	/**
	 * 空的分页结果,页码pageNo和每页条数pageSize取自请求参数
	 */
	public static <T> IBasePageBean<T> getPageBean(Class<T> clazz) {
		PageBean<T> pageBean = new PageBean<T>();
		pageBean.setPageNo(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageNo"), 1)));
		pageBean.setPageSize(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageSize"), pageBean.getPageSize())));
		return pageBean;
	}
}
