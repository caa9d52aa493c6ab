/*
 * Declares storage operations for process rule entries: lookups by record id, rule id, category or
 * id list, counting and deleting by category, single save and delete, paging by a BSON filter, and
 * finding the process nodes that use a rule.
 */
package cn.dornetec.etl.rule.dao;

import cn.dornetec.etl.rule.model.P_ETLProcessRuleEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLProcessRuleDao extends IBaseDao<P_ETLProcessRuleEntry> {
    int getCountByCategoryId(String categoryId) throws Exception;

    P_ETLProcessRuleEntry getById(String id) throws Exception;

    P_ETLProcessRuleEntry getByRuleId(String ruleId) throws Exception;

    /**
     * The shown implementation splits the argument on commas, so one string carries several rule
     * ids.
     */
    List<P_ETLProcessRuleEntry> listByRuleId(String ruleIds) throws Exception;

    List<P_ETLProcessRuleEntry> listByIds(String ids) throws Exception;

    int delete(P_ETLProcessRuleEntry obj) throws Exception;

    int deleteByCategoryId(String categoryId) throws Exception;

    int deleteByIds(String ids) throws Exception;

    int save(P_ETLProcessRuleEntry obj) throws Exception;

    IBasePageBean<P_ETLProcessRuleEntry> listByPage(Bson filters) throws Exception;

    List<Document> listProcessNodeByRuleId(String ruleId) throws Exception;

    List<P_ETLProcessRuleEntry> listByCategoryId(String categoryId) throws Exception;
}
