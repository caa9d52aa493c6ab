/*
 * Declares storage and execution for change-monitoring rules. Beyond saving, loading, paging and
 * deleting rules, it offers a run step that counts a rule's rows and a notification step that
 * posts the outcome to the rule's configured URL.
 */
package cn.dornetec.etl.dataquality.datachange.dao;

import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeHistoryLog;
import cn.dornetec.etl.dataquality.datachange.model.P_ETLDataQualityChangeRule;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLDataQualityChangeRuleDao extends IBaseDao<P_ETLDataQualityChangeRule> {
	
	/**
	 * Takes both the rule and the history record of one run, because the request body can draw
	 * placeholder values from either.
	 */
	public void   sendMessage(P_ETLDataQualityChangeRule ruleObj, P_ETLDataQualityChangeHistoryLog historyObj) throws Exception;
	/**
	 * Runs the rule with this id once; the implementation writes a history record, updates the
	 * rule and then calls sendMessage.
	 */
	public void   run(String id) throws Exception;
	public P_ETLDataQualityChangeRule getById(String id) throws Exception;
	public int delete(P_ETLDataQualityChangeRule obj) throws Exception;
	
	/**
	 * 根据ID删除
	 */
	public int deleteByIds(String ids) throws Exception ;

	/**
	 * 保存
	 */
	public  Document save(P_ETLDataQualityChangeRule obj) throws Exception;


	/**
	 * 分页列出
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<P_ETLDataQualityChangeRule>   listByPage(Bson filter) throws Exception  ;
	public List<P_ETLDataQualityChangeRule> listAll()  throws Exception  ;
	

}
