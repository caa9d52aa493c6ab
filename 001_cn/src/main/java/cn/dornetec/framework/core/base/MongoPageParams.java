package cn.dornetec.framework.core.base;

import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Mongo分页查询的参数: 集合、过滤条件、排序字段及方向(ASC或DESC)、页码(从1开始)和每页条数
 */
public class MongoPageParams {

	private MongoCollection<Document> collection;
	private Bson filters;
	private String orderBy;
	private String sortDirection;
	private int pageNo = 1;
	private int pageSize = 20;

	public MongoCollection<Document> getCollection() {
		return collection;
	}

	public void setCollection(MongoCollection<Document> collection) {
		this.collection = collection;
	}

	public Bson getFilters() {
		return filters;
	}

	public void setFilters(Bson filters) {
		this.filters = filters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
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
}
