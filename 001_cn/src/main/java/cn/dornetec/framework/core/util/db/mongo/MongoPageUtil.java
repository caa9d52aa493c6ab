package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;

import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 分页查询,页码pageNo(从1开始)和每页条数pageSize取自请求参数,按_id倒序
 */
public class MongoPageUtil {

	public static <T> IBasePageBean<T> listByPage(MongoBaseDao<T> dao) throws Exception {
		return listByPage(dao, new Document());
	}

	public static <T> IBasePageBean<T> listByPage(MongoBaseDao<T> dao, Bson filters) throws Exception {
		PageBean<T> pageBean = new PageBean<T>();
		ArrayList<T> beans = new ArrayList<T>();
		for (Document doc : findPage(dao.getCollection(), filters, pageBean)) {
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
		return new PageRequestParams(pageNo.isEmpty() ? RequestUtil.getString("page") : pageNo, pageSize.isEmpty() ? RequestUtil.getString("rows") : pageSize,
				RequestUtil.getString("sort"), RequestUtil.getString("order"), RequestUtil.getString("filters"), RequestUtil.getString("searchFilters"));
	}

	private static FindIterable<Document> findPage(MongoCollection<Document> collection, Bson filters, PageBean<?> pageBean) {
		if (filters == null) {
			filters = new Document();
		}
		pageBean.setPageNo(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageNo"), 1)));
		pageBean.setPageSize(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageSize"), pageBean.getPageSize())));
		pageBean.setTotal(collection.countDocuments(filters));
		return collection.find(filters).sort(Sorts.descending("_id"))
				.skip((pageBean.getPageNo() - 1) * pageBean.getPageSize()).limit(pageBean.getPageSize());
	}
}
