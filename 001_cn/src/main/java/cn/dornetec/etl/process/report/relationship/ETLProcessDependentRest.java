/*
 * Serves two JSON trees of process dependencies for one process id, each node carrying the config
 * name and id as name and value. The upstream method follows each config's parent process ids
 * through getParentProcess, and the downstream method asks the DAO for dependent processes through
 * getSubProcess. Both recurse with a depth counter passed by value, so each branch counts its own
 * depth and ends after 21 levels.
 */
package cn.dornetec.etl.process.report.relationship;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * @title：流程上下游依赖查询
 **/
@BeanConfig(appId = "etl", beanId = "ETLProcessDependentRest", beanName = "流程上下流依赖关系分析", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/processdependent")
public class ETLProcessDependentRest {
    /**
     * Loads process configs by id and lists dependent sub-processes; every lookup in both trees
     * goes through it.
     */
    private IETLProcessModelConfigDao processModelConfigDao;

    @RestConfig(configName = "流程依赖关系(上游)", method = "GET", url = "/parent")
    @Params({@Param(id = "processId", name = "流程Id", required = true)})
    public DocAndView tablesOut(String processId) throws Exception {
        Document returnDoc = new Document();
        int max = 0;
        P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(processId);
        // An unknown processId returns an empty JSON object, with no name or children.
        if (processModelConfig == null) return ViewUtil.getJsonView(returnDoc);
        returnDoc.put("name", processModelConfig.getConfigName());
        returnDoc.put("value", processModelConfig.getConfigId());

        List<Document> childrenDocs = new ArrayList<>();
        // The parent id field can hold several ids; each becomes its own branch.
        List<String> parentProcessIdList = CommonUtil.splitAsList(processModelConfig.getParentProcessId());
        for (String parentProcessId : parentProcessIdList) {
            // The root's state is passed, so the root's parents are listed only when that state is
            // "3".
            childrenDocs.addAll(getParentProcess(parentProcessId, processModelConfig.getState(), max));
        }
        // children is set even when empty, unlike in the downstream method.
        returnDoc.put("children", childrenDocs);
        return ViewUtil.getJsonView(returnDoc);
    }

    private List<Document> getParentProcess(String parentProcessId, String state, int max) throws Exception {
        List<Document> docs = new ArrayList<>();
        if (StringUtils.isBlank(parentProcessId)) return docs;
        // The state belongs to the child whose parents are being listed; any other value ends the
        // branch there.
        if (!state.equals("3")) return docs;
        // Calls made with max 0 to 20 can add a node and the one at 21 returns empty, so one
        // branch holds at most 21 parent levels.
        if (max > 20) return docs;
        P_ETLProcessModelConfig pModeConfig = processModelConfigDao.getByProcessId(parentProcessId);
        if (pModeConfig == null) return docs;
        max++;
        Document doc = new Document();
        doc.put("processName", pModeConfig.getConfigName());
        doc.put("name", pModeConfig.getConfigName());
        doc.put("value", pModeConfig.getConfigId());
        String parentParentProcessId = pModeConfig.getParentProcessId();
        if (StringUtils.isNotBlank(parentParentProcessId)) {
            List<Document> childrenDocs = new ArrayList<>();
            for (String ppId : CommonUtil.splitAsList(parentParentProcessId)) {
                childrenDocs.addAll(getParentProcess(ppId, pModeConfig.getState(), max));
            }
            if (childrenDocs.size() > 0) {
                doc.put("children", childrenDocs);
            }
        }
        // Always a single-element list; the list form lets callers addAll the results for several
        // parent ids.
        docs.add(doc);
        return docs;
    }


    @RestConfig(configName = "流程依赖关系(下游)", method = "GET", url = "/sub")
    @Params({@Param(id = "processId", name = "流程Id", required = true)})
    public DocAndView tablesIn(String processId) throws Exception {
        Document returnDoc = new Document();
        int max = 0;
        P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(processId);
        if (processModelConfig == null) return ViewUtil.getJsonView(returnDoc);
        returnDoc.put("name", processModelConfig.getConfigName());
        returnDoc.put("value", processModelConfig.getConfigId());

        List<Document> childrenDocs = getSubProcess(processModelConfig.getProcessId(), processModelConfig.getState(), max);
        if (childrenDocs.size() > 0) {
            returnDoc.put("children", childrenDocs);
        }
        return ViewUtil.getJsonView(returnDoc);
    }

    private List<Document> getSubProcess(String processId, String state, int max) throws Exception {
        List<Document> docs = new ArrayList<>();
        // The call with max 21 returns before querying, so the tree below the root holds at most
        // 21 levels.
        if (max > 20) return docs;
        List<P_ETLProcessModelConfig> pModeConfigs = processModelConfigDao.listDependentSubProcess(processId);

        // max grows once per level, so every sibling recurses with the same depth.
        max++;
        for (P_ETLProcessModelConfig pModeConfig : pModeConfigs) {
            Document doc = new Document();
            doc.put("processName", pModeConfig.getConfigName());
            doc.put("name", pModeConfig.getConfigName());
            doc.put("value", pModeConfig.getConfigId());
            // The depth counter is what ends recursion, also when dependents lead back to an
            // earlier process.
            List<Document> childrenDocs = getSubProcess(pModeConfig.getProcessId(), pModeConfig.getState(), max);
            if (childrenDocs.size() > 0) {
                doc.put("children", childrenDocs);
            }
            docs.add(doc);
        }
        return docs;
    }

}
