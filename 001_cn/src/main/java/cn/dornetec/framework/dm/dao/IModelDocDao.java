/*
 * Common contract for reading and writing the records of a data model given by modelId, whatever
 * store is behind it; how filter strings are read depends on the implementation. Two default
 * methods build on the abstract ones: listAll without sorting, and a batch save that loops over
 * single saves.
 */
package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 数据模型(modelId)中数据的读写: 实现类按数据模型的dbType为ModelDocDao.M(MongoDB集合)和ModelDocDao.R(关系数据库表);
 * 过滤条件filters在MongoDB中为JSON,在关系数据库中为SQL的where条件
 */
public interface IModelDocDao {

	default List<Document> listAll(String modelId) throws Exception {
		// Empty orderBy and sortDirection, which the contract treats as unsorted.
		return listAll(modelId, "", "");
	}

	/** 按字段orderBy排序(sortDirection为ASC或DESC),orderBy为空时不排序 */
	List<Document> listAll(String modelId, String orderBy, String sortDirection) throws Exception;

	List<Document> listByFilters(String modelId, String filters) throws Exception;

	/** defaultFilters与请求的过滤条件filters(JSON:{字段:值})和搜索条件searchFilters(JSON:{字段:包含的值})同时满足的一页 */
	IBasePageBean<Document> listByPage(String modelId, String defaultFilters, String filters, String searchFilters, String orderBy,
			String sortDirection, int pageNo, int pageSize) throws Exception;

	/** 主键值为keyValue的数据,没有时为null */
	Document getById(String modelId, String keyValue) throws Exception;

	/** 主键(keyId,联合主键时为逗号分隔的多个列)的值为keyValues(逗号分隔)的数据,没有时为null */
	Document getByKeyIdValues(String modelId, String keyValues) throws Exception;

	/** 按主键新增或更新 */
	int save(String modelId, Document doc) throws Exception;

	/** 按主键逐条新增或更新,返回保存的条数 */
	default int save(String modelId, List<Document> docs) throws Exception {
		// Documents are saved one at a time with no transaction: if one fails, the earlier ones
		// stay saved and the exception propagates. The count returned is the list size, so three
		// documents give 3, whatever each save returned.
		for (Document doc : docs) {
			save(modelId, doc);
		}
		return docs.size();
	}

	/** 删除主键值为ids(逗号分隔)的数据 */
	int deleteByIds(String modelId, String ids) throws Exception;

	int deleteByFilters(String modelId, String filters) throws Exception;

	int getCount(String modelId) throws Exception;
}
