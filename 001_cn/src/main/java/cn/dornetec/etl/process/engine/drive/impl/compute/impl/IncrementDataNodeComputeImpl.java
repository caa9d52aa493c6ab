/*
 * Compares an arriving document set with an existing one by primary key and returns the difference
 * tagged as inserts, updates or deletes. Key and comparison fields come from the node's column
 * configuration. In the main path both sets are indexed by the MD5 of their joined key values, and
 * rows found on both sides are compared only on the comparison fields. When either set is empty, a
 * shortcut returns one set tagged wholesale instead. Depending on the branch, the input lists are
 * cleared or returned, so callers cannot rely on their contents afterward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseComputeEngine;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",
        beanId = "IncrementDataNodeCompute",
        beanName = "增量节点运算规则",
        beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class IncrementDataNodeComputeImpl implements IETLBaseComputeEngine {

    @Override
    public List<Document> compute(IETLBaseProcessEngine engine, Document modelNodeDoc, List<Document> targetDocs, List<Document> sourceDocs) throws Exception {
        // "Y", the default, makes old rows without a new counterpart come back as deletes; any
        // other value drops them.
        String noDeletedData = DocumentUtil.getString(modelNodeDoc,"noDeletedData","Y");
        String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
        List<Document> tableColumnConfigs = JsonUtil.jsonArray2docs(tableColumns);
        String keyIds = "";
        String joinFields="";
        // Columns flagged primaryKey form the comma-joined key list and those flagged joinField
        // the comparison list; one column may be in both.
        for (Document columnConfigEntry : tableColumnConfigs){
            String fieldId = columnConfigEntry.getString("colId");
            boolean primaryKey = columnConfigEntry.getBoolean("primaryKey",false);
            boolean joinField = columnConfigEntry.getBoolean("joinField",false);
            if(primaryKey){
                if(StringUtils.isNotBlank(keyIds)) {
                    keyIds += "," + fieldId;
                }else{
                    keyIds = fieldId;
                }
            }
            if(joinField){
                if(StringUtils.isNotBlank(joinFields)) {
                    joinFields += "," + fieldId;
                }else{
                    joinFields = fieldId;
                }
            }
        }
        // Without a key no row can be paired, so the node fails here.
        if(StringUtils.isBlank(keyIds)){
            throw new Exception(modelNodeDoc.getString("pNodeId")+"节点的主键字段不能为空!");
        }
        ETLProcessDebugLogUtil.log(engine,"调试","准备进行增量运算,主键字段:"+keyIds+"增量比较字段:"+joinFields+" 已有数量为:"+targetDocs.size()+" 新到数据量为:"+sourceDocs.size());
        if(targetDocs.size()>0 && sourceDocs.size()>0){
            if(engine.getDebug()) {
                long existNumber = 0;
                if (targetDocs != null) {
                    existNumber = targetDocs.size();
                }
                long newNumber = 0;
                if (sourceDocs != null) {
                    newNumber = sourceDocs.size();
                }
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:增量数据运算,已存在的数据量=" + existNumber + " 新到达数据量=" + newNumber);
            }
            //主要运算规则在此，采用哈希计算模式
            //1、建立老数据集Map
            HashMap<String, Document> olddocMaps = new HashMap<>();
            // Rows sharing a key overwrite each other in the map, so only the last one per key
            // takes part; the new set below behaves the same.
            for (Document tmpdoc : targetDocs){
                String keyValue = DocumentUtil.getStringByKeysIgnoreCase(tmpdoc,keyIds);
                olddocMaps.put(CommonUtil.md5(keyValue),tmpdoc);
            }
            //2、建立新进的数据
            HashMap<String,Document> newdocMaps = new HashMap<>();
            for(Document tmpdoc : sourceDocs){
                String keyValue = DocumentUtil.getStringByKeysIgnoreCase(tmpdoc,keyIds);
                newdocMaps.put(CommonUtil.md5(keyValue),tmpdoc);
            }
            List<Document> allIncrementalDataDocs = new ArrayList<>();
            //3、进行新进数据是否是增量计算
            for(String key : newdocMaps.keySet()){
               Document newdocItem = newdocMaps.get(key);
               Document oldDocItem = olddocMaps.get(key);
               if(oldDocItem==null){
                   //新增
                   ETLDataTagsUtil.setInsertDocTags(newdocItem);
                   allIncrementalDataDocs.add(newdocItem);
               }else{
                   if(!DocumentUtil.equals(newdocItem, oldDocItem, joinFields)){
                       //修改
                       ETLDataTagsUtil.setUpdateDocTags(newdocItem);
                       allIncrementalDataDocs.add(newdocItem);
                   }
                   // After the loop, olddocMaps holds exactly the old rows missing from the new
                   // set, which the next step turns into deletes.
                   olddocMaps.remove(key);//移除已比较的老数据，将老数据查分为新增和删除
               }
            }
            //进行老表存量中的删除数据计算
            if(noDeletedData.equals("Y")){
                for(String key : olddocMaps.keySet()){
                    Document delDoc = olddocMaps.get(key);
                    ETLDataTagsUtil.setDeleteDocTags(delDoc);
                    allIncrementalDataDocs.add(delDoc);
                }
            }
            if(engine.getDebug()) {
                long insertCount = ETLDataTagsUtil.getInsertCount(allIncrementalDataDocs);
                long updateCount = ETLDataTagsUtil.getUpdateCount(allIncrementalDataDocs);
                long deleteCount = ETLDataTagsUtil.getDeleteCount(allIncrementalDataDocs);
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:运算结果所有增量数据为:" + allIncrementalDataDocs.size() + " (插入:" + insertCount + " 更新:" + updateCount + " 删除:" + deleteCount + ")");
            }
            // Both inputs are emptied, but the tagged documents in the result are the same objects
            // they held.
            targetDocs.clear();
            sourceDocs.clear();
            return allIncrementalDataDocs;
        }else {
            //如果新集合大小为空则返回目标表的集合，但数据都是删除状态
            if(sourceDocs.size()==0) {
                // With nothing arriving, every existing row is a delete when deletes are wanted;
                // otherwise the emptied target list is returned.
                if(noDeletedData.equals("Y")) {
                    //序列化为被删除的数据
                    ETLDataTagsUtil.setDeleteDocTags(targetDocs);
                }else{
                    //清空存量数据
                    targetDocs.clear();
                }
                return targetDocs;
            }else if(targetDocs.size()==0){
                //如果目标集合大小为0，则全部是新增
                ETLDataTagsUtil.setInsertDocTags(sourceDocs);
                // With no existing rows every arrival is an insert, returned in the same list it
                // came in.
                return sourceDocs;
            }
        }
        return new ArrayList<>();
    }

}
