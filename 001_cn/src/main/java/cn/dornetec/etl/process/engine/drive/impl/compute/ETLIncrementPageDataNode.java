/*
 * Compares incoming data, batch by batch, against an existing database table to find incremental
 * changes without reloading the table for every batch. On the first batch of a transaction,
 * startNode reads the key columns and a row hash for each record of the target table through
 * getTargetDocsHashCodeByFields. It caches the resulting map per process, transaction and node,
 * and later batches reuse it. Each batch is passed with the map to
 * IncrementPageDataNodeComputeImpl, whose result replaces the batch data. The cache entry is
 * dropped when the engine reports the last batch, and endNode then saves the node instance and
 * routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.base.IETLBaseComputeEngine;
import cn.dornetec.etl.process.engine.drive.impl.compute.impl.IncrementPageDataNodeComputeImpl;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>标题：ETLIncrementPageDataNode</p>
 * <p>描述：分批增量计算</p>
 */
@BeanConfig(appId = "etl",
        beanId = "etl.drive.incrementPageDataNode",
        beanName="分批增量计算节点",
        beanType = "Service",
        autowired = false,
        singleton = true,
        hotMode = true)
public class ETLIncrementPageDataNode extends AbsETLBaseNodeDrive {
    /**
     * <p>方法说明: 启动节点</p>
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

        // 获取参数
        String sqlWhere = DocumentUtil.getString(modelNodeDoc, "sqlWhere", "");
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String tableName = modelNodeDoc.getString("tableName");
        // tableColumns is a JSON array of column settings. A missing value is parsed as an empty
        // array, which later fails the primary-key check.
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        List<Document> tableColumnConfigs = JsonUtil.jsonArray2docs(tableColumns);
        // The connection is obtained on every batch, but only a batch that finds no cached map
        // queries it.
        Connection conn = ETLRdbUtil.getConnection(dbConnId);
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //设置开始节点的运行状态
        setStartNodeStatus(engine,modelNodeDoc, insNode, indoc);

        // The cached map holds, for each primary key value, the MD5 of that row's selected column
        // values.
        HashMap<String,String> targetCodesMap = (HashMap<String,String>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(),engine.getTransactionId(),nodeId);
        if(targetCodesMap == null){
            /**1、首次调用时从目标表查询主键与行Hash数据并缓存。
             *    注意此时只缓存一次主键与行Hash数据，避免数据库繁忙
             * */
            targetCodesMap =  getTargetDocsHashCodeByFields(engine,conn,tableName,tableColumnConfigs,sqlWhere,indoc);
            ETLTransactionNodeDataCacheService.addNodeCacheData(engine.getProcessId(),engine.getTransactionId(),nodeId,targetCodesMap);
        }
        // The compute engine takes a list of target documents, so the map and the current input
        // document are wrapped in one document under the keys "targetCodesMap" and "indoc".
        List<Document> targetDocs = new ArrayList<>();
        Document targetDoc =new Document();
        targetDoc.put("targetCodesMap",targetCodesMap);
        targetDoc.put("indoc",indoc);
        targetDocs.add(targetDoc);
        //2、获取新流入数据，而不是缓存里数据
        List<Document> newIndocs = engine.getData(indoc);
        /**3、调用增量计算引擎，将新流入数据与目标数据的主键及行Hash进行比较
         * */
        IETLBaseComputeEngine computeEngine=(IETLBaseComputeEngine) BeanFactory.getBean(IncrementPageDataNodeComputeImpl.class);
        // New rows go in as the source side, and the single wrapper document goes in as the target
        // side.
        List<Document> resultDocs = computeEngine.compute(engine,modelNodeDoc,targetDocs,newIndocs);
        indoc.put(ETLConstantUtil.DATAKEY, resultDocs);
        // "1" marks the last batch. For any other batch the map stays cached for the next one.
        String readEndFlag = engine.getDataEndFlag(indoc);
        //清空缓存
        if(readEndFlag.equals("1")){
            ETLTransactionNodeDataCacheService.removeNodeCacheData(engine.getProcessId(),engine.getTransactionId(),nodeId);
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag,boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);

        // startNode always passes true, so each batch is routed onward after the instance is
        // saved.
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }else {
            return "1";
        }
    }

    /** <p>方法说明:首次分批调用时，需要缓存目标数据的hashcode以及主键数据做抽取,注意此时只缓存一次主键与行Hash数据，避免数据库繁忙</p>
     **/
    public HashMap<String,String> getTargetDocsHashCodeByFields(IETLBaseProcessEngine engine, Connection conn,String tableName, List<Document> tableColumnConfigs, String sqlWhere,Document indoc) throws Exception{
        //获取主键列的列名
        List<String> primaryKeyIds = new ArrayList<String>();
        //获取查询的列名
        LinkedHashSet<String> allSelectFields = new LinkedHashSet<String>();
        // Primary key columns are always selected; other columns are selected only when marked
        // joinField, so columns with neither flag take no part in change detection. Example: id as
        // key, name as joinField and age unmarked gives "select id,name from tableName".
        for(Document columnConfigEntry : tableColumnConfigs){
            String fieldId = columnConfigEntry.getString("colId");
            boolean primaryKey = columnConfigEntry.getBoolean("primaryKey",false);
            boolean joinField = columnConfigEntry.getBoolean("joinField",false);
            if(primaryKey){
                primaryKeyIds.add(fieldId);
                allSelectFields.add(fieldId);
            }else{
                if(joinField){
                    allSelectFields.add(fieldId);
                }
            }
        }
        // Without a key there is nothing to identify rows by, so the node refuses to run.
        if(primaryKeyIds.size() == 0) {
            throw new Exception("增量计算节点必须选择一个主键字段!");
        }
        // The LinkedHashSet keeps configuration order and drops repeated column ids, so the select
        // list and the hashed value string follow the same column order for every row.
        String allSelectFieldsStr = StringUtils.join(allSelectFields, ",");
        StringBuilder sql  = new StringBuilder();
        sql.append("select ").append(allSelectFieldsStr);
        sql.append(" from ").append(tableName);
        if(StringUtils.isNotBlank(sqlWhere)) {
            // Placeholders in sqlWhere are filled from a copy of the input document overlaid with
            // the global variables, so a global variable wins over an input field of the same
            // name.
            Document varDoc = new Document(indoc);
            varDoc.putAll(engine.getGlobalVariable());
            sqlWhere = ETLSystemVarintUtil.replaceStringParams(engine, null, indoc, sqlWhere, varDoc);
            // If replacement leaves the condition blank, no where clause is added.
            if(StringUtils.isNotBlank(sqlWhere)) {
                sql.append(" where ").append(sqlWhere);
            }
        }
        ETLProcessDebugLogUtil.log(engine,"调试","准备读取数据" + sql.toString());
        HashMap<String,String> hashCodesMap = new HashMap<String,String>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            //执行查询
            pstmt = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            rs = pstmt.executeQuery();
            //key为主键值，value为所有查询字段值的MD5，用于比较数据是否修改过
            while(rs.next()) {
                Document doc = RdbUtil.resultSet2Doc(rs);
                // The key is built from the primary key columns and the compared value from all
                // selected columns. Both are looked up case-insensitively, so the column-name case
                // returned by the driver need not match the configuration.
                String keyValue = DocumentUtil.getStringByKeysIgnoreCase(doc,StringUtils.join(primaryKeyIds, ","));
                String compareValue = DocumentUtil.getStringByKeysIgnoreCase(doc, allSelectFieldsStr);
                // A row with the same key overwrites an earlier one, so the map holds one entry
                // per distinct key; that count is what gets logged below.
                hashCodesMap.put(keyValue, CommonUtil.md5(compareValue));
                doc = null;
            }
        } catch (Exception e) {
            // Exceptions propagate unchanged, and the finally block still closes the result set
            // and logs the map size.
            throw e;
        } finally{
            if(rs != null) {
                RdbUtil.close(rs);
            }
            ETLProcessDebugLogUtil.log(engine,"调试","目标表数据按主键去重后数据量为:"+hashCodesMap.size());
        }
        return hashCodesMap;
    }
}
