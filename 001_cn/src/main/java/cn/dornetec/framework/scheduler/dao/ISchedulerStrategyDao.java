package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import java.util.List;

/**
 * DAO for scheduler strategy entries. Methods taking idFrag work on a fragment of ids rather than
 * a single id. getSourcePage and listAllSource leave out strategies whose source is "2"; a
 * strategy can also be looked up by its ruleId instead of its id.
 */
public interface ISchedulerStrategyDao extends IBaseDao<P_SchedulerStrategyEntry> {

    /**
     * 根据id获取bean
     * @param id id值
     * @return bean
     * @throws Exception 异常
     */
    P_SchedulerStrategyEntry getById(String id) throws Exception;

    /**
     * 根据ruleId获取bean
     * @param ruleId id值
     * @return bean
     * @throws Exception 异常
     */
    P_SchedulerStrategyEntry getByRuleId(String ruleId) throws Exception;
    /**
     * 按照bean删除
     * @param bean bean
     * @return 删除的数量
     * @throws Exception 异常
     */
    int delete(P_SchedulerStrategyEntry bean) throws Exception;

    /**
     * 按照id片段删除
     * @param idFrag id值片段
     * @return 删除的数量
     * @throws Exception 异常
     */
    int deleteByIds(String idFrag) throws Exception;

    /**
     * 保存bean
     * @param bean bean
     * @return 保存结果 1/0 成功/失败
     * @throws Exception 异常
     */
    int save(P_SchedulerStrategyEntry bean) throws Exception;

    /**
     * 分页列表读取
     * @return 分页bean
     * @throws Exception 异常
     */
    IBasePageBean<P_SchedulerStrategyEntry> listByPage() throws Exception;

    /**
     * 全部列表
     * @return 列表
     * @throws Exception 异常
     */
    List<P_SchedulerStrategyEntry> listAll() throws Exception;

    /**
     * 按照id获取列表
     * @param idFrag id
     * @return bean列表
     * @throws Exception 异常
     */
    List<P_SchedulerStrategyEntry> listByIds(String idFrag) throws Exception;


    /**
     * 分页获取source不为2的策略
     * @return
     * @throws Exception
     */
    public IBasePageBean<P_SchedulerStrategyEntry> getSourcePage() throws Exception;

    /**
     * 获取source不为2的所有策略
     * @return
     * @throws Exception
     */
    public List<P_SchedulerStrategyEntry> listAllSource() throws Exception;
}
