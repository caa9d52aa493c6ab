/*
 * Builds two lineage trees for one data source and returns each as a JSON view: an outflow tree
 * that runs from tables read in this data source to the tables written by the same processes, and
 * an inflow tree that runs from tables written here to the tables read by the same processes. Each
 * endpoint makes two passes. The first scans every process for nodes bound to the data source and
 * merges them by table name into one entry each, with comma-joined process and node fields. The
 * second splits those process ids, reloads every node of each process, and attaches the
 * opposite-role nodes as children, with their column ids as leaves.
 */
package cn.dornetec.etl.process.report.relationship;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据源表关系分析
 */
@BeanConfig(appId = "etl",beanId = "ETLTableRelationShipRest",beanName = "数据源血缘关系分析",autowired = true,beanType = "Controller",singleton = true,hotMode = true)
@RestConfig(url = "/rest/etl/relationship")
public class ETLTableRelationShipRest {
    /**
     * Used only to fetch the data source config whose name labels the tree root.
     */
    private IDataSourceConfigDao dataSourceConfigDao;
    /**
     * Node collection, queried by dbConnId plus processId in the first pass and by processId alone
     * in the second.
     */
    private IETLProcessNodeDao processNodeDao;
    /**
     * Its collection supplies the process list; getByProcessId supplies the process name for each
     * child entry in the second pass.
     */
    private IETLProcessModelConfigDao processModelConfigDao;
    /**
     * Resolves a node's metaDataConfigId to a model entry whose dbConnId and tableName replace the
     * node's own values.
     */
    private IModelConfigDao modelConfigDao;

    /**
     * 获取数据库表流出血缘关系
     * @param datasourceId 数据库连接ID
     * @return 树形图数据
     */
    @RestConfig(configName = "数据库表关系(流出)", method = "GET",url = "/tables/out")
    @Params({
            @Param(id = "datasourceId", name = "数据源Id", required = true)
    })
    public DocAndView tablesOut(String datasourceId) throws Exception {
        // Root of the tree: name is the data source config name, children holds one entry per
        // source table found below.
        Document returnDoc = new Document();
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(datasourceId);
        returnDoc.put("name",dataSourceConfig.getConfigName());
        List<Document> childrenDocs = new ArrayList<>();
        returnDoc.put("children",childrenDocs);
        // 以数据源下的源表为单位构造树形图的需要的格式
        Map<String,Document> allSourceTableNames = new HashMap<>();
        // 查询出所有流程
        Bson filters = Filters.ne("processId","");
        // The projection keeps only processId and configName, the two fields read from each
        // process below.
        List<Document> processModels = MongoUtil.listDocs(processModelConfigDao.getCollection(),filters,"processId,configName");
        for(Document processModel : processModels){
            // Rebuilt for each process, so the node collection is queried once per process.
            filters = Filters.and(Filters.eq("dbConnId",datasourceId),Filters.eq("processId",processModel.getString("processId")));
            // 获取流程下所有以datasourceId为数据库连接的节点清单
            List<Document> allNodes = MongoUtil.listDocs(processNodeDao.getCollection(),filters,"processId,tableName,pNodeRole,pNodeName,pNodeId,dbConnId");
            for(Document nodeDoc : allNodes) {
                String pNodeRole = nodeDoc.getString("pNodeRole");
                String tableName = nodeDoc.getString("tableName");
                String processName = processModel.getString("configName");
                String processId = processModel.getString("processId");
                // Only nodes with the source role are kept; a missing role is skipped rather than
                // failing the equals call.
                if(pNodeRole != null && pNodeRole.equals("source")) {
                    // Source nodes are merged by table name alone, so one table read by processes
                    // P1 and P2 becomes one entry with processId "P1,P2". The nodeId, processName
                    // and nodeName fields are comma-joined too, one entry per node.
                    Document subDoc = allSourceTableNames.get(tableName);
                    if(subDoc != null){
                        // If the same process reads the table twice, its id is kept only once,
                        // so the second pass below adds that process's targets once.
                        if(!Arrays.asList(subDoc.getString("processId").split(",")).contains(processId)){
                            subDoc.put("processId",subDoc.getString("processId") + "," + processId);
                        }
                        // These three fields are appended even when the process id was already
                        // present, so reading table T twice in P1 gives processId "P1" but nodeId
                        // "N1,N2".
                        subDoc.put("nodeId",subDoc.getString("nodeId") + "," + nodeDoc.getString("pNodeId"));
                        subDoc.put("processName",subDoc.getString("processName") + "," + processName);
                        subDoc.put("nodeName",subDoc.getString("nodeName") + "," + nodeDoc.getString("pNodeName") + "(" + nodeDoc.getString("pNodeId") + ")");
                        continue;
                    }
                    // The first node seen for a table creates its entry; children starts empty and
                    // is filled with target entries in the second pass.
                    subDoc = new Document();
                    subDoc.put("name","源表:" + tableName);
                    subDoc.put("nodeName",nodeDoc.getString("pNodeName") + "(" + nodeDoc.getString("pNodeId") + ")");
                    subDoc.put("datasourceId",datasourceId);
                    subDoc.put("tableName",tableName);
                    subDoc.put("nodeId",nodeDoc.getString("pNodeId"));
                    subDoc.put("processId",processId);
                    subDoc.put("processName",processName);
                    subDoc.put("children",new ArrayList<Document>());
                    // Keyed by table name only, so nodes with a null tableName all merge into one
                    // entry under the null key.
                    allSourceTableNames.put(tableName,subDoc);
                }
            }
        }
        // 将allSourceTableNames中的值导入到childrenDoc中
        for(String key : allSourceTableNames.keySet()){
            // Child order follows HashMap iteration order, not the order in which processes or
            // nodes were read.
            childrenDocs.add(allSourceTableNames.get(key));
        }
        for(Document srcDoc : childrenDocs){
            // 遍历源表所在的各个流程
            String[] processIdArray = srcDoc.getString("processId").split(",");
            for(String processId : processIdArray){
                Bson targetFilters = Filters.eq("processId",processId);
                // No dbConnId filter here, so target tables in any data source are found; the
                // projection adds metaDataConfigId and tableColumns for the steps below.
                List<Document> allNodes = MongoUtil.listDocs(processNodeDao.getCollection(),targetFilters,"processId,tableName,pNodeRole,pNodeName,pNodeId,pNodeType,dbConnId,metaDataConfigId,tableColumns");
                for(Document nodeDoc : allNodes){
                    String pNodeRole = nodeDoc.getString("pNodeRole");
                    // 获取目标表名
                    if(pNodeRole != null && pNodeRole.equals("target")) {
                        Document subDoc = new Document();
                        String dbConnId = nodeDoc.getString("dbConnId");
                        String tableName = nodeDoc.getString("tableName");
                        String metaDataConfigId = nodeDoc.getString("metaDataConfigId");
                        // The override applies only when the id is non-blank and the model lookup
                        // finds an entry; otherwise the node's own connection and table stay.
                        if(StringUtils.isNotBlank(metaDataConfigId)){
                            P_ModelConfigEntry modelConfigEntry = modelConfigDao.getModelByModelId(metaDataConfigId);
                            if(modelConfigEntry != null) {
                                dbConnId = modelConfigEntry.getDbConnId();
                                tableName = modelConfigEntry.getTableName();
                            }
                        }
                        // Shows the connection id rather than a config name, on two lines split by
                        // a newline.
                        subDoc.put("name","目标数据源:" + dbConnId + "\n目标表:" + tableName);
                        subDoc.put("datasourceId",dbConnId);
                        // Unlike source entries, the node name here carries no "(pNodeId)" suffix.
                        subDoc.put("nodeName",nodeDoc.getString("pNodeName"));
                        subDoc.put("nodeId",nodeDoc.getString("pNodeId"));
                        // One process lookup per target node, repeating the name already known
                        // from the first pass.
                        subDoc.put("processName",processModelConfigDao.getByProcessId(processId).getConfigName());
                        List<Document> targetSubDocs = srcDoc.getList("children",Document.class);
                        List<Document> tableFields = new ArrayList<Document>();
                        subDoc.put("children",tableFields);
                        // tableColumns is JSON array text, defaulting to "[]" so a node without it
                        // gets no column leaves; '[{"colId":"ID"},{"colId":"NAME"}]' yields leaves
                        // named ID and NAME.
                        String tableColumns = DocumentUtil.getString(nodeDoc,"tableColumns","[]");
                        List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
                        for(Document colDoc : nodeColumnConfigDocs) {
                            Document colDocItem = new Document();
                            colDocItem.put("name", colDoc.getString("colId"));
                            tableFields.add(colDocItem);
                        }
                        // If two source tables share process P1, each gets its own copy of P1's
                        // target entries.
                        targetSubDocs.add(subDoc);
                    }
                }
            }
        }
        // Returns the whole tree, with root, source tables, targets and columns, as one JSON view.
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * 获取数据库表流入血缘关系
     * @param datasourceId 必须是一个数据源库Id
     * @return 树形图数据
     */
    @RestConfig(configName = "数据库表关系(流入)", method = "GET",url = "/tables/in")
    @Params({
            @Param(id = "datasourceId", name = "数据源Id", required = true)
    })
    public DocAndView tablesIn(String datasourceId) throws Exception {
        // Same root as the outflow tree, but its children are tables this data source is written
        // to.
        Document returnDoc = new Document();
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(datasourceId);
        returnDoc.put("name",dataSourceConfig.getConfigName());
        List<Document> childrenDocs = new ArrayList<Document>();
        returnDoc.put("children",childrenDocs);
        // 以数据源下的目标表为单位构造树形图的需要的格式
        Map<String,Document> allSourceTableNames = new HashMap<String,Document>();
        // 查询出所有流程
        Bson filters = Filters.ne("processId","");
        List<Document> processModels = MongoUtil.listDocs(processModelConfigDao.getCollection(),filters,"processId,configName");
        for(Document processModel : processModels){
            // Limits the first pass to nodes of this process bound to the requested data source,
            // one query per process.
            filters = Filters.and(Filters.eq("dbConnId",datasourceId),Filters.eq("processId",processModel.getString("processId")));
            // 获取流程下所有以datasourceId为数据库连接的节点清单
            List<Document> allNodes = MongoUtil.listDocs(processNodeDao.getCollection(),filters,"processId,tableName,pNodeRole,pNodeName,pNodeId,dbConnId");
            for(Document nodeDoc : allNodes) {
                String pNodeRole = nodeDoc.getString("pNodeRole");
                String tableName = nodeDoc.getString("tableName");
                String processName = processModel.getString("configName");
                String processId = processModel.getString("processId");
                // Only target-role nodes are grouped here, the mirror of the outflow tree's source
                // filter.
                if(pNodeRole != null && pNodeRole.equals("target")) {
                    Document subDoc = allSourceTableNames.get(tableName);
                    if(subDoc != null){
                        // This uses the same comma-joining as the outflow tree, so a process that
                        // writes the table twice is listed once.
                        if(!Arrays.asList(subDoc.getString("processId").split(",")).contains(processId)){
                            subDoc.put("processId",subDoc.getString("processId") + "," + processId);
                        }
                        // Appended whether or not the process id was new, so nodeId and
                        // processName can list more items than processId.
                        subDoc.put("nodeId",subDoc.getString("nodeId") + "," + nodeDoc.getString("pNodeId"));
                        subDoc.put("processName",subDoc.getString("processName") + "," + processName);
                        subDoc.put("nodeName",subDoc.getString("nodeName") + "," + nodeDoc.getString("pNodeName") + "(" + nodeDoc.getString("pNodeId") + ")");
                        continue;
                    }
                    // A new target table entry; its children are filled with the source entries
                    // that feed it in the second pass.
                    subDoc = new Document();
                    subDoc.put("name","目标表:" + tableName);
                    subDoc.put("nodeName",nodeDoc.getString("pNodeName") + "(" + nodeDoc.getString("pNodeId") + ")");
                    subDoc.put("datasourceId",datasourceId);
                    subDoc.put("tableName",tableName);
                    subDoc.put("nodeId",nodeDoc.getString("pNodeId"));
                    subDoc.put("processId",processId);
                    subDoc.put("processName",processName);
                    subDoc.put("children",new ArrayList<Document>());
                    // Keyed by table name alone, so the same table name written by different
                    // processes becomes one entry.
                    allSourceTableNames.put(tableName,subDoc);
                }
            }
        }
        // 将allSourceTableNames中的值导入到childrenDoc中
        for(String key : allSourceTableNames.keySet()){
            childrenDocs.add(allSourceTableNames.get(key));
        }
        for(Document srcDoc : childrenDocs){
            // 遍历目标表所在的各个流程
            String[] processIdArray = srcDoc.getString("processId").split(",");
            for(String processId : processIdArray){
                Bson targetFilters = Filters.eq("processId",processId);
                // Loads every node of the process with no dbConnId filter, so source tables from
                // any data source appear.
                List<Document> allNodes = MongoUtil.listDocs(processNodeDao.getCollection(),targetFilters,"processId,tableName,pNodeRole,pNodeName,pNodeId,pNodeType,dbConnId,metaDataConfigId,tableColumns");
                for(Document nodeDoc : allNodes){
                    String pNodeRole = nodeDoc.getString("pNodeRole");
                    // 获取源表名
                    if(pNodeRole != null && pNodeRole.equals("source")) {
                        Document subDoc = new Document();
                        String dbConnId = nodeDoc.getString("dbConnId");
                        String tableName = nodeDoc.getString("tableName");
                        String metaDataConfigId = nodeDoc.getString("metaDataConfigId");
                        // A resolvable metaDataConfigId replaces both the connection id and the
                        // table name; a blank or unresolved one leaves the node's values.
                        if(StringUtils.isNotBlank(metaDataConfigId)){
                            P_ModelConfigEntry modelConfigEntry = modelConfigDao.getModelByModelId(metaDataConfigId);
                            if(modelConfigEntry != null) {
                                dbConnId = modelConfigEntry.getDbConnId();
                                tableName = modelConfigEntry.getTableName();
                            }
                        }
                        // The label pairs the connection id and the source table name on two
                        // lines.
                        subDoc.put("name","数据源:" + dbConnId + "\n源表:" + tableName);
                        subDoc.put("datasourceId",dbConnId);
                        subDoc.put("nodeName",nodeDoc.getString("pNodeName"));
                        subDoc.put("nodeId",nodeDoc.getString("pNodeId"));
                        // Looks up the process name again for each source node added.
                        subDoc.put("processName",processModelConfigDao.getByProcessId(processId).getConfigName());
                        List<Document> targetSubDocs = srcDoc.getList("children",Document.class);
                        List<Document> tableFields = new ArrayList<Document>();
                        subDoc.put("children",tableFields);
                        // Column leaves come from the node's tableColumns JSON; a missing field
                        // gives "[]" and no leaves.
                        String tableColumns = DocumentUtil.getString(nodeDoc,"tableColumns","[]");
                        List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
                        for(Document colDoc : nodeColumnConfigDocs) {
                            Document colDocItem = new Document();
                            colDocItem.put("name", colDoc.getString("colId"));
                            tableFields.add(colDocItem);
                        }
                        // Adds the entry to the target table's children; targets sharing a process
                        // each receive the same set of source entries.
                        targetSubDocs.add(subDoc);
                    }
                }
            }
        }
        // Returns the inflow tree in the same JSON view format as the outflow endpoint.
        return ViewUtil.getJsonView(returnDoc);
    }


}
