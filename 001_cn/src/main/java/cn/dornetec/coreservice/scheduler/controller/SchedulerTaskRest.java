/*
 * Exposes HTTP endpoints for inspecting and controlling the Quartz scheduler held by
 * SchedulerContext, and for managing the stored task configurations behind it. Some endpoints act
 * on the live scheduler: listing jobs, shutting down, pausing, resuming, and starting or stopping
 * one task. The others go through the DAO: paging, fetching, saving, deleting and exporting
 * configurations. The paged list combines both sources by marking each stored configuration with
 * whether the scheduler currently holds it. Manual runs skip Quartz altogether and invoke the
 * configured bean method directly in the request thread.
 */
package cn.dornetec.coreservice.scheduler.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerTaskDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerCache;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * 定时任务管理服务类
 */
@BeanConfig(appId = "core", beanId = "SchedulerTaskRest", beanName = "定时任务管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class SchedulerTaskRest {

    /**
     * Task configuration DAO used by every endpoint that reads or writes stored configurations;
     * this class never assigns it.
     */
    private ISchedulerTaskDao dao;


    /**
     * 列出当前所有正在运行的job
     */
    @RestConfig(configName = "列出当前所有正在运行的job", method = "POST", url = "/rest/core/scheduler/current/run/jobs")
    public DocAndView listjob() throws Exception {
        List<Document> docs = new ArrayList<Document>();
        // GroupMatcher.anyGroup() matches every job group, so jobs in all groups are listed, not
        // only the default group.
        Collection<JobKey> vobjs = SchedulerContext.getSched().getJobKeys(GroupMatcher.anyGroup());
        for (JobKey jobkey : vobjs) {
            JobDetail jobDetail = SchedulerContext.getSched().getJobDetail(jobkey);
            JobDataMap maps = jobDetail.getJobDataMap();
            // One document is produced per data-map entry, not per job: a job whose data map has
            // two entries yields two documents, and a job with an empty map yields none.
            for (String key : maps.keySet()) {
                Document doc = new Document();
                // Each entry value is turned into text with toString() and parsed as JSON, so
                // values are expected to render as JSON objects.
                doc.putAll(DocumentUtil.json2doc(maps.get(key).toString()));
                // JobKey is put after putAll, so it replaces any JobKey field that came from the
                // parsed JSON.
                doc.put("JobKey", jobkey.getName());
                docs.add(doc);
            }
        }
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "分页列出定时任务", method = "GET", url = "/rest/core/scheduler/list")
    public DocAndView listByPage() throws Exception {
        IBasePageBean<P_SchedulerTaskConfigEntry> pageBean = dao.listByPage();
        List<P_SchedulerTaskConfigEntry> schConfigs = pageBean.getPageBeans();
        for (P_SchedulerTaskConfigEntry schConfig : schConfigs) {
            // The running flag reflects whether the live scheduler holds this configuration, not
            // any stored state.
            schConfig.setRuningFlag(SchedulerContext.checkExists(schConfig));
            if (schConfig.getRuningFlag()) {
                // Only running tasks get a computed next fire time, derived from the real
                // expression; the others show "-".
                schConfig.setNextRunTime(SchedulerContext.getNextValidTimeAfter(dao.getRealExpression(schConfig)));
            } else {
                schConfig.setNextRunTime("-");
            }
            // Done last, after the next run time is computed, so getRealExpression sees the entry
            // before its expression is replaced by the display name for the response.
            schConfig.setExpression(dao.getRealExpressionName(schConfig));
        }

        return ViewUtil.getJsonView(pageBean);
    }

    /**
     * 关闭定时器
     */
    @RestConfig(configName = "关闭定时器", method = "POST", url = "/rest/core/scheduler/shutdown")
    public DocAndView shutdownScheduler() throws Exception {
        // Quartz shutdown() does not wait for running jobs, and a scheduler that has been shut
        // down cannot be started again; the response reports the isShutdown() result.
        SchedulerContext.getSched().shutdown();
        return ViewUtil.getSuccessView(SchedulerContext.getSched().isShutdown());
    }

    /**
     * 暂停所有调度
     */
    @RestConfig(configName = "暂停所有调度", method = "POST", url = "/rest/core/scheduler/pauseAll")
    public DocAndView pauseAll() throws Exception {
        // Quartz pauseAll pauses every trigger group, so no scheduled job fires until resumeAll.
        SchedulerContext.getSched().pauseAll();
        LogUtil.info("暂停所有定时任务的调度!");
        return ViewUtil.getSuccessView("成功暂停所有定时任务!");
    }

    /**
     * 重启所有调度
     */
    @RestConfig(configName = "重启所有调度", method = "POST", url = "/rest/core/scheduler/reStartAll")
    public DocAndView restartAll() throws Exception {
        // Reverses pauseAll by resuming every trigger group; this has no effect after shutdown.
        SchedulerContext.getSched().resumeAll();
        LogUtil.info("恢复所有定时任务的调度!");
        return ViewUtil.getSuccessView("成功恢复所有调度!");
    }

    /********启动定时任务****** */
    @RestConfig(configName = "根据id启动定时任务", method = "POST", url = "/rest/core/scheduler/startTaskJob")
    public DocAndView startTaskJob() throws Exception {
        String id = RequestUtil.getString("id");
        // The int result is passed back unchanged as a string, leaving its meaning to the caller.
        int r = SchedulerContext.startTaskJob(id);
        return ViewUtil.getSuccessView(String.valueOf(r));

    }

    /**
     * 手动运行任务
     */
    @RestConfig(configName = "根据id手动运行定时任务", method = "POST", url = "/rest/core/scheduler/runjob")
    public DocAndView runTaskJob() throws Exception {
        String id = RequestUtil.getString("id");
        //得到任务信息：beanId,methodName,methodParams
        P_SchedulerTaskConfigEntry scobj = dao.getById(id);
        if (scobj == null) {
            return ViewUtil.getErrorView("Can't found the data by " + id);
        }
        String beanId = scobj.getBeanId();
        String methodName = scobj.getMethodName();
        String methodParams = scobj.getMethodParams();
        // When methodParams is not blank, the whole stored string is passed as the single
        // argument; otherwise the method is called with no arguments. If the call throws, the
        // exception propagates and the run count below is not increased.
        List<Object> params = new ArrayList<Object>();
        //判断有无参数 运行相应方法
        if (StringUtils.isNotBlank(methodParams)) {
            params.add(methodParams);
            BeanEngine.call(beanId, methodName, params.toArray());
        } else {
            BeanEngine.call(beanId, methodName);
        }
        //增加次数
        SchedulerCache.addRunNum(scobj);
        return ViewUtil.getSuccessView("定时任务已成功运行!");
    }


    /**
     * 根据id停止定时任务
     */
    @RestConfig(configName = "根据id停止定时任务", method = "POST", url = "/rest/core/scheduler/stopTaskJob")
    public DocAndView stopTaskJob() throws Exception {
        String id = RequestUtil.getString("id");
        // Maps the boolean from deleteTaskJob onto a success view "ok" or an error view "false".
        boolean r = SchedulerContext.deleteTaskJob(id);
        if (r) {
            return ViewUtil.getSuccessView("ok");
        }
        return ViewUtil.getErrorView("false");
    }


    @RestConfig(configName = "根据id删除定时任务", method = "POST", url = "/rest/core/scheduler/delete")
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The raw ids string is handed to the DAO, and the count it returns is sent back under
        // "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);

        return docAndView;

    }

    @RestConfig(configName = "根据id获取定时任务", method = "GET", url = "/rest/core/scheduler/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        P_SchedulerTaskConfigEntry actionConfig = dao.getById(id);
        DocAndView dv;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            // The entry is returned in its toJson() form rather than as the bean itself.
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestConfig(configName = "保存或更新定时任务", method = "POST", url = "/rest/core/scheduler/save")
    public DocAndView save() throws Exception {
        P_SchedulerTaskConfigEntry schedulerTaskConfigEntry = RequestUtil.getBean(P_SchedulerTaskConfigEntry.class);
        // The response reports state true and msg 1 whenever dao.save returns without throwing.
        dao.save(schedulerTaskConfigEntry);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);

        return docAndView;
    }

    @RestConfig(configName = "导出定时任务配置", method = "GET", url = "/rest/core/scheduler/export")
    @Params({
            @Param(id = "ids", name = "根据id导出定时任务配置多个用逗号分隔", required = true),
    })
    public DocAndView exportById(String ids) throws Exception {
        // The export file is named after the first entry with a non-blank configName: for entries
        // named "" and "Backup" the file is "Backup.bson", and if every name is blank it is
        // ".bson".
        String fileName = "";
        List<P_SchedulerTaskConfigEntry> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        for (P_SchedulerTaskConfigEntry cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getConfigName();
            }
            // Each entry is wrapped in a document keyed by the entity's Table annotation name, so
            // an import can tell which table the data belongs to.
            outdoc.put(P_SchedulerTaskConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // The content is the JSON text from docs2Json, encoded as UTF-8 and streamed from memory
        // under the .bson name.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes("utf-8"));
        return ViewUtil.getFileStreamView(fileName + ".bson", is);
    }
}
