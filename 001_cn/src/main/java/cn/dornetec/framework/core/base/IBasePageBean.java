/*
 * Contract for one page of query results. It carries both the query inputs (filter, sort,
 * projection, page number and size) and the outputs (total, plus rows either as typed beans or as
 * raw documents). The projection has only a setter, so implementations keep it for their own use.
 */
package cn.dornetec.framework.core.base;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 分页结果
 */
public interface IBasePageBean<T> {

	long getTotal();

	void setTotal(long total);

	int getPageNo();

	void setPageNo(int pageNo);

	int getPageSize();

	void setPageSize(int pageSize);

	List<T> getPageBeans();

	void setPageBeans(List<T> pageBeans);

	List<Document> getPageDocs();

	void setPageDocs(List<Document> pageDocs);

	/** 分页结果的JSON */
	String toJson();

	/** 分页结果附带的自定义参数 */
	String getCustomArgs();

	void setCustomArgs(String customArgs);

	/** 分页查询的过滤条件与排序,为null时不过滤、不排序 */
	Bson getFilterBson();

	void setFilterBson(Bson filterBson);

	Bson getSortBson();

	void setSortBson(Bson sortBson);

	/** 查询返回的字段,为null时返回全部字段 */
	void setSqlFields(Bson sqlFields);
}
