/*
 * Splits one field of every row into several new columns, by a literal separator or by a regular
 * expression. Pieces are assigned in order to the columns listed in tableColumns, and a blank or
 * missing piece takes that column's defaultValue. The source field is removed when
 * deleteSourceFieldId is "1", the default. The changed rows are written back to indoc's data key,
 * then endNode saves the node instance and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/***
 *    Title: ETL
 *    Description: 单列拆分为多列
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.fieldToColumnsNode", beanName = "单列拆分为多列", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLFieldToColumnsNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");
        String fieldId = DocumentUtil.getString(modelNodeDoc, "fieldId");
        String regularExpression = DocumentUtil.getString(modelNodeDoc, "regularExpression", "0");
        String deleteSourceFieldId = DocumentUtil.getString(modelNodeDoc, "deleteSourceFieldId", "1");
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            //创建一个流程节点实例
            insNode = new ETLProcessNodeInstanceEntry();
        }
        List<Document> dataDocs = engine.getData(indoc);
        Iterator<Document> it = dataDocs.iterator();
        while (it.hasNext()) {
            Document dataDoc = it.next();
            String value = DocumentUtil.getString(dataDoc, fieldId);
            String[] valueArray;
            // regularExpression "0" is the default and treats symbol literally; any other value
            // makes it a pattern for String.split, which drops trailing empty pieces.
            if (regularExpression.equals("0")) {//根据分隔符拆分，支持换行符
                if (symbol.equalsIgnoreCase("line.separator")) {
                    // The special symbol "line.separator" splits on the platform line ending.
                    // StringUtils.split treats each of its characters as a separator and drops
                    // empty pieces, so blank lines do not take up a column.
                    valueArray = StringUtils.split(value, System.getProperty("line.separator"));
                } else {
                    // Empty pieces between separators are kept here, so positions stay aligned:
                    // "1,,3" split on "," gives "1", "", "3".
                    valueArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, symbol);
                }
            } else {//正则拆分
                valueArray = value.split(symbol);
            }
            int i = 0;
            for (Document colDoc : tableColumnDocs) {
                String colId = colDoc.getString("colId");
                String defaultValue = colDoc.getString("defaultValue");
                String fieldValue = "";
                // Columns beyond the number of pieces get an empty value and so fall back to their
                // default, and pieces beyond the columns are ignored. With four columns and
                // "1,,3", the second and fourth columns get their defaults.
                if (i < valueArray.length) {
                    fieldValue = valueArray[i];
                }
                if (StringUtils.isBlank(fieldValue)) {
                    fieldValue = defaultValue;
                }
                dataDoc.put(colId, fieldValue);
                i++;
            }
            // Removal happens after the new columns are written, so a column whose id equals the
            // source field would be removed as well.
            if (deleteSourceFieldId.equals("1")) {
                dataDoc.remove(fieldId);
            }
        }
        // Writing the list back makes indoc carry the split rows to the next node.
        indoc.put(ETLConstantUtil.DATAKEY, dataDocs);
        //设置节点的起始状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        //保存实例节点
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }

}
