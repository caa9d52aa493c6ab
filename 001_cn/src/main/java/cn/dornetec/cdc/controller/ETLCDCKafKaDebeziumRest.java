/*
 * Exposes REST operations for connector configs run through Kafka listeners instead of an
 * in-process DebeziumManager. Start, close and delete fetch the DebeziumKafKaManager bean from
 * Spring and hand it the entry or id; list status is read from that manager using a container key
 * of connector id, "_" and Kafka topic. Start and close both first check DebeziumCache and refuse
 * ids found there. Saving uses the same process-count limit as the other connector controller, and
 * listAll feeds a selector whose "-1" option means all connectors to the record statistics
 * endpoint.
 */
package cn.dornetec.cdc.controller;

import cn.dornetec.cdc.dao.IETLCDCDebeziumDao;
import cn.dornetec.cdc.debezium.DebeziumKafKaManager;
import cn.dornetec.cdc.debezium.cache.DebeziumCache;
import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.etl.common.controller.ETLBaseExecRest;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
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
import cn.dornetec.springboot.init.SpringbootUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLCDCKafKaDebeziumRest", beanName = "链接器", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/cdc/debezium/kafka")
public class ETLCDCKafKaDebeziumRest extends ETLBaseExecRest<ETLCDCDebeziumEntry> {

    /**
     * Counts process models toward the combined save limit.
     */
    private IETLProcessModelConfigDao processModelConfigDao;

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


    @RestConfig(configName = "启动kafka链接器", method = "POST", url = "/start")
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
                // The manager is looked up from the Spring context on each request; the reply text
                // is fixed, so only an exception from start changes the outcome.
                DebeziumKafKaManager manager = SpringbootUtil.getBean(DebeziumKafKaManager.class);
                manager.start(cdcDebezium);
                return ViewUtil.getSuccessView("启动成功");

            }
        } else {
            return ViewUtil.getErrorView("绑定的连接器不存在!");
        }
    }


    @Override
    @RestConfig(configName = "分页查询列表", method = "GET", url = "/list/page")
    public DocAndView listByPage() throws Exception {
        DocAndView dv = super.listByPage();
        IBasePageBean<ETLCDCDebeziumEntry> pageBean = dv.getPageBean();
        pageBean.getPageBeans().forEach(obj -> {
            DebeziumKafKaManager kafKaManager = SpringbootUtil.getBean(DebeziumKafKaManager.class);
            // Status is whatever the manager reports for the key id_topic, so getKafkaConfig()
            // must be non-null for every entry on the page.
            obj.setStatus(kafKaManager.getListenerContainerStatus(obj.getId() + "_" + obj.getKafkaConfig().getTopic()));
        });
        return dv;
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
            //如果连接器在缓存中就提示已启动
            if (DebeziumCache.instantiate().containsKey(cdcDebezium.getId())) {
                return ViewUtil.getErrorView("链接器已启动请先关闭!!");
            } else {
                DebeziumKafKaManager manager = SpringbootUtil.getBean(DebeziumKafKaManager.class);
                manager.close(cdcDebezium);
                return ViewUtil.getSuccessView("关闭监听器成功");
            }
        } else {
            return ViewUtil.getErrorView("绑定的连接器不存在!");
        }
    }

    @Override
    @RestConfig(configName = "删除配置", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空", remark = "多个用逗号分隔")
    })
    public DocAndView deleteById(String ids) throws Exception {
        // Ids are comma-separated, e.g. "a,b" closes a then b; each listener is closed before any
        // record is deleted, and the unsplit string goes to deleteByIds.
        String[] idArray = StringUtils.split(ids, ",");
        for (int i = 0; i < idArray.length; i++) {
            DebeziumKafKaManager manager = SpringbootUtil.getBean(DebeziumKafKaManager.class);
            manager.closeById(idArray[i]);
        }
        getDao().deleteByIds(ids);
        return ViewUtil.getSuccessView("删除成功");
    }

    @Override
    @RestConfig(configName = "分页查询列表", method = "GET", url = "/listAll")
    public DocAndView listAll() throws Exception {
        List<ETLCDCDebeziumEntry> listAll = getDao().listAll();
        List<Document> docs = new ArrayList<>();
        Document doc = new Document();
        // This option heads the list because the record statistics endpoint treats debeziumId "-1"
        // as all connectors.
        doc.put("value", "-1");
        doc.put("text", "全部");
        docs.add(doc);
        for (ETLCDCDebeziumEntry cdcDebezium : listAll) {
            doc = new Document();
            doc.put("value", cdcDebezium.getId());
            // The text is the connector name from each entry's debeziumConfig.
            doc.put("text", cdcDebezium.getDebeziumConfig().getConnectorName());
            docs.add(doc);
        }
        return ViewUtil.getJsonView(docs);
    }

    /**
     * 判断流程数是否超过最大可用流程数(未配置时为20)
     *
     */
    private boolean getOverMaxProcessNumFlag() throws Exception {
        // Identical to the other connector controller's check: blank processNum means 20, and the
        // pre-save total of process models plus connector entries must not exceed it.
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
