/*
 * Declares storage for comparison rules together with two actions on them: run compares a rule's
 * configured columns with the live table and records a log, and sendMessage posts that log to the
 * rule's event endpoint.
 */
package cn.dornetec.etl.dataquality.metachange.dao;

import cn.dornetec.etl.dataquality.metachange.model.P_ETLQualityMetaChangeLog;
import cn.dornetec.etl.dataquality.metachange.model.P_ETLQualityMetaChangeRule;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLQualityMetaChangeRuleDao extends IBaseDao<P_ETLQualityMetaChangeRule> {
    /**
     * Called by run after the log is saved, and may return without sending anything.
     */
    public void sendMessage(P_ETLQualityMetaChangeRule ruleObj, P_ETLQualityMetaChangeLog dataQualityCountHistoryLog) throws Exception;

    public void run(String id) throws Exception;

    public P_ETLQualityMetaChangeRule getById(String id) throws Exception;

    public int delete(P_ETLQualityMetaChangeRule obj) throws Exception;

    public int deleteByIds(String _id) throws Exception;

    public Document save(P_ETLQualityMetaChangeRule obj) throws Exception;

    public IBasePageBean<P_ETLQualityMetaChangeRule> listByPage(Bson bson) throws Exception;

    public List<P_ETLQualityMetaChangeRule> listAll() throws Exception;

}
