/*
 * Splits one configured field of every incoming row into several rows, one row per piece, and can
 * write a sequence number into another field. startNode reads the split settings from the node
 * model and rebuilds the row list. It stores the new list back into the input document, marks the
 * node started and hands off to endNode. endNode saves the node instance and routes to the next
 * node. The node instance is loaded for the current transaction, or created empty when none
 * exists.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/***
 * 单个字段值拆分为多行
 */
@BeanConfig(appId = "etl",
beanId = "etl.drive.fieldToRowsNode",
beanName = "单个字段值拆分为多行",
beanType = "Service",
autowired = true,
singleton = true,
hotMode = true)
public class ETLFieldToRowsNode extends AbsETLBaseNodeDrive {



    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

        String nodeId = modelNodeDoc.getString("pNodeId");
        String symbol= DocumentUtil.getString(modelNodeDoc, "symbol");
        String fieldId= DocumentUtil.getString(modelNodeDoc, "fieldId");
        String restSeqNo= DocumentUtil.getString(modelNodeDoc, "restSeqNo");
        String seqFieldId= DocumentUtil.getString(modelNodeDoc, "seqFieldId");
        // When regularExpression is absent the mode defaults to "0", the literal-separator mode.
        // "2" runs a configured rule, and any other value treats symbol as a regular expression.
        String regularExpression= DocumentUtil.getString(modelNodeDoc, "regularExpression", "0");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }

        //处理数据
        List<Document> newDataDocs = new ArrayList<>();
        List<Document> dataDocs = engine.getData(indoc);
        Iterator<Document> it = dataDocs.iterator();
        // x numbers output rows across the whole batch and never resets, while r restarts at 1 for
        // each input row. restSeqNo "1" writes r, "2" writes x, and any other value writes no
        // sequence field.
        int x=1;
        while (it.hasNext()) {
            int r=1;
            Document dataDoc = it.next();
            String value = DocumentUtil.getString(dataDoc, fieldId);
            // A blank value keeps the row unsplit, but it still uses one number from both
            // counters, so global numbering stays continuous.
            if(StringUtils.isBlank(value)) {
                newDataDocs.add(dataDoc);
                if(restSeqNo.equals("1")) {//每行内重新编号
                    dataDoc.put(seqFieldId, r);
                }else if(restSeqNo.equals("2")) {//全局连续编号
                    dataDoc.put(seqFieldId, x);
                }
                r++;
                x++;
                continue;
            }
            String[] valueArray = null;
            if(regularExpression.equals("0")) {
                if(symbol.equalsIgnoreCase("line.separator")){
                    // StringUtils.split treats each character of the separator as a delimiter and
                    // drops empty tokens, so "\r\n" and blank lines produce no empty rows.
                    valueArray = StringUtils.split(value, System.getProperty("line.separator"));
                }else{
                    // Empty tokens are kept here: "a,,b" with symbol "," gives "a", "" and "b",
                    // which become three output rows.
                    valueArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, symbol);
                }
            }else if(regularExpression.equals("2")){
                String splitResult = ETLProcessNodeCommonUtil.runRule(engine, modelNodeDoc, value, dataDoc, fieldId, null);
                // The rule's output is always split on commas, whatever symbol holds.
                valueArray = splitResult.split(",");
            }else {
                // symbol is used as a regex pattern here, and String.split drops trailing empty
                // tokens.
                valueArray = value.split(symbol);
            }
            int i = 0;
            for (String valueItem : valueArray){
                // The first piece overwrites the field in the original row and reuses that row, so
                // a row that yields one piece is never copied.
                if (i == 0) {
                    dataDoc.put(fieldId, valueItem);
                    newDataDocs.add(dataDoc);
                    if(restSeqNo.equals("1")) {//每行内重新编号
                        dataDoc.put(seqFieldId, r);
                    }else if(restSeqNo.equals("2")) {//全局连续编号
                        dataDoc.put(seqFieldId, x);
                    }
                } else {
                    Document newdoc = new Document();
                    // The copy is shallow, so nested values stay shared with the original row.
                    // Example: "a,b,c" with restSeqNo "1" gives rows numbered 1, 2 and 3, and the
                    // next input row restarts at 1.
                    newdoc.putAll(dataDoc);
                    newdoc.put(fieldId, valueItem);
                    newDataDocs.add(newdoc);
                    if(restSeqNo.equals("1")) {//每行内重新编号
                        newdoc.put(seqFieldId, r);
                    }else if(restSeqNo.equals("2")) {//全局连续编号
                        newdoc.put(seqFieldId, x);
                    }
                }
                i++;
                r++;
                x++;
            }
        }
        // The rebuilt list replaces the incoming data before the status is set and the next node
        // is reached.
        indoc.put(ETLConstantUtil.DATAKEY, newDataDocs);
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);

        // startNode always passes true, so this node always routes onward.
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }else {
            return "1";
        }
    }
}
