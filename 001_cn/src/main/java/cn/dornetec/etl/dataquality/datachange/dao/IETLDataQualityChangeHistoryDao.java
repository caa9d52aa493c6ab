/*
 * Declares storage for change-history log records, each tied to one rule through a parent id, so
 * records can be saved, paged for a single rule, and removed one at a time, by id list, or all at
 * once for a rule.
 */
package cn.dornetec.etl.dataquality.datachange.dao;

import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeHistoryLog;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IETLDataQualityChangeHistoryDao extends IBaseDao<P_ETLDataQualityChangeHistoryLog> {

	public int delete(P_ETLDataQualityChangeHistoryLog obj) throws Exception;

	
	/**
	 * 根据ID删除
	 */
	public int deleteByIds(String ids) throws Exception ;

	/**
	 * 保存
	 */
	public  Document save(P_ETLDataQualityChangeHistoryLog obj) throws Exception;


	/**
	 * 分页列出
	 * @param parentId
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_ETLDataQualityChangeHistoryLog>   listByPage(String parentId) throws Exception  ;
	

	/**
	 * Removes every history record of one rule; the rule DAO calls this before deleting the rule
	 * itself, so a rule's history goes with it.
	 */
	public int deleteByParentId(String parentId) throws Exception;
}
