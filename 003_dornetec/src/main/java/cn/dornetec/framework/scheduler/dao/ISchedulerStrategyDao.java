/*
 * Declares lookup, delete, save and listing operations for scheduler strategy entries, which
 * SchedulerStrategyDaoImpl implements over a Mongo collection.
 */
package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import java.util.List;

public interface ISchedulerStrategyDao extends IBaseDao<P_SchedulerStrategyEntry> {

    public P_SchedulerStrategyEntry getById(String id) throws Exception;

    /**
     * Finds a strategy by its ruleId field rather than its id; SchedulerTaskDaoImpl calls this
     * with a task's expression to resolve the schedule actually used.
     */
    public P_SchedulerStrategyEntry getByRuleId(String ruleId) throws Exception;

    public int delete(P_SchedulerStrategyEntry task) throws Exception;

    public int deleteByIds(String ids) throws Exception;

    public int save(P_SchedulerStrategyEntry task) throws Exception;

    public IBasePageBean<P_SchedulerStrategyEntry> listByPage() throws Exception;

    public List<P_SchedulerStrategyEntry> listAll() throws Exception;

    public List<P_SchedulerStrategyEntry> listByIds(String ids) throws Exception;
}
