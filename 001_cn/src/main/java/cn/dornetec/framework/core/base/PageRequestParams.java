/*
 * Carries a request's paging inputs exactly as received. All six values are set once in the
 * constructor and only getters follow, with no parsing or defaults. A missing or non-numeric page
 * number therefore stays as the raw string or null for the caller to handle.
 */
package cn.dornetec.framework.core.base;

/**
 * 请求中的分页参数: 页码、每页条数、排序字段及方向、过滤条件和搜索条件,均为原始字符串
 */
public class PageRequestParams {

	private String pageNo;
	private String pageSize;
	private String sort;
	private String order;
	private String filters;
	private String searchFilters;

	public PageRequestParams(String pageNo, String pageSize, String sort, String order, String filters, String searchFilters) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.sort = sort;
		this.order = order;
		this.filters = filters;
		this.searchFilters = searchFilters;
	}

	public String getPageNo() {
		return pageNo;
	}

	public String getPageSize() {
		return pageSize;
	}

	public String getSort() {
		return sort;
	}

	/** 排序方向ASC或DESC */
	public String getOrder() {
		return order;
	}

	public String getFilters() {
		return filters;
	}

	public String getSearchFilters() {
		return searchFilters;
	}
}
