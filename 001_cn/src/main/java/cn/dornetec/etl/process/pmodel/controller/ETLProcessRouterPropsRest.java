/*
 * Builds the field-mapping table for an ETL router edge. It pairs each column of the upstream data
 * models with the target node's model column that has the same id, then merges any mapping already
 * saved on the router node. routerFieldMap first indexes the target model's columns, then walks
 * every source model's columns and makes one row per column. Saved rows are then laid over
 * matching source columns. When no source columns exist at all, unpaired target columns are listed
 * as rows with empty source fields. The JSON reply carries the rows, both column-type maps and the
 * model ids.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLProcessRouterPropsRest", beanName = "流程路由属性服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/router")
public class ETLProcessRouterPropsRest {

    /**
     * Used twice by routerFieldMap: once to load the target node for its dataModelId and once to
     * load the router node for its saved fieldMapConfig JSON.
     */
    private IETLProcessNodeDao processNodeDao;

    @RestConfig(configName = "根据路由Id获取字段映射设置", method = "GET", url = "/fieldmaps")
    @Params({
            @Param(id = "processId", name = "流程id", required = true),
            @Param(id = "nodeId", name = "唯一id", required = true),
            @Param(id = "sourceId", name = "源节点id", required = true),
            @Param(id = "targetId", name = "目标节点id", required = true),
    })
    public DocAndView routerFieldMap(String processId, String nodeId, String sourceId, String targetId) throws Exception {
        //数据库中读取转换规则配置
        //返回值
        List<Document> allFieldMapDocs = new ArrayList<>();
        // Target column rows are keyed by upper-cased column id so source columns match regardless
        // of case; for example a source column user_id finds a target aliased USER_ID.
        HashMap<String, Document> targetFieldConfigMap = new HashMap<>();

        //先检查目标节点的数据模型是否已经定义。
        Document targetNodeDoc = processNodeDao.getByNodeId(processId, targetId);
        // Without a saved target node there is no dataModelId to read columns from, so the request
        // ends with an error view before any mapping is built.
        if (targetNodeDoc == null) {
            return ViewUtil.getErrorView("目标节点的数据模型必须先保存才能配置映射字段!");
        }

        String targetDataModelId = targetNodeDoc.getString("dataModelId");

        //目标的系统字段
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsByModelId(targetDataModelId);
        // Keyed by the column id in its original case (the alias when present) and valued by
        // column type; returned to the client as targetColIds.
        HashMap<String, String> targetColIdsMap = new HashMap<>();
        if (modelColumnConfigs != null) {
            for (P_ModelColumnConfigEntry modelColumnConfigEntry : modelColumnConfigs) {
                String colId = modelColumnConfigEntry.getColId();
                String aliasId = modelColumnConfigEntry.getAliasId();
                if (StringUtils.isNotBlank(aliasId)) {//别名存在，使用别名。
                    colId = aliasId;
                }
                String colType = modelColumnConfigEntry.getColType();

                Document docItem = new Document();
                docItem.put("targetColId", colId);
                docItem.put("targetColType", colType);
                docItem.put("targetModelId", targetDataModelId);
                docItem.put("targetColName", modelColumnConfigEntry.getColName());
                targetFieldConfigMap.put(colId.toUpperCase(), docItem);

                targetColIdsMap.put(colId, colType);
            }
        }
        //服务返回的Document集合应该按照源列字段=》目标列字段的方式顺排处理
        //构建的基数。
        int i = 2001;
        //目标规则是否已经使用过。这些内容，可以在源字段的信息中补充。
        List<String> hadAddToSourceColIds = new ArrayList<>();
        //所有源字段的集合。
        List<String> allSourceColIds = new ArrayList<>();

        //源的系统字段
        String allSourceDataModelId = "";
        //源的系统字段
        List<Document> dataNodeDocs = new ArrayList<>();
        // Fills dataNodeDocs with node documents for sourceId, limited to the comma-separated node
        // types; each one contributes the columns of its dataModelId.
        ETLProcessNodeService.listPrvNodeDocs(processId, "dataNode,readDataNode,joinNode,mockNode", sourceId, dataNodeDocs);
        LinkedHashMap<String, String> sourceColIdsMap = new LinkedHashMap<>();
        for (Document dataNodeDoc : dataNodeDocs) {
            Set<String> sourceColIds = new HashSet<>();

            String sourceDataModelId = dataNodeDoc.getString("dataModelId");
            // Joins source model ids with commas, so models m1 then m2 give "m1,m2", which is
            // returned as sourceModelId.
            if(StringUtils.isNotBlank(allSourceDataModelId)){
                allSourceDataModelId = allSourceDataModelId + ",";
            }
            allSourceDataModelId =  allSourceDataModelId + sourceDataModelId;

            modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsByModelId(sourceDataModelId);
            // A source model without column configs still adds its id to the joined list but
            // contributes no rows.
            if (modelColumnConfigs == null) {
                continue;
            }
            for (P_ModelColumnConfigEntry modelColumnConfigEntry : modelColumnConfigs) {
                String colId = modelColumnConfigEntry.getColId();
                String aliasId = modelColumnConfigEntry.getAliasId();
                if (StringUtils.isNotBlank(aliasId)) {//别名存在，使用别名。
                    colId = aliasId;
                }

                String colType = modelColumnConfigEntry.getColType();
                Document docItem = new Document();
                docItem.put("sourceColId", colId);
                docItem.put("sourceColType", colType);
                docItem.put("sourceColName", modelColumnConfigEntry.getColName());
                docItem.put("sourceModelId", sourceDataModelId);

                //如果存在，规则是继续map的，假如不存在，则不继续map。
                Document tagetDocItem = targetFieldConfigMap.get(colId.toUpperCase());
                // On a match the row is flagged transfer and the target's four fields are copied
                // in; the target id is remembered so the target-only pass can skip it.
                if (tagetDocItem != null) {
                    //如果存在，则对转换属性配置一下。
                    docItem.put("transfer", true);
                    docItem.putAll(tagetDocItem);
                    hadAddToSourceColIds.add(tagetDocItem.getString("targetColId"));
                } else {
                    //不存在，默认值都是空内容。
                    docItem.put("targetColId", "");
                    docItem.put("targetColType", "");
                    docItem.put("targetColName", "");
                    docItem.put("targetModelId", targetDataModelId);
                    docItem.put("transfer", false);
                }
                // Row key from the running counter: the first source column gets 2001, the second
                // 2002, and any target-only rows added later continue the sequence.
                docItem.put("key", i);
                docItem.put("validateRuleIds", "");
                docItem.put("convertRuleIds", "");
                docItem.put("remark", "");
                allFieldMapDocs.add(docItem);

                sourceColIds.add(colId);
                allSourceColIds.add(colId);

                // LinkedHashMap keeps source columns in discovery order; a column id seen again in
                // a later model overwrites its type but keeps its first position.
                sourceColIdsMap.put(colId, colType);

                i++;
            }
        }

        //已经在数据库有路由配置记录的，更新到结果集中，后面如果没有匹配的，也需要直接放到最后面
        Document routerDoc = processNodeDao.getByNodeId(processId, nodeId);
        if (routerDoc != null) {
            //如果存在字段映射配置，获得配置所有内容。
            String routerMapConfigJson = routerDoc.getString("fieldMapConfig");
            if (StringUtils.isNotBlank(routerMapConfigJson)) {
                // Saved rows are applied after all current rows exist, so a saved mapping can only
                // overlay or append and never reorders the current source columns.
                List<Document> routerMapConfigDocs = JsonUtil.jsonArray2docs(routerMapConfigJson);
                for (Document routerConfigDocItem : routerMapConfigDocs) {
                    String routerSourceModeId = routerConfigDocItem.getString("sourceModelId");
                    String routerSourceColId = routerConfigDocItem.getString("sourceColId");

                    //上次的，记录已经保存在结果集中，这次再次运行前端界面，应该以当前读取的数据
                    boolean hadSourceColId = false;
                    for (Document colDocItem : allFieldMapDocs) {
                        String modelSourceModelId = colDocItem.getString("sourceModelId");
                        String modelSourceColId = colDocItem.getString("sourceColId");
                        if (StringUtils.isNotBlank(modelSourceModelId) && StringUtils.isNotBlank(modelSourceColId) &&
                                modelSourceModelId.equals(routerSourceModeId) && modelSourceColId.equals(routerSourceColId)) {
                            // Type and name fields are dropped from the saved row before putAll so
                            // the values just read from current model metadata survive, while the
                            // saved target id, rules, remark and other fields overwrite the
                            // defaults.
                            routerConfigDocItem.remove("sourceColType");
                            routerConfigDocItem.remove("sourceColName");

                            routerConfigDocItem.remove("targetColType");
                            routerConfigDocItem.remove("targetColName");

                            //目标规则已经存在
                            hadAddToSourceColIds.add(routerConfigDocItem.getString("targetColId"));

                            colDocItem.putAll(routerConfigDocItem);
                            hadSourceColId = true;
                        }
                    }

                    //上次记录的源字段在当前源字段中没有匹配时，直接追加到结果集最后。
                    if (StringUtils.isNotBlank(routerSourceColId) && !hadSourceColId && !allSourceColIds.contains(routerSourceColId)) {
                        allFieldMapDocs.add(routerConfigDocItem);
                    }
                }
            }
        }

        //如果没有找到源系统字段信息，直接把目标的字段放到列表中，待以后通过meta或其他方式获取。
        //此前已经把源字段内的目标对应的字段显示到了界面，此处剩下的目标字段项应该逐个添加显示到列表中，
        //特别情况需要额外关注，如果目标字段上一个步骤已经找到系统字段合法性的字段，且已经被合理排列配对，此处应该忽略。
        //如果目标字段找到了合理的系统对应字段配对，但是该字段在上一次操作中已经加入过，那么此处应该忽略。
        if (sourceColIdsMap.size() == 0) {
            for (String targetColId : targetColIdsMap.keySet()) {
                if (!hadAddToSourceColIds.contains(targetColId)) {
                    //同时，不存在于所有的源的合法id中。
                    if (allSourceColIds.contains(targetColId)) {
                        continue;
                    }
                    Document docItem = new Document();
                    docItem.put("sourceColId", "");
                    docItem.put("sourceColType", "");
                    docItem.put("sourceColName", "");
                    docItem.put("sourceModelId", "");
                    docItem.put("targetColId", targetColId);
                    docItem.put("targetColType", targetColIdsMap.get(targetColId));
                    // targetColIdsMap holds only ids and types, so the id is also used as
                    // targetColName.
                    docItem.put("targetColName", targetColId);
                    docItem.put("targetModelId", targetDataModelId);
                    docItem.put("key", i);
                    docItem.put("validateRuleIds", "");
                    docItem.put("convertRuleIds", "");
                    docItem.put("transfer", false);
                    docItem.put("remark", "");
                    allFieldMapDocs.add(docItem);
                    i++;
                }
            }
        }

        // fieldMapConfigs holds the rows in order: source-column rows, then appended saved rows,
        // then target-only rows.
        Document returnDoc = new Document();
        returnDoc.put("fieldMapConfigs", allFieldMapDocs);
        returnDoc.put("targetColIds", targetColIdsMap);
        returnDoc.put("sourceColIds", sourceColIdsMap);
        returnDoc.put("sourceModelId", allSourceDataModelId);
        returnDoc.put("targetModelId", targetDataModelId);
        return ViewUtil.getJsonView(returnDoc);
    }
}
