/*
 * Declares storage operations for scheduler task configurations. It also resolves a task's
 * expression, through the strategy DAO, into the expression or name actually applied, and narrows
 * the tasks to those assigned to the running server.
 */
package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface ISchedulerTaskDao extends IBaseDao<P_SchedulerTaskConfigEntry> {

    /**
     * Resolves by task id; the overload below takes an already loaded task, and either may return
     * the marker "STOP" instead of an expression.
     */
    public String getRealExpression(String id) throws Exception;

    public String getRealExpression(P_SchedulerTaskConfigEntry task) throws Exception;

    public String getRealExpressionName(P_SchedulerTaskConfigEntry task) throws Exception;

    public List<P_SchedulerTaskConfigEntry> listAll() throws Exception;

    public List<P_SchedulerTaskConfigEntry> listCurrentServerScheduler() throws Exception;

    public List<P_SchedulerTaskConfigEntry> listByIds(String ids) throws Exception;

    public P_SchedulerTaskConfigEntry getById(String id) throws Exception;

    public int delete(P_SchedulerTaskConfigEntry task) throws Exception;

    public int deleteByIds(String ids) throws Exception;

    public Document save(P_SchedulerTaskConfigEntry task) throws Exception;

    public void deleteAll() throws Exception;

    public IBasePageBean<P_SchedulerTaskConfigEntry> listByPage() throws Exception;

    public int getCountByFilters(Bson filters) throws Exception;
}
