/*
 * Computes inserts, updates and deletes for one batch of arriving documents. Here the existing
 * side is a map from joined key string to a stored comparison hash, not a list of documents. That
 * map and an input document are read from the first element of the target list. Each arriving row
 * is looked up by its raw joined key, and the MD5 of its key plus comparison fields is checked
 * against the stored hash. Keys left in the map are emitted as key-only delete documents only once
 * the engine reports the data stream finished.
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
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",
        beanId = "IncrementPageDataNodeCompute",
        beanName = "增量节点运算规则",
        beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class IncrementPageDataNodeComputeImpl implements IETLBaseComputeEngine {

    @Override
    public List<Document> compute(IETLBaseProcessEngine engine, Document modelNodeDoc,
                                  List<Document> tmptargetDocs, List<Document> newSourceDocs) throws Exception {
        String notDeletedData = DocumentUtil.getString(modelNodeDoc,"noDeletedData","Y");
        String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns","[]");
        List<Document> tableColumnConfigs = JsonUtil.jsonArray2docs(tableColumns);
        // Key fields come first, then comparison fields, in configuration order with duplicates
        // dropped. The new hash covers this whole list, so a stored hash matches only if it was
        // built from the same fields in the same order.
        LinkedHashSet<String> allSelectFields = new LinkedHashSet<>();
        List<String> primaryKeyIds = new ArrayList<>();
        for (Document columnConfigEntry : tableColumnConfigs){
            String fieldId = columnConfigEntry.getString("colId");
            boolean primaryKey = columnConfigEntry.getBoolean("primaryKey",false);
            boolean joinField = columnConfigEntry.getBoolean("joinField",false);
            if(primaryKey){
                primaryKeyIds.add(fieldId);
                allSelectFields.add(fieldId);
            }else if(joinField){
                allSelectFields.add(fieldId);
            }
        }
        String joinFields = StringUtils.join(allSelectFields,",");
        String keyIdsStr = StringUtils.join(primaryKeyIds,",");

        // An empty target list fails at this get(0), and a missing map fails at the size call
        // below.
        HashMap<String,String> targetCodesMap  = (HashMap<String, String>) tmptargetDocs.get(0).get("targetCodesMap");
        Document indoc = (Document) tmptargetDocs.get(0).get("indoc");

        ETLProcessDebugLogUtil.log(engine,"调试","准备进行分批增量运算,增量比较字段:"+joinFields+" 当前目标表数量为:"+targetCodesMap.size()+" 新到数据量为:"+newSourceDocs.size());
        if(targetCodesMap.size()>0){
           //建立新增数据集合
            HashMap<String,Document> newdocMaps = new HashMap<>();
            for(Document tmpdoc : newSourceDocs){
                // Keyed by the raw joined key, not its hash, because targetCodesMap is looked up
                // with that same string; a later row with an equal key replaces an earlier one.
                String keyValue = DocumentUtil.getStringByKeysIgnoreCase(tmpdoc,keyIdsStr);
                newdocMaps.put(keyValue,tmpdoc);
            }
            List<Document> allIncrementalDataDocs = new ArrayList<>();
            //3、进行新进数据是否是增量计算
            for(String newkey : newdocMaps.keySet()){
                Document newdocItem = newdocMaps.get(newkey);
                String targetCompareValue = targetCodesMap.get(newkey);
                if(targetCompareValue == null){
                    //新增
                    ETLDataTagsUtil.setInsertDocTags(newdocItem);
                    allIncrementalDataDocs.add(newdocItem);
                }else{
                    String newCompareValue = CommonUtil.md5(DocumentUtil.getStringByKeysIgnoreCase(newdocItem,joinFields));
                    if(!targetCompareValue.equals(newCompareValue)){
                        //修改
                        ETLDataTagsUtil.setUpdateDocTags(newdocItem);
                        allIncrementalDataDocs.add(newdocItem);
                    }
                    // The removal changes the map held by the first target document, so keys
                    // matched here stay removed for any later call given that same document.
                    if(notDeletedData.equals("Y")){
                        targetCodesMap.remove(newkey);//移除已比较的老数据，将老数据查分为新增和删除
                    }
                }
            }
            //获取是否全部分批数据已读完标志
            String readEndFlag = engine.getDataEndFlag(indoc);
            ETLProcessDebugLogUtil.log(engine,"调试","数据流完成标识:"+readEndFlag);
            // A key still in the map may yet arrive in a later batch, so deletes wait for the end
            // flag "1". E.g. a key never seen in any batch is emitted as a delete only on the
            // final call.
            if(notDeletedData.equals("Y")  && readEndFlag.equals("1")){
                for (String keyValue : targetCodesMap.keySet()) {
                    Document delDoc = new Document();
                    int x= 0;
                    // Key fields are rebuilt by splitting on ",": "7,A" with keys id and org gives
                    // {id:"7", org:"A"}, as strings; the last key field keeps any further commas.
                    // Delete docs carry only key fields.
                    String[] keyValueArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(keyValue,",",primaryKeyIds.size());
                    for(String keyId : primaryKeyIds){
                        delDoc.put(keyId,keyValueArray[x]);
                        x++;
                    }
                    ETLDataTagsUtil.setDeleteDocTags(delDoc);
                    allIncrementalDataDocs.add(delDoc);
                }
            }
            if(engine.getDebug()) {
                long insertCount =  ETLDataTagsUtil.getInsertCount(allIncrementalDataDocs);
                long updateCount = ETLDataTagsUtil.getUpdateCount(allIncrementalDataDocs);
                long deleteCount = ETLDataTagsUtil.getDeleteCount(allIncrementalDataDocs);
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:分批增量计算结果为:" + allIncrementalDataDocs.size() + " (插入:" + insertCount + " 更新:" + updateCount + " 删除:" + deleteCount + ")");
            }
            // Only the arriving list is cleared; the target list and its map are left in place.
            newSourceDocs.clear();
            return allIncrementalDataDocs;
        }else {
            //如果新集合大小为空则没有增量数据
            if(newSourceDocs.size()==0) {
                return new ArrayList<>();
            }else if(targetCodesMap.size()==0){
                //如果目标集合大小为0，则全部是新增
                ETLDataTagsUtil.setInsertDocTags(newSourceDocs);
                // With an empty map, every arriving row is an insert and no deletes are produced,
                // whatever the end flag.
                return newSourceDocs;
            }
        }
        return new ArrayList<>();
    }

}
