/*
 * Pairs every row of docs_a with every row of docs_b, copying into each pair only the b columns
 * listed in the node's tableColumns_b setting. docs_a is changed in place and returned. Its
 * original rows take the first b row's values, and the extra combinations are appended after them.
 * When either list is empty, no pairing is done and b's rows are simply appended to a.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseComputeEngine;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * <p>Title: DataCartesianJoinComputeImpl </p>
 * <p>Description: 笛卡尔积计算逻辑</p>
 */
@BeanConfig(appId = "etl", beanId = "DataCartesianJoinComputeImpl",
        beanName = "笛卡尔积节点运算规则", beanType = "Service",
        autowired = true, singleton = true, hotMode = true)
public class DataCartesianJoinComputeImpl implements IETLBaseComputeEngine{

    @Override
    public List<Document> compute(IETLBaseProcessEngine engine, Document modelNodeDoc,
                                  List<Document> docs_a, List<Document> docs_b) throws Exception {
        // tableColumns_b is a JSON array string. The colId of each entry names one b field to copy
        // into the result.
        String tableColumns_b = modelNodeDoc.getString("tableColumns_b");
        List<Document> tableColumns_b_arraydoc = JsonUtil.jsonArray2docs(tableColumns_b);
        List<String> joinFieldsArray_b = new ArrayList<String>();
        for(Document doc_b:tableColumns_b_arraydoc) {
            joinFieldsArray_b.add(doc_b.getString("colId"));
        }
        ETLProcessDebugLogUtil.log(engine,"调试","提示:进行笛卡尔积运算,已存在数据集合为:"+docs_a.size()+",新到达集合为:"+docs_b.size());

        // If either side is empty, docs_b is appended to docs_a. When a is empty the result is b's
        // rows, and when b is empty a is returned unchanged.
        if(docs_a.size()>0&&docs_b.size()>0) {
            List<Document> copyDocs = new ArrayList<Document>();
            for(Document adoc:docs_a) {
                // A shallow snapshot of the a row is taken before the first b row writes into it.
                // This lets later combinations start from the a row's original fields, not from
                // the first b row's values.
                Document newCopyADoc = new Document();
                newCopyADoc.putAll(adoc);
                int i = 0;
                for(Document bdoc:docs_b){
                    // The first b row fills the a row in place, and each later b row produces a
                    // new document. For example, with 2 a rows and 3 b rows, the 2 original rows
                    // are updated and 4 copies are added, giving 6 rows.
                    if(i==0) {
                        for (String fdName : joinFieldsArray_b) {
                            // The value is found in the b row by field name ignoring case, but it
                            // is stored under the name exactly as configured.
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
            // Copies are added only after the loop, so docs_a is not grown while it is being
            // iterated.
            docs_a.addAll(copyDocs);
        } else  {
            docs_a.addAll(docs_b);
        }
        return docs_a;
    }
}
