/*
 * Removes or merges rows whose chosen compare columns hold the same values. Compare columns come
 * from the node's tableColumns JSON where compareFlag is true. Each row's values for them are read
 * case-insensitively, hashed with MD5 and looked up in a map of first-seen rows. In mode "1" the
 * losing row of each duplicate pair is flagged and dropped in a second pass; in mode "2" the later
 * row's other fields are folded into the first row and the later row is removed at once. endNode
 * then saves the node instance and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DocumentsSortUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/***
 *    Title: ETL
 *    Description: 数据去重
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.duplicateValueNode", beanName = "数据去重合并", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDuplicateValueNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String tableColumns = modelNodeDoc.getString("tableColumns");
        String actionType = DocumentUtil.getString(modelNodeDoc, "actionType", "1");//1=去除重复行，2=合并重复行中不同值的字段
        String separator = DocumentUtil.getString(modelNodeDoc, "separator", ",");
        String joinType = DocumentUtil.getString(modelNodeDoc, "joinType", "1");
        String orderFieldId = DocumentUtil.getString(modelNodeDoc, "orderFieldId");
        //设置排序方向,true为正序
        boolean orderDirection = DocumentUtil.getString(modelNodeDoc, "orderDirection", "ASC").equalsIgnoreCase("ASC");

        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            //创建一个流程节点实例
            insNode = new ETLProcessNodeInstanceEntry();
        }

        List<Document> dataDocs = engine.getData(indoc);
        // Nothing is changed when no columns are configured or no rows arrived; the node still
        // passes the data on.
        if (StringUtils.isNotBlank(tableColumns) && dataDocs.size() > 0) {
            List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
            List<String> compareFiledIds = new ArrayList<>();
            for (Document colDoc : tableColumnDocs) {
                String coldId = colDoc.getString("colId");
                boolean compareFlag = colDoc.getBoolean("compareFlag", false);
                if (compareFlag) {
                    compareFiledIds.add(coldId);
                }
            }
            //找出重复的数据行
            if (compareFiledIds.size() > 0) {
                Map<String, Document> uniqueRowValues = new HashMap<>();
                Iterator<Document> docsIt = dataDocs.iterator();
                while (docsIt.hasNext()) {
                    Document doc = docsIt.next();
                    // The key joins all compare field values into one string, so rows match only
                    // when every compare field matches.
                    String fdvalue = DocumentUtil.getStringByKeysIgnoreCase(doc, StringUtils.join(compareFiledIds, ","));
                    // Hashing keeps map keys short, and rows with equal value strings always land
                    // on the same key.
                    String md5value = CommonUtil.md5(fdvalue);
                    if (uniqueRowValues.containsKey(md5value)) {
                        // actionType 1 sorts the pair by orderFieldId and flags the second. The
                        // flagged row may be the earlier one, which this iterator can no longer
                        // remove, so removal waits for the sweep below. The map keeps the
                        // surviving row, so a third duplicate is compared against it.
                        if (actionType.equals("1")) {
                            List<Document> duplicateDocs = new ArrayList<>();
                            duplicateDocs.add(uniqueRowValues.get(md5value));
                            duplicateDocs.add(doc);
                            //按排序ID字段排序
                            DocumentsSortUtil.sort(duplicateDocs, orderDirection, new String[]{orderFieldId});
                            // After sorting, the row at index 1 is flagged, so the row that sorts
                            // first by orderFieldId in the chosen direction survives.
                            duplicateDocs.get(1).put("P_DUPLICATE_DEL_FLAG", 1);//移除第二个
                            uniqueRowValues.put(md5value, duplicateDocs.get(0));
                        } else if (actionType.equals("2")) {
                            // In mode "2" the first-seen row is the merge target and keeps growing
                            // as more duplicates arrive.
                            Document firstDoc = uniqueRowValues.get(md5value);
                            for (String fieldId : doc.keySet()) {
                                // Compare fields already match between the two rows, so only the
                                // other fields are merged.
                                if (!compareFiledIds.contains(fieldId)) {
                                    String firstValue = DocumentUtil.getString(firstDoc, fieldId);
                                    String newValue = DocumentUtil.getString(doc, fieldId);
                                    // joinType "2" appends every value, even repeated ones;
                                    // otherwise only differing values are appended. With separator
                                    // ",", a first tag "x" and later tags "y","y" become "x,y" and
                                    // then "x,y,y", because the second "y" is compared with the
                                    // grown "x,y".
                                    if (!firstValue.equals(newValue) || joinType.equals("2")) {
                                        firstValue = firstValue + separator + newValue;
                                        firstDoc.put(fieldId, firstValue);
                                    }
                                }
                            }
                            // Removing through the iterator lets the list shrink during the loop
                            // without a concurrent-modification failure.
                            docsIt.remove();//移除当前文档
                        }
                    } else {
                        uniqueRowValues.put(md5value, doc);
                    }
                }
            }
            //移除所有已标记删除的行
            Iterator<Document> docsIt = dataDocs.iterator();
            while (docsIt.hasNext()) {
                Document doc = docsIt.next();
                if (doc.containsKey("P_DUPLICATE_DEL_FLAG")) {
                    docsIt.remove();//移除当前文档
                }
            }
        }
        //设置节点的起始状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        //保存实例节点
        saveInsNodes(engine, insNode);
        // Routes onward when asked; otherwise "1" halts the flow here.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }

}
