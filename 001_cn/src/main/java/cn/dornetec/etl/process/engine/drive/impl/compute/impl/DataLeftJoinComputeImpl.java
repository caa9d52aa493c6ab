/*
 * Performs a left join of two document lists for an ETL compute node, keeping every A row and
 * copying the configured B columns onto it from matching B rows. B is first indexed in a hash map
 * keyed by condition position and join value. Each A row then probes that map condition by
 * condition. A single match is merged into the A row in place. Several matches merge the first
 * into the A row and add a copy of the original A row for each further match. The A list itself is
 * mutated and returned.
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
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",
        beanId = "DataLeftJoinComputeImpl",
        beanName = "Leftjoin节点运算规则",
        beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class DataLeftJoinComputeImpl implements IETLBaseComputeEngine {

    @Override
    public List<Document> compute(IETLBaseProcessEngine engine, Document modelNodeDoc, List<Document> docs_a, List<Document> docs_b) throws Exception {
        //1、以A节点数据为主表 将B节点的关联字段内容 全部文档化
        String joinCondition = modelNodeDoc.getString("joinCondition");
        String tableColumns_b = modelNodeDoc.getString("tableColumns_b");
        // A nullMerge of "1" also indexes B rows whose join value is empty, so A rows with an
        // empty value can match them; any other value, null included, keeps empty values out of
        // the index.
        String nullMerge = modelNodeDoc.getString("nullMerge");
        // Only the colId fields listed here are copied from a matching B row onto the A row.
        List<Document> tableColumns_b_arraydoc = JsonUtil.jsonArray2docs(tableColumns_b);
        List<String> joinFieldsArray_b = new ArrayList<>();
        for (Document doc_b : tableColumns_b_arraydoc){
            joinFieldsArray_b.add(doc_b.getString("colId"));
        }

        // A blank condition ends the node with a null result after logging, not with an exception.
        if(StringUtils.isBlank(joinCondition)){
            ETLProcessDebugLogUtil.log(engine,"错误","运算条件不能为空!");
            return null;
        }else{
            ETLProcessDebugLogUtil.log(engine,"调试","提示:进行leftjoin运算,已存在数据集合为:"+docs_a.size()+",新到达集合为:"+docs_b.size());
        }
        // The split only checks that an "=" is present; the field pairs themselves are parsed from
        // the full condition below.
        String[] tmpJoinFields = joinCondition.split("=");
        if(tmpJoinFields.length<2){
            throw new Exception("运算条件错误，只支持a.userId=b.userid格式");
        }
        // If either side is empty the join is skipped and A comes back unchanged, so an empty B
        // still yields every A row.
        if(docs_a.size()>0 && docs_b.size()>0){
            //将A/B的关联字段值和数据体建立Map哈希结构关系，进行关联匹配计算
            List<Document> conditionDocs = ConditionParserUtil.getConditionFieldKeys(joinCondition);

            //1、建立B表对象数据Map，以B表字段集合为数据Map的key
            HashMap<String, List<Document>> bDocMap = new HashMap<>(docs_b.size());
            for(Document bdoc : docs_b){
                for(Document conditionDoc : conditionDocs){
                    List<String> bFieldIds = conditionDoc.getList("bFieldIds",String.class);
                    String bFieldValue = DocumentUtil.getStringIgnoreCase(bdoc,bFieldIds);
                    // Keyed by condition position and value, so OR conditions never match across fields.
                    String bKey = conditionDocs.indexOf(conditionDoc) + ":" + bFieldValue;
                    List<Document> bdocs = bDocMap.get(bKey);
                    if(bdocs == null){
                        bdocs = new ArrayList<>();
                    }
                    bdocs.add(bdoc);
                    // When the value is empty and nullMerge is not "1", the new list is discarded,
                    // so this B row cannot be reached through this condition but may still be
                    // indexed under another one.
                    if(Objects.equals(nullMerge,"1")){
                        bDocMap.put(bKey,bdocs);
                    }else{
                        if(!bFieldValue.isEmpty()){
                            bDocMap.put(bKey,bdocs);
                        }
                    }
                }
            }

            List<Document> copyDocs = new ArrayList<>();
            //2、开始计算匹配结果数据集合结果数据集
            for(Document adoc:docs_a){
                // Conditions are tried in order, and the break makes the first one with a present
                // key decide the match; an A row matching none keeps its own fields only.
                for(Document conditionDoc : conditionDocs){
                    List<String> aFieldIds = conditionDoc.getList("aFieldIds",String.class);
                    String aFieldValue = DocumentUtil.getStringIgnoreCase(adoc,aFieldIds);
                    List<Document> bdocs = bDocMap.get(conditionDocs.indexOf(conditionDoc) + ":" + aFieldValue);
                    if(bdocs!=null){
                        if(bdocs.size()==1){
                            //可以直接融合
                            for(String fdName : joinFieldsArray_b){
                                adoc.put(fdName,DocumentUtil.getIgnoreCase(bdocs.get(0),fdName));
                            }
                            break;
                        }else{
                            //说明需要多扩充行数
                            Document newCopyADoc = new Document();
                            // The snapshot is taken before any B row is merged, so copies start
                            // from A's own fields. E.g. one A row with two B matches gives the
                            // enriched A row plus one copy carrying the second B row's columns.
                            newCopyADoc.putAll(adoc);
                            int i = 0;
                            for(Document bdoc : bdocs){
                                if(i==0) {
                                    //直接融合
                                    for (String fdName : joinFieldsArray_b) {
                                        adoc.put(fdName, DocumentUtil.getIgnoreCase(bdoc, fdName));
                                    }
                                }else{
                                    //需要copy进行扩充的数据结果
                                    Document newadoc = new Document();
                                    newadoc.putAll(newCopyADoc);
                                    for (String fdName : joinFieldsArray_b) {
                                        newadoc.put(fdName, DocumentUtil.getIgnoreCase(bdoc, fdName));
                                    }
                                    copyDocs.add(newadoc);
                                }
                                i++;
                            }
                            break;
                        }
                    }
                }
            }
            // Copies go after all A rows, not beside the row they came from.
            docs_a.addAll(copyDocs);
        }//A结果集和B结果集有数据
        return docs_a;
    }

}
