/*
 * Declares storage and lookup of count-comparison rules, plus run, which performs one comparison
 * for a stored rule, and sendMessage, which posts the outcome held in one history record to the
 * rule's event URL.
 */
package cn.dornetec.etl.dataquality.datacount.dao;

import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountHistoryLog;
import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountRule;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数量对比规则Dao接口
 */
public interface IETLDataQualityCountRuleDao extends IBaseDao<P_ETLDataQualityCountRule> {

    void sendMessage(P_ETLDataQualityCountRule ruleObj, P_ETLDataQualityCountHistoryLog dataQualityCountHistoryLog) throws Exception;

    /**
     * Takes the rule id; the implementation saves a history entry before any event is sent.
     */
    void run(String id) throws Exception;

    P_ETLDataQualityCountRule getById(String id) throws Exception;

    int delete(P_ETLDataQualityCountRule obj) throws Exception;

    int deleteByIds(String _ids) throws Exception;

    Document save(P_ETLDataQualityCountRule obj) throws Exception;

    IBasePageBean<P_ETLDataQualityCountRule> listByPage(Bson query) throws Exception;

    List<P_ETLDataQualityCountRule> listAll() throws Exception;
}
