package cn.dornetec.framework.core.base;

import java.util.List;

import org.bson.Document;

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
}
