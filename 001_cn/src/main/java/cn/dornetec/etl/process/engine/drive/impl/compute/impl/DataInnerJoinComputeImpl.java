/*
 * Inner-joins docs_a with docs_b on the node's joinCondition. The b rows are first indexed in a
 * hash map by join key, and then each a row probes that map. A matched a row receives the
 * configured b columns, and extra matches add extra copies of the row. Unmatched a rows are
 * removed. docs_a is returned changed in place and docs_b is emptied. If either list is empty,
 * both lists are cleared and a new empty list is returned.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseComputeEngine;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>Title: DataInnerJoinComputeImpl </p>
 * <p>Description: 内关联数据计算过程 </p>
 */
@BeanConfig(appId = "etl", beanId = "DataInnerJoinComputeImpl",
        beanName = "InnerJoin节点运算规则", beanType = "Service",
        autowired = true, singleton = true, hotMode = true)
public class DataInnerJoinComputeImpl implements IETLBaseComputeEngine {

    @Override
    public List<Document> compute(IETLBaseProcessEngine engine, Document modelNodeDoc, List<Document> docs_a, List<Document> docs_b) throws Exception {
        // A blank condition is rejected before any rows are touched. The condition must also
        // contain "=", which the split below checks.
        String joinCondition = modelNodeDoc.getString("joinCondition");
        String tableColumns_b = modelNodeDoc.getString("tableColumns_b");
        List<Document> tableColumns_b_arraydoc = JsonUtil.jsonArray2docs(tableColumns_b);
        List<String> joinFieldsArray_b = new ArrayList<String>();
        for(Document doc_b:tableColumns_b_arraydoc) {
            joinFieldsArray_b.add(doc_b.getString("colId"));
        }
        if(StringUtils.isBlank(joinCondition)) {
            throw new Exception("运算条件不能为空，只支持a.userId=b.userid格式");
        }
        ETLProcessDebugLogUtil.log(engine,"调试","提示:进行innerjoin运算,已存在A数据集合为:"+docs_a.size()+",新到达B集合为:"+docs_b.size());

        String[] tmpJoinFields = joinCondition.split("=");
        if(tmpJoinFields.length<2) {
            throw new Exception("运算条件错误，只支持a.userId=b.userid格式");
        }

        if(docs_a.size()>0&&docs_b.size()>0) {
            // The parser returns one entry holding all fields for an AND condition, or one entry
            // per term for an OR condition.
            List<Document> conditionDocs = ConditionParserUtil.getConditionFieldKeys(joinCondition);
            // The b rows are indexed by join key value. In OR mode each b row is added once per
            // condition, and the map key combines the condition position with the value.
            HashMap<String,List<Document>> bDocMap = new HashMap<String,List<Document>>(docs_b.size());
            for (Document bdoc : docs_b) {
                for(Document conditionDoc:conditionDocs) {
                    List<String> bFieldIds = conditionDoc.getList("bFieldIds",String.class);
                    // The key is prefixed with the condition's position, so equal values under
                    // different OR terms fall into different buckets.
                    String bFieldValue = joinKey(conditionDocs.indexOf(conditionDoc), DocumentUtil.getStringIgnoreCase(bdoc, bFieldIds));
                    List<Document> bdocs = bDocMap.get(bFieldValue);
                    if (bdocs == null) {
                        bdocs = new ArrayList<Document>();
                    }
                    // Duplicate keys collect every matching b row in one bucket list, in docs_b
                    // order.
                    bdocs.add(bdoc);
                    bDocMap.put(bFieldValue, bdocs);
                }
            }

            List<Document> copyDocs = new ArrayList<Document>();
            Iterator<Document> it = docs_a.iterator();
            while(it.hasNext()) {
                Document adoc = it.next();
                boolean hasContainsFlag = false;
                // Conditions are tried in order, and the break at the end stops at the first one
                // that finds a bucket. For example, with "a.id=b.id or a.userId=b.userId", an a
                // row matching on id is never joined on userId.
                for(Document conditionDoc:conditionDocs) {
                    List<String> aFieldIds = conditionDoc.getList("aFieldIds",String.class);
                    String aFieldValue = joinKey(conditionDocs.indexOf(conditionDoc), DocumentUtil.getStringIgnoreCase(adoc,aFieldIds));
                    List<Document> bdocs = bDocMap.get(aFieldValue);
                    // If this condition has no bucket, the next condition is tried. An a row with
                    // no match on any condition is removed below.
                    if(bdocs==null){
                        continue;
                    }
                    // A single match fills the a row in place, and no copy is made.
                    if(bdocs.size()==1) {
                        for (String fdName : joinFieldsArray_b) {
                            adoc.put(fdName, DocumentUtil.getIgnoreCase(bdocs.get(0), fdName));
                        }
                    } else {
                        // With several matches the a row takes the first b row's columns, and each
                        // further b row becomes a copy built from the pre-join snapshot. For
                        // example, 3 matches leave 1 updated row plus 2 appended copies.
                        Document newCopyADoc = new Document();
                        newCopyADoc.putAll(adoc);
                        int i = 0;
                        for(Document bdoc:bdocs){
                            if(i==0) {
                                for (String fdName : joinFieldsArray_b) {
                                    adoc.put(fdName, DocumentUtil.getIgnoreCase(bdoc, fdName));
                                }
                            } else {
                                Document newadoc = new Document();
                                newadoc.putAll(newCopyADoc);
                                for (String fdName : joinFieldsArray_b) {
                                    newadoc.put(fdName, DocumentUtil.getIgnoreCase(bdoc, fdName));
                                }
                                copyDocs.add(newadoc);
                            }
                            i ++;
                        }
                    }
                    hasContainsFlag = true;
                    break;
                }
                if(!hasContainsFlag) {
                    // Removing through the iterator keeps the iteration valid while docs_a
                    // shrinks.
                    it.remove();
                }
            }
            // Copies are appended after the loop, so they are never probed or removed themselves.
            docs_a.addAll(copyDocs);
            docs_b.clear();
            return docs_a;
        } else  {
            // An inner join with an empty side has no rows, so both inputs are emptied.
            docs_a.clear();
            docs_b.clear();
            return new ArrayList<Document>();
        }
    }

    /**
     * A null value gives a key made of the index alone, such as "0", while a value gives "0:42".
     * As a result, a and b rows whose values are both null share the key "0" and match each other.
     */
    private static String joinKey(int conditionIndex, String value) {
        return value == null ? String.valueOf(conditionIndex) : conditionIndex + ":" + value;
    }
}
