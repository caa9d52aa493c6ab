package cn.dornetec.etl.application.dao;

import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import com.mongodb.client.MongoDatabase;

import java.util.List;
import java.util.Set;

import org.bson.Document;

/**
 * ETL应用管理Dao持久类
 */
public interface IETLApplicationConfigDao extends IBaseDao<P_ETLApplicationConfigEntry> {

    /**
     * 判断是否是设计者
     *
     * @param appConfigEntry
     * @return
     */
    boolean isDesignerUser(P_ETLApplicationConfigEntry appConfigEntry) throws Exception;

    /**
     * 获取所有的应用
     *
     * @return
     */
    List<P_ETLApplicationConfigEntry> listAllApps() throws Exception;

    /**
     * 获取所有的应用的数量
     *
     * @param type (1:所有,2:我的)
     * @return
     * @throws Exception
     */
    int getApplicationCount(int type) throws Exception;

    /**
     * 获取我的应用列表
     *
     * @return
     */
    List<P_ETLApplicationConfigEntry> listMyApps() throws Exception;

    /**
     * 获取指定id的应用列表
     *
     * @param ids
     * @return
     */
    List<P_ETLApplicationConfigEntry> listAppsByIds(String ids) throws Exception;

    /**
     * 获取目录下的应用
     *
     * @param categoryId 目录id
     * @return
     */
    List<P_ETLApplicationConfigEntry> listAppsByCategoryId(String categoryId) throws Exception;

    /**
     * 根据应用id获取应用
     *
     * @param applicationId 应用id
     * @return
     */
    P_ETLApplicationConfigEntry getAppByApplicationId(String applicationId) throws Exception;

    /**
     * 根据应用id集合获取应用
     *
     * @param applicationIds 应用id集合
     * @return
     */
    List<P_ETLApplicationConfigEntry> getAppByApplicationIds(Set<String> applicationIds) throws Exception;

    /**
     * 根据应用id删除应用
     * @param applicationId 应用id
     * @param packageBakFile
     * @return
     */
    int deleteByApplicationId(String applicationId, boolean packageBakFile) throws Exception ;

    /**
     * 删除应用
     * @param obj
     * @return
     * @throws Exception
     */
    int delete(P_ETLApplicationConfigEntry obj) throws Exception;

    /**
     * 批量删除数据
     *
     * @param ids
     * @return
     */
    int deleteByIds(String ids) throws Exception;

    /**
     * 根据数据ID获取数据
     *
     * @param id
     * @return
     */
    P_ETLApplicationConfigEntry getById(String id) throws Exception;

    /**
     * 保存应用
     *
     * @param obj
     * @return
     */
    Document save(P_ETLApplicationConfigEntry obj) throws Exception;

    /**
     * 分页查询数据
     *
     * @return
     */
    IBasePageBean<P_ETLApplicationConfigEntry> listByPage() throws Exception;

    /** 应用所在的Mongo库 */
    MongoDatabase getDB() throws Exception;
}
