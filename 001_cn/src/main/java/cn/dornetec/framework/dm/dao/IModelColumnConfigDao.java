/*
 * Stores the column configurations of data models, each column linked to its model's configuration
 * document through parentId. Besides lookups by id or colId, it lists a model's columns in sort
 * order, deletes them by model and copies them to another model.
 */
package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * 数据模型字段配置的Dao,字段以parentId属于数据模型配置的文档id
 */
public interface IModelColumnConfigDao extends IBaseDao<P_ModelColumnConfigEntry> {

	P_ModelColumnConfigEntry getColumnsById(String id) throws Exception;

	/** 数据模型(parentId)中colId的字段,没有时为null */
	P_ModelColumnConfigEntry getColumnsByColId(String parentId, String colId) throws Exception;

	/** 数据模型(parentId)的所有字段,按sort排序 */
	List<P_ModelColumnConfigEntry> listAllColumns(String parentId) throws Exception;

	Document save(P_ModelColumnConfigEntry obj) throws Exception;

	int delete(P_ModelColumnConfigEntry obj) throws Exception;

	int deleteByParentId(String parentId) throws Exception;

	/** 把数据模型(parentId)的所有字段拷贝到数据模型(newParentId),返回拷贝的个数 */
	int copyAllColumns(String parentId, String newParentId) throws Exception;
}
