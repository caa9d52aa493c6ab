/*
 * Pages through a DAO's table. Page settings come from RdbUtil.getPageBean, the same from/where
 * clause feeds both the count and the page query, and each row is converted to the DAO's bean
 * class.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 关系数据库表的分页查询,页码pageNo(从1开始)和每页条数pageSize取自请求参数
 */
public class RdbPageUtil {

	/**
	 * @param fields 查询的列,如*
	 * @param orderBy 排序子句,如order by createTime desc
	 * @param where 条件(不含where),为空时查询全表
	 */
	public static <T> IBasePageBean<T> listByPage(Connection conn, RdbBaseDao<T> dao, String fields, String orderBy, String where) throws Exception {
		IBasePageBean<T> pageBean = RdbUtil.getPageBean(dao.getClazz());
		String fromSql = " from " + dao.getTableName() + (StringUtils.isBlank(where) ? "" : " where " + where);
		// The count uses the same from/where text as the page query, so total and rows share one
		// condition.
		pageBean.setTotal(Long.parseLong(RdbUtil.getColumnValue(conn, "select count(*)" + fromSql)));
		List<T> beans = new ArrayList<T>();
		// where and orderBy are inserted as SQL text and a null orderBy becomes "". For example,
		// pageNo 2 with pageSize 10 binds limit 10 offset 10.
		for (Document doc : RdbUtil.listDocs(conn, "select " + fields + fromSql + " " + StringUtils.defaultString(orderBy) + " limit ? offset ?",
				pageBean.getPageSize(), (pageBean.getPageNo() - 1) * pageBean.getPageSize())) {
			beans.add(DocumentUtil.doc2Bean(doc, dao.getClazz()));
		}
		pageBean.setPageBeans(beans);
		return pageBean;
	}
}
