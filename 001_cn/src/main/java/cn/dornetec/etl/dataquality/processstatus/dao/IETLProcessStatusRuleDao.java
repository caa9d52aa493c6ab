/*
 * Declares storage and execution operations for process-status check rules on top of IBaseDao.
 * Besides saving, loading, deleting and paging, it offers an immediate run by rule id and an
 * unpaged listing of every rule.
 */
package cn.dornetec.etl.dataquality.processstatus.dao;

import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusLog;
import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusRule;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLProcessStatusRuleDao extends IBaseDao<P_ETLProcessStatusRule> {

    /**
     * Receives a rule together with one of its records, of the same type IETLProcessStatusDaoLog
     * stores.
     */
    public void sendMessage(P_ETLProcessStatusRule schedulerDO, P_ETLProcessStatusLog logDO) throws Exception;

    /**
     * Called by the manual-run endpoint with the rule id as received from the request.
     */
    public void run(String ruleId) throws Exception;

    public P_ETLProcessStatusRule getById(String ruleId) throws Exception;

    int delete(P_ETLProcessStatusRule obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_ETLProcessStatusRule obj) throws Exception;

    /**
     * Takes filters built by the caller; the rule controller derives them from the application id.
     */
    IBasePageBean<P_ETLProcessStatusRule> listByPage(Bson filters) throws Exception;

    /**
     * Returns every rule with no filter or paging.
     */
    List<P_ETLProcessStatusRule> listAll() throws Exception;
}
