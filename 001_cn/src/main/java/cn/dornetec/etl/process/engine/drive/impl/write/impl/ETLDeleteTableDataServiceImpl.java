/*
 * Deletes rows from a configured table based on the incoming data stream. execute collects the
 * primary key columns from the node's column config. It then has
 * ETLJdbcDataWriteUtil.checkDocIsExists split the rows against the target table into not-existing,
 * existing and to-delete lists, and uses deleteType to choose which lists to delete. The deletion
 * runs on a second connection and table (deleteConnId, deleteTableName) and is committed here,
 * because the engine's own commit count is set to zero at the start.
 */
package cn.dornetec.etl.process.engine.drive.impl.write.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLDeleteTableDataService", beanName = "通过数据流删除目标表中的数据", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDeleteTableDataServiceImpl implements IETLBaseWriteDataEngine {

    @Override
    public void execute(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {

        engine.setCommitCount(0);//设置无需进行提交操作



        List<Document> indocs = engine.getData(indoc);
        int deleteType = DocumentUtil.getInteger(modelNodeDoc,"deleteType");
        String symbol = DocumentUtil.getString(modelNodeDoc,"symbol");

        String taggetConnId = modelNodeDoc.getString("dbConnId");
        String targetTableName = modelNodeDoc.getString("tableName");
        // tableColumns defaults to an empty JSON array, which yields no keys and so the exception
        // below.
        String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns", "[]");
        String nodeId = modelNodeDoc.getString("pNodeId");

        Connection targetConn = ETLRdbUtil.getConnection(taggetConnId);//目标数据库连接

        //是否关闭数据库
        boolean closeConnection = DocumentUtil.getString(modelNodeDoc, "closeConnection", "true").equals("true");

        //获取节点配置映射字段
        List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
        // Column metadata is read over targetConn, so this must happen before that connection may
        // be closed after the existence check.
        HashMap<String, Document> tableColumnsConfig = ETLRdbMetaDataUtil.listColumnsMetaMapForWriteByTableName(targetConn, targetTableName, "");


        // Builds a comma-joined list of the columns flagged primaryKey, in config order; e.g.
        // columns "id" and "code" both flagged give "id,code", and unflagged columns are skipped.
        String keyIds = "";
        for (Document columnConfigDoc : nodeColumnConfigDocs) {
            String colId = columnConfigDoc.getString("colId");
            boolean primaryKey = columnConfigDoc.getBoolean("primaryKey", false);
            if (primaryKey) {
                if (StringUtils.isNotBlank(keyIds)) {
                    keyIds += ",";
                }
                keyIds += colId;
            }
        }

        // The node throws instead of deleting anything when no column is flagged as primary key.
        if (StringUtils.isBlank(keyIds)) {
            throw new Exception("错误:节点(" + nodeId + ")没有设置主键退出数据删除!");
        }

        List<Document> insertDocs = new ArrayList<Document>();
        List<Document> updateDocs = new ArrayList<Document>();
        List<Document> deleteDocs = new ArrayList<Document>();

        ETLJdbcDataWriteUtil.checkDocIsExists(engine,targetConn, targetTableName, tableColumnsConfig, modelNodeDoc, indocs, insertDocs, updateDocs,deleteDocs, keyIds, symbol);

        // The target connection is needed only for metadata and the existence check, so it is
        // closed right after when closeConnection is "true" (the default); any other value leaves
        // it open.
        if (closeConnection) {
            ETLRdbUtil.closeConn(targetConn);
        }

        //准备需要删除的数据
        ETLProcessDebugLogUtil.log(engine, "调试", nodeId+"检测结果:不存在的数据量:" + insertDocs.size()+",已存在的数据量:"+updateDocs.size()+",删除的数据量:"+deleteDocs.size());
        // deleteType 1 adds the rows not found in the target table and 2 adds the rows found
        // there; any other value deletes only what checkDocIsExists put in deleteDocs.
        if(deleteType == 1){
            deleteDocs.addAll(insertDocs);
        }else if(deleteType == 2){
            deleteDocs.addAll(updateDocs);
        }

        ETLProcessDebugLogUtil.log(engine, "调试", nodeId+"检测结果:需要删除的数据量为:" + deleteDocs.size());

        //进行数据删除
        if(deleteDocs.size()>0) {
            // Reached only when at least one row qualifies, so with nothing to delete no delete
            // connection is opened or committed.
            String deleteConnId = modelNodeDoc.getString("deleteConnId");
            String deleteTableName = modelNodeDoc.getString("deleteTableName");
            //获取删除数据的连接
            Connection deleteConn = ETLProcessNodeCommonUtil.getNodeConnection(engine, indoc, modelNodeDoc, deleteConnId);
            // The key list and column metadata taken from the target table are also used to delete
            // from deleteTableName.
            ETLJdbcDataWriteUtil.deleteDataDocs(deleteConn, deleteTableName, engine, modelNodeDoc, insNode, deleteDocs, keyIds, indoc, tableColumnsConfig);
            //进行数据提交
            ETLRdbUtil.commit(deleteConn);
            if (closeConnection) {
                ETLRdbUtil.closeConn(deleteConn);
            }
        }


    }


}
