/*
 * Assembles the field-mapping grid for a mapping node that sits between a source node and a target
 * node of one process. routerFieldMap reads the target node's tableColumns into a lookup keyed by
 * upper-cased column id. It then creates one mapping row per source column, pre-filling target
 * fields when ids match regardless of case. The mapping node's own saved tableColumns is laid over
 * these rows by sourceColId, and saved rows whose source column no longer exists are appended. The
 * rows are sorted and returned with the id-to-type maps of both sides.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLFieldMappingNodeRest",beanName ="字段映射配置",beanType="Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/fieldmappingnode")
public class ETLFieldMappingNodeRest {

    /**
     * Node store queried for the target, source and mapping node on each request; nothing in this
     * class assigns it, so it relies on the bean being autowired.
     */
    private IETLProcessNodeDao processNodeDao;

    @SuppressWarnings("unchecked")
    @RestConfig(configName = "根据路由Id获取字段映射设置", method = "GET", url = "/fieldmaps")
    @Params(value = {
            @Param(id = "processId", name = "流程id", required = true),
            @Param(id = "nodeId", name = "当前节点NodeId", required = true),
            @Param(id = "sourceNodeIds", name = "源节点id", required = true),
            @Param(id = "targetNodeIds", name = "目标节点id", required = true)
    })
    public DocAndView routerFieldMap(String processId, String nodeId, String sourceId, String targetId) throws Exception {
        List<Document> fieldMapConfigDocs = new ArrayList<Document>();

        // These key names are shared by target column docs and mapping rows, which is what lets
        // putAll copy target fields straight into a row.
        String targetColId = "colId";
        String targetColType = "colType";
        String targetColLength = "colLength";
        Map<String,String> targetColIdsMap = new HashMap();
        Map<String,Document> targetFieldConfigMap = new HashMap<String,Document>();

        Document targetNodeDoc = this.processNodeDao.getByNodeId(processId, targetId);
        if (targetNodeDoc != null) {
            String tableColumns = DocumentUtil.getString(targetNodeDoc, "tableColumns");
            if((StringUtils.isNotBlank(tableColumns))) {
                List<Document> targetColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
                for (Document colDoc : targetColumnDocs) {
                    String colId = colDoc.getString(targetColId);
                    String colType = colDoc.getString(targetColType);
                    String colLength = DocumentUtil.getString(colDoc, "colLength");
                    // Blank types default to "string" on both the target and the source side.
                    if (StringUtils.isBlank(colType))
                        colType = "string";
                    Document docItem = new Document();
                    docItem.put(targetColId, colId);
                    docItem.put(targetColType, colType);
                    docItem.put(targetColLength, colLength);
                    docItem.put("colName", colDoc.get("colName"));
                    docItem.put("digits", colDoc.get("digits"));
                    // Upper-casing the key lets source column userName match target column
                    // USERNAME; targetColIdsMap keeps the original spelling.
                    targetFieldConfigMap.put(colId.toUpperCase(), docItem);
                    targetColIdsMap.put(colId, colType);
                }
            }
        }

        // Each source row gets key and id 2001, 2002, ... in source order; appended saved rows
        // keep whatever key and id the saved row holds.
        int i = 2001;
        Map<String,String> sourceColIdsMap = new LinkedHashMap();
        // A missing source node aborts with an error view, whereas a missing target node only
        // leaves the target fields blank.
        Document sourceNodeDoc = this.processNodeDao.getByNodeId(processId, sourceId);
        if (sourceNodeDoc != null) {
            String sourceTableColumns = DocumentUtil.getString(sourceNodeDoc, "tableColumns");
            if((StringUtils.isNotBlank(sourceTableColumns))) {
                List<Document> sourceColumnDocs = JsonUtil.jsonArray2docs(sourceTableColumns);
                for (Document colDoc : sourceColumnDocs) {
                    String colId = colDoc.getString(targetColId);
                    String colType = colDoc.getString(targetColType);
                    String colLength = DocumentUtil.getString(colDoc, "colLength");
                    if (StringUtils.isBlank(colType))
                        colType = "string";
                    Document docItem = new Document();
                    docItem.put("sourceColId", colId);
                    docItem.put("sourceColType", colType);
                    docItem.put("sourceColLength", colLength);

                    Document tagetDocItem = targetFieldConfigMap.get(colId.toUpperCase());
                    // On a match, colId, colType, colLength, colName and digits come from the
                    // target column; otherwise colId and colType are empty, and transfer starts
                    // false either way.
                    if (tagetDocItem != null) {
                        docItem.put("transfer", false);
                        docItem.putAll(tagetDocItem);
                    } else {
                        docItem.put(targetColId, "");
                        docItem.put(targetColType, "");
                        docItem.put("transfer", false);
                    }
                    docItem.put("key", i);
                    docItem.put("id", i);
                    docItem.put("remark", "");
                    fieldMapConfigDocs.add(docItem);
                    sourceColIdsMap.put(colId, colType);
                    i++;
                }
            }
        }else{
            return ViewUtil.getErrorView("请先选择一个源节点!");
        }



        // The mapping node's saved rows take precedence over the defaults computed above from
        // source and target.
        Document fieldMapNodeDoc = this.processNodeDao.getByNodeId(processId, nodeId);
        if(fieldMapNodeDoc != null){
            String currentTableColumns = fieldMapNodeDoc.getString("tableColumns");
            if(StringUtils.isNotBlank(currentTableColumns)){
                List<Document> currentMapConfigDocs = JsonUtil.jsonArray2docs(currentTableColumns);
                for(Document curDocItem:currentMapConfigDocs){
                    String currentSourceColId =  curDocItem.getString("sourceColId");
                    boolean hadSourceColId = false;//判断当前字段是否存在于源节点配置中
                    for (Document fieldMapDocItem:fieldMapConfigDocs){
                        String sourceColId = fieldMapDocItem.getString("sourceColId");
                        // Matching is exact and case-sensitive; putAll overwrites every field,
                        // including key and id, and colId is then re-put in its string form.
                        if(sourceColId.equals(currentSourceColId)){
                            fieldMapDocItem.putAll(curDocItem);
                            fieldMapDocItem.put("colId", DocumentUtil.getString(curDocItem,"colId"));
                            hadSourceColId = true;
                        }
                    }

                    //不存在则直接插入字段配置中
                    if(StringUtils.isNotBlank(currentSourceColId) &&  !hadSourceColId && !sourceColIdsMap.keySet().contains(currentSourceColId)) {
                        fieldMapConfigDocs.add(curDocItem);
                    }
                }
            }
        }

        // Both id maps and the row list are reordered with DocumentsSortUtil, the rows on
        // sourceColId, before being returned.
        targetColIdsMap = DocumentsSortUtil.sortMapKey(targetColIdsMap);
        sourceColIdsMap = DocumentsSortUtil.sortMapKey(sourceColIdsMap);
        DocumentsSortUtil.sort(fieldMapConfigDocs,true,new String[]{"sourceColId"});
        Document returnDoc = new Document();
        returnDoc.put("fieldMapConfigs", fieldMapConfigDocs);
        returnDoc.put("targetColIds",targetColIdsMap);
        returnDoc.put("sourceColIds",sourceColIdsMap);
        return ViewUtil.getJsonView(returnDoc);
    }
}
