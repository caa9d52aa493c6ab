/*
 * Generic base for REST controllers that expose read, list and delete endpoints for one entity
 * type T. Each endpoint gets its DAO through getDao(). On first use, getDao() fetches the bean of
 * the class returned by getDaoClazz() from BeanFactory and caches it. The endpoint then wraps the
 * DAO result in a JSON or success view. The entity class is read from the subclass's generic
 * declaration when the instance is built.
 */
package cn.dornetec.etl.common.controller;

import cn.dornetec.etl.common.dao.IETLBaseExecDao;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.BaseEntry;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

/***
 * @Description: base执行控制器
 *
 */

public abstract class ETLBaseExecRest<T extends BaseEntry> {
    // dao由getDaoClazz()指定的类从BeanFactory中获取
    @NotAutowired
    private IETLBaseExecDao<T> dao;
    /**
     * This runs while the base constructor runs, before subclass fields are set, so getDaoClazz()
     * must not depend on subclass state.
     */
    private Class<?> iClass = getDaoClazz();

    /**
     * The base getClazz() finds entityClass still null at this point, so it resolves the type
     * argument here, during construction.
     */
    private Class<T> entityClass = getClazz();

    public abstract Class<?> getDaoClazz();

    /***
     * 根据id获取对象对应的细节信息
     * @param id
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "根据id获取配置信息", method = "GET", url = "/details")
    @Params(@Param(id = "id", name = "唯一id", required = true))
    public DocAndView getById(String id) throws Exception {
        T obj = this.getDao().getById(id);
        return ViewUtil.getJsonView(obj);
    }

    /***
     * 对实体列出列表
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "分页查询列表", method = "GET", url = "/list/page")
    public DocAndView listByPage() throws Exception {
        IBasePageBean<T> pageBean = this.getDao().listByPage();
        return ViewUtil.getJsonView(pageBean);
    }

    /***
     * 全量查询
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "分页查询列表", method = "GET", url = "/listAll")
    public DocAndView listAll() throws Exception {
        List<T> pageBean = this.getDao().listAll();
        return ViewUtil.getJsonView(pageBean);
    }

    /***
     * 删除配置的对象
     * @param ids
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "删除配置", method = "POST", url = "/delete")
    @Params(
            @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空", remark = "多个用逗号分隔")
    )
    public DocAndView deleteById(String ids) throws Exception {
        // ids is passed through as one string, so the DAO receives a comma-separated list such as
        // "a,b" unchanged.
        this.getDao().deleteByIds(ids);
        return ViewUtil.getSuccessView("删除成功");
    }

    protected IETLBaseExecDao<T> getDao() {
        if (Objects.isNull(dao)) {
            // The bean is looked up once and cached, and later calls reuse the same instance.
            dao = (IETLBaseExecDao<T>) BeanFactory.getBean(iClass);
        }
        return dao;
    }

    public Class<T> getClazz() {
        if (entityClass == null) {
            // The type argument is read from the direct superclass, so a subclass must extend
            // ETLBaseExecRest<SomeEntity> directly. With a raw or deeper hierarchy, the cast fails
            // or a different type is read.
            Type type = this.getClass().getGenericSuperclass();
            ParameterizedType p = (ParameterizedType) type;
            entityClass =
                    (Class<T>) p.getActualTypeArguments()[0];
        }
        return entityClass;
    }


}
