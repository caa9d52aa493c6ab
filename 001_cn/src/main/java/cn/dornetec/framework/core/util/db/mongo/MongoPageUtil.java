/*
 * Runs paged MongoDB queries driven by the current request's parameters. Every listing method
 * calls findPage, which reads page number, size, sort and filters through RequestUtil and merges
 * the request filters with the caller's. It fills in the PageBean's page number, size and total,
 * then returns the cursor for that page. The caller maps the results to beans or keeps them as
 * Documents.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 分页查询,页码pageNo(从1开始)、每页条数pageSize、过滤条件filters和searchFilters、排序字段sort及方向order取自请求参数,
 * 没有排序字段时按_id倒序
 */
public class MongoPageUtil {

	public static <T> IBasePageBean<T> listByPage(MongoBaseDao<T> dao) throws Exception {
		// An empty Document adds no condition, so only the request's filters restrict the results.
		return listByPage(dao, new Document());
	}

	public static <T> IBasePageBean<T> listByPage(MongoBaseDao<T> dao, Bson filters) throws Exception {
		PageBean<T> pageBean = new PageBean<T>();
		ArrayList<T> beans = new ArrayList<T>();
		for (Document doc : findPage(dao.getCollection(), filters, pageBean)) {
			// Each document is converted to the DAO's entity class; the total set by findPage
			// counts every match, while the list holds only this page.
			beans.add(DocumentUtil.doc2Bean(doc, dao.getClazz()));
		}
		pageBean.setPageBeans(beans);
		return pageBean;
	}

	public static IBasePageBean<Document> listDocsByPage(MongoBaseDao<?> dao, Bson filters) throws Exception {
		PageBean<Document> pageBean = new PageBean<Document>();
		pageBean.setPageDocs(findPage(dao.getCollection(), filters, pageBean).into(new ArrayList<Document>()));
		return pageBean;
	}

	/** 集合中符合条件的文档的一页 */
	public static IBasePageBean<Document> listDocsByPage(MongoCollection<Document> collection, Bson filters) throws Exception {
		PageBean<Document> pageBean = new PageBean<Document>();
		pageBean.setPageDocs(findPage(collection, filters, pageBean).into(new ArrayList<Document>()));
		return pageBean;
	}

	/** 请求中的分页参数,页码兼容page,每页条数兼容rows */
	public static PageRequestParams getPageRequestParams() {
		String pageNo = RequestUtil.getString("pageNo");
		String pageSize = RequestUtil.getString("pageSize");
		// pageNo and pageSize take priority; page and rows are read only when those are empty, so
		// page=2&rows=20 acts as pageNo=2&pageSize=20.
		return new PageRequestParams(pageNo.isEmpty() ? RequestUtil.getString("page") : pageNo, pageSize.isEmpty() ? RequestUtil.getString("rows") : pageSize,
				RequestUtil.getString("sort"), RequestUtil.getString("order"), RequestUtil.getString("filters"), RequestUtil.getString("searchFilters"));
	}

	private static FindIterable<Document> findPage(MongoCollection<Document> collection, Bson filters, PageBean<?> pageBean) {
		PageRequestParams params = getPageRequestParams();
		// Only the request's filters and searchFilters parameters are used here; an empty default
		// filter string adds nothing.
		Bson requestFilters = MongoFiltersUtil.parserPageFiltersToAndBson(params.getFilters(), params.getSearchFilters(), "");
		if (requestFilters != null) {
			// Request filters are ANDed with the caller's, so they can narrow the caller's
			// condition but never widen it. A null caller filter with no request filters becomes
			// an empty Document that matches all.
			filters = filters == null ? requestFilters : Filters.and(filters, requestFilters);
		} else if (filters == null) {
			filters = new Document();
		}
		// A missing or non-numeric pageNo falls back to 1, and zero or negative values are raised
		// to 1.
		pageBean.setPageNo(Math.max(1, NumberUtils.toInt(params.getPageNo(), 1)));
		// A missing or invalid pageSize keeps the PageBean's initial page size, and the result is
		// held at 1 or more.
		pageBean.setPageSize(Math.max(1, NumberUtils.toInt(params.getPageSize(), pageBean.getPageSize())));
		// The total is counted with the same merged filter in a separate query before the page is
		// read.
		pageBean.setTotal(collection.countDocuments(filters));
		String sort = StringUtils.defaultIfBlank(params.getSort(), "_id");
		// Without a sort field the order is _id descending whatever order says. With one, only
		// order DESC (any case) sorts descending and anything else ascending. Skip is
		// (pageNo-1)*pageSize, so page 3 of size 20 skips 40 and takes 20.
		return collection.find(filters).sort(StringUtils.isBlank(params.getSort()) || "DESC".equalsIgnoreCase(params.getOrder()) ? Sorts.descending(sort) : Sorts.ascending(sort))
				.skip((pageBean.getPageNo() - 1) * pageBean.getPageSize()).limit(pageBean.getPageSize());
	}
}
