/*
 * One page of results shaped for JSON output. The fastjson JSONField(serialize = false) marks hide
 * the query inputs and the two raw row lists; the remaining getters, including rows and
 * totalPages, are what appear. The class is registered as a non-singleton container bean.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.JsonUtil;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 分页结果,输出为total及当前页的rows
 */
@BeanConfig(appId = "core", beanId = "PageBean", beanName = "分页结果", singleton = false)
public class PageBean<T> implements IBasePageBean<T> {

	private long total;
	private int pageNo = 1;
	private int pageSize = 20;
	/**
	 * Both lists start empty rather than null, so getRows and callers can iterate without a null
	 * check unless a setter passes null.
	 */
	private List<T> pageBeans = new ArrayList<T>();
	private List<Document> pageDocs = new ArrayList<Document>();
	private String customArgs;
	/** 结果状态,未设置时不输出 */
	private Boolean state;
	private Bson filterBson;
	private Bson sortBson;
	private Bson sqlFields;
	/**
	 * A value of 0 means not set, and getTotalPages then computes the count.
	 */
	private int totalPages;

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@JSONField(serialize = false)
	public List<T> getPageBeans() {
		return pageBeans;
	}

	public void setPageBeans(List<T> pageBeans) {
		this.pageBeans = pageBeans;
	}

	@JSONField(serialize = false)
	public List<Document> getPageDocs() {
		return pageDocs;
	}

	public void setPageDocs(List<Document> pageDocs) {
		this.pageDocs = pageDocs;
	}

	/** 当前页的数据,有JavaBean时为JavaBean */
	public List<?> getRows() {
		// Beans win when present. A page converted to beans reports those, while an empty or null
		// bean list falls back to the raw documents, which may themselves be empty.
		return pageBeans == null || pageBeans.isEmpty() ? pageDocs : pageBeans;
	}

	public String toJson() {
		return JsonUtil.toJson(this);
	}

	public Boolean getState() {
		return state;
	}

	/**
	 * Takes a primitive, so once set the state cannot return to null through this setter.
	 */
	public void setState(boolean state) {
		this.state = state;
	}

	public String getCustomArgs() {
		return customArgs;
	}

	public void setCustomArgs(String customArgs) {
		this.customArgs = customArgs;
	}

	@JSONField(serialize = false)
	public Bson getFilterBson() {
		return filterBson;
	}

	public void setFilterBson(Bson filterBson) {
		this.filterBson = filterBson;
	}

	@JSONField(serialize = false)
	public Bson getSortBson() {
		return sortBson;
	}

	public void setSortBson(Bson sortBson) {
		this.sortBson = sortBson;
	}

	/** 查询返回的字段 */
	public void setSqlFields(Bson sqlFields) {
		this.sqlFields = sqlFields;
	}

	/** 总页数,未设置时按total和pageSize计算 */
	public int getTotalPages() {
		// Ceiling division in long: total 45 with pageSize 20 gives (45+19)/20 = 3, and total 0
		// gives 0. A positive stored value is returned as is, and a pageSize of 0 or less returns
		// the stored value instead of dividing by zero.
		return totalPages > 0 || pageSize <= 0 ? totalPages : (int) ((total + pageSize - 1) / pageSize);
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
}
