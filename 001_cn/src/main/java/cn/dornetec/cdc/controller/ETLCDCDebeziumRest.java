/*
 * Exposes REST operations for Debezium connector configurations: paged listing, saving, starting,
 * stopping and a process picker tree. Running connectors are looked up in DebeziumCache by
 * connector id; listing reads that cache to mark status, start refuses ids already present and
 * builds a new DebeziumManager, and close takes the cached manager to stop it. Saving is gated by
 * a limit on the combined count of process models and connector configs, taken from system
 * settings. Generic CRUD comes from ETLBaseExecRest, bound to the connector DAO through
 * getDaoClazz.
 */
package cn.dornetec.cdc.controller;

import cn.dornetec.cdc.dao.IETLCDCDebeziumDao;
import cn.dornetec.cdc.debezium.DebeziumManager;
import cn.dornetec.cdc.debezium.cache.DebeziumCache;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.common.controller.ETLBaseExecRest;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLCDCDebeziumRest", beanName = "链接器", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/cdc/debezium")
public class ETLCDCDebeziumRest extends ETLBaseExecRest<ETLCDCDebeziumEntry> {

    /**
     * Lists the applications that form the top level of the process picker.
     */
    private IETLApplicationConfigDao etlAppDao;

    /**
     * Lists each application's process models for the picker's child nodes.
     */
    private IETLProcessModelConfigDao etlProDao;

    /**
     * Counts all process models toward the save limit; same type as etlProDao but used here only
     * for counting.
     */
    private IETLProcessModelConfigDao processModelConfigDao;

    @Override
    @RestConfig(configName = "分页查询列表", method = "GET", url = "/list/page")
    public DocAndView listByPage() throws Exception {
        //分页获得所有的实体类
        DocAndView dv = super.listByPage();
        // Only the entries on the current page are inspected.
        IBasePageBean<ETLCDCDebeziumEntry> pageBean = dv.getPageBean();
        List<ETLCDCDebeziumEntry> listAll = pageBean.getPageBeans();

        listAll.forEach(obj -> {
            //如果连接器在缓存中就改变状态
            if (DebeziumCache.instantiate().containsKey(obj.getId())) {
                // The status change is made on the returned objects only and is not saved; entries
                // absent from the cache keep their stored status.
                obj.setStatus("1");
            }
        });
        return dv;
    }

    /**
     * 启动监听器
     *
     * @param id 监听器的唯一id
     * @return
     */
    @RestConfig(configName = "启动监听器", method = "POST", url = "/start")
    @Params({
            @Param(id = "id", name = "监听器的唯一id", required = true)
    })
    public DocAndView start(String id) throws Exception {
        ETLCDCDebeziumEntry cdcDebezium = getDao().getById(id);
        if (Objects.nonNull(cdcDebezium)) {
            //如果连接器在缓存中就提示已启动
            if (DebeziumCache.instantiate().containsKey(cdcDebezium.getId())) {
                return ViewUtil.getErrorView("链接器已启动请先关闭!!");
            } else {
                // A fresh manager is built from the stored entry; start waits up to 60 seconds and
                // its returned message becomes the success text.
                DebeziumManager debeziumManager = new DebeziumManager(cdcDebezium);
                String msg = debeziumManager.start(true, 60, TimeUnit.SECONDS);
                return ViewUtil.getSuccessView(msg);
            }
        } else {
            return ViewUtil.getErrorView("绑定的连接器不存在!");
        }
    }


    /**
     * 关闭监听器
     *
     * @param id 监听器的唯一id
     * @return
     */
    @RestConfig(configName = "关闭监听器", method = "POST", url = "/close")
    @Params({
            @Param(id = "id", name = "监听器的唯一id", required = true)
    })
    public DocAndView close(String id) throws Exception {
        ETLCDCDebeziumEntry cdcDebezium = getDao().getById(id);

        if (Objects.nonNull(cdcDebezium)) {
            if (!DebeziumCache.instantiate().containsKey(cdcDebezium.getId())) {
                // No cache entry means nothing is running for this id; the reply is an error view
                // carrying this text.
                return ViewUtil.getErrorView("监听关闭成功");
            } else {
                //连接器在缓存中则执行关闭

                DebeziumManager debeziumManager = DebeziumCache.instantiate().get(cdcDebezium.getId());
                String msg = debeziumManager.close(true, 60, TimeUnit.SECONDS);
                return ViewUtil.getSuccessView(msg);
            }
        } else {
            return ViewUtil.getErrorView("绑定的连接器不存在!");
        }
    }

    /**
     * 按应用分组列出可选择的流程
     */
    @RestConfig(configName = "流程选择", method = "GET", url = "/process/select")
    public List<Document> selectProcess() throws Exception {
        // Tree nodes: one per application, with its process models as children.
        List<Document> docColl = new ArrayList<Document>();
        List<P_ETLApplicationConfigEntry> listApps = this.etlAppDao.listAllApps();
        // With no applications, a single placeholder application with id "default" is added, so
        // the picker still lists processes filed under that id.
        if (listApps.size() == 0) {
            P_ETLApplicationConfigEntry appEntry = new P_ETLApplicationConfigEntry();
            appEntry.setApplicationName("缺省应用");
            appEntry.setApplicationId("default");
            listApps.add(appEntry);
        }

        for (P_ETLApplicationConfigEntry objItem : listApps) {
            String nodeName = objItem.getApplicationName();
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("title", objItem.getApplicationName());
            doc.put("value", objItem.getApplicationId());

            String applicationId = objItem.getApplicationId();
            List<P_ETLProcessModelConfig> metaDataConfigs = this.etlProDao.listByCategoryId(applicationId, "*");
            List<Document> docs = DocumentUtil.beans2Docs(metaDataConfigs);
            Iterator<Document> it = docs.iterator();
            while (it.hasNext()) {
                Document docItem = it.next();
                // Children take title from configName and value from processId, and processModel
                // is removed from each before it is returned.
                docItem.put("title", docItem.getString("configName"));
                docItem.put("value", docItem.getString("processId"));
                docItem.remove("processModel");
            }
            doc.put("children", docs);
            // Application nodes are always non-leaf, even when they have no children.
            doc.put("isLeaf", false);
            docColl.add(doc);
        }

        return docColl;
    }

    @RestConfig(configName = "保存或更新配置", method = "POST", url = "/save")
    @RestRequestBody()
    public DocAndView save(Document obj) throws Exception {
        //判断最大可用流程数
        if (getOverMaxProcessNumFlag()) {
            return ViewUtil.getErrorView("保存失败,因为已超过最大可用流程数!");
        }
        //将模型开发器的Document对象属性映射到实体对象
        ETLCDCDebeziumEntry t = DocumentUtil.doc2Bean(obj, ETLCDCDebeziumEntry.class);
        //执行保存动作
        getDao().save(t);
        //返回成功信息
        return ViewUtil.getSuccessView("保存成功");
    }

    /**
     * 判断流程数是否超过最大可用流程数(未配置时为20)
     *
     */
    private boolean getOverMaxProcessNumFlag() throws Exception {
        // The limit defaults to 20 when processNum is blank. Counts are taken before the save: 15
        // process models plus 5 connectors is 20, not over, so the save goes through and makes 21,
        // while 15 plus 6 blocks it. A non-numeric processNum makes Integer.parseInt throw.
        HashMap<String, String> sysinfo = SystemModulesUtil.getSystemMapInfo();
        String processNum = sysinfo.get("processNum");
        if (StringUtils.isBlank(processNum)) {
            processNum = "20";
        }
        long currentProcessNum = processModelConfigDao.getCollection().countDocuments();
        long dbPorcessNum = getDao().getCollection().countDocuments();
        if (currentProcessNum + dbPorcessNum > Integer.parseInt(processNum)) {
            return true;
        }
        return false;
    }

    @Override
    public Class getDaoClazz() {
        return IETLCDCDebeziumDao.class;
    }


}
