/*
 * Applies one transform, chosen by the string code dataType, to the data rows using the DES, AES,
 * SM4, Base64, UTF-8, MD5 and Sm3Util helpers. With dataRange "1", each listed column of each row
 * is transformed in place. With dataRange "2", the whole row list is handled as one JSON text: it
 * is either packed into a single row holding a body field or unpacked from the body of the first
 * row. startNode then records the status and calls endNode, which saves the instance node and
 * routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.algorithm.COREAESUtil;
import cn.dornetec.framework.core.util.algorithm.COREDESUtil;
import cn.dornetec.framework.core.util.algorithm.sm.sm3.Sm3Util;
import cn.dornetec.framework.core.util.algorithm.sm.sm4.SM4Utils;

import java.util.List;

import org.bson.Document;

/**
 * 加解密算法节点的实现类
 *
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataCryptNode", beanName = "数据加解密节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDataCryptNode extends AbsETLBaseNodeDrive {

    /**
     * 启动节点的具体执行实现类
     *
     * @param engine 引擎接口类
     * @param modelNodeDoc 模型节点的文档
     * @param indoc 输入参数
     * @param params 参数
     * @param assertFlag 调试标识
     * @return 节点的执行结果
     *
     * @throws Exception
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        //dataRange: 1 对字段加解密, 2 对整行数据加解密
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        String dataType = modelNodeDoc.getString("dataType");
        // The same password serves as the key for the DES, AES and SM4 codes; the Base64, UTF-8,
        // MD5 and Sm3Util codes do not pass it.
        String password = modelNodeDoc.getString("password");
        // dataRange and dataType are compared by calling equals on the value read, so both keys
        // must be present; a dataRange other than "1" or "2" leaves the data untouched.
        String dataRange = modelNodeDoc.getString("dataRange");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        List<Document> dataDocs = indoc.getList(ETLConstantUtil.DATAKEY, Document.class);
        List<Document> tableColumnDocs = JsonUtil.jsonArray2docs(tableColumns);
        // In field mode the changes are made on the row documents themselves, so nothing is put
        // back into indoc afterwards.
        if (dataRange.equals("1")) {
            for (Document dataDoc : dataDocs) {
                for (Document colDoc : tableColumnDocs) {
                    String colId = colDoc.getString("colId");
                    // Each listed column is read as a string and always written back, so a
                    // dataType with no matching branch still rewrites the column with the value
                    // DocumentUtil.getString returned.
                    String value = DocumentUtil.getString(dataDoc, colId);
                    if (dataType.equals("1")) {   //DES加密
                        value = COREDESUtil.encrypt(value, password);
                    } else if (dataType.equals("2")) {   //DES解密
                        value = COREDESUtil.decryptor(value, password);
                    } else if (dataType.equals("3")) {
                        value = COREAESUtil.encryptAES(value, password);
                    } else if (dataType.equals("4")) {
                        value = COREAESUtil.decryptAES(value, password);
                    } else if (dataType.equals("5")) {
                        value = CommonUtil.enBase64(value);
                    } else if (dataType.equals("6")) {
                        value = CommonUtil.unBase64(value);
                    } else if (dataType.equals("7")) {   //md5摘要
                        value = CommonUtil.md5(value);
                    } else if (dataType.equals("8")) {
                        value = CommonUtil.encodeUtf8(value);
                    } else if (dataType.equals("9")) {
                        value = CommonUtil.decodeUtf8(value);
                    } else if (dataType.equals("10")) {
                        value = Sm3Util.encrypt(value);
                    } else if (dataType.equals("11")) {
                        value = SM4Utils.strEncode(value, password);
                    } else if (dataType.equals("12")) {

                        value = SM4Utils.strDecode(value, password);
                    }
                    dataDoc.put(colId, value);
                }
            }
        }
        else if (dataRange.equals("2")) {
            // Whole-data mode example: two rows under code 3 become one row {body: AES text of
            // their JSON array}, and running code 4 on that output parses the body back into the
            // two rows.
            Document newdoc = new Document();
            if (dataType.equals("1")) {   //DES加密
                // Encoding branches serialize the full list to JSON, then clear and refill the
                // list taken from indoc. The single body row therefore replaces all rows, and is
                // produced even when the list was empty.
                String value = DocumentUtil.docs2Json(dataDocs);
                value = COREDESUtil.encrypt(value, password);
                newdoc.put("body", value);
                dataDocs.clear();
                dataDocs.add(newdoc);
            } else if (dataType.equals("2") && dataDocs.size() > 0) {   //DES解密
                String jsonBody = dataDocs.get(0).getString("body");
                jsonBody = COREDESUtil.decryptor(jsonBody, password);
                dataDocs = JsonUtil.jsonArray2docs(jsonBody);
            } else if (dataType.equals("3")) {
                String value = DocumentUtil.docs2Json(dataDocs);
                value = COREAESUtil.encryptAES(value, password);
                newdoc.put("body", value);
                dataDocs.clear();
                dataDocs.add(newdoc);
            } else if (dataType.equals("4") && dataDocs.size() > 0) {
                String jsonBody = dataDocs.get(0).getString("body");
                jsonBody = COREAESUtil.decryptAES(jsonBody, password);
                dataDocs = JsonUtil.jsonArray2docs(jsonBody);
            } else if (dataType.equals("5")) {
                String value = DocumentUtil.docs2Json(dataDocs);
                value = DocumentUtil.docs2Json(dataDocs);
                value = CommonUtil.enBase64(value);
                newdoc.put("body", value);
                dataDocs.clear();
                dataDocs.add(newdoc);
            } else if (dataType.equals("6") && dataDocs.size() > 0) {
                String jsonBody = dataDocs.get(0).getString("body");
                jsonBody = CommonUtil.unBase64(jsonBody);
                dataDocs = JsonUtil.jsonArray2docs(jsonBody);
            } else if (dataType.equals("7")) {   //md5摘要
                String value = DocumentUtil.docs2Json(dataDocs);
                value = CommonUtil.md5(value);
                newdoc.put("body", value);
                dataDocs.clear();
                dataDocs.add(newdoc);
            } else if (dataType.equals("8")) {
                String value = DocumentUtil.docs2Json(dataDocs);
                value = CommonUtil.encodeUtf8(value);
                newdoc.put("body", value);
                dataDocs.clear();
                dataDocs.add(newdoc);
            } else if (dataType.equals("9") && dataDocs.size() > 0) {
                String jsonBody = dataDocs.get(0).getString("body");
                jsonBody = CommonUtil.decodeUtf8(jsonBody);
                dataDocs = JsonUtil.jsonArray2docs(jsonBody);
            } else if (dataType.equals("10")) {
                String value = DocumentUtil.docs2Json(dataDocs);
                value = Sm3Util.encrypt(value);
                newdoc.put("body", value);
                dataDocs.clear();
                dataDocs.add(newdoc);
            } else if (dataType.equals("11")) {
                String value = DocumentUtil.docs2Json(dataDocs);
                value = SM4Utils.strEncode(value, password);
                newdoc.put("body", value);
                dataDocs.clear();
                dataDocs.add(newdoc);
            } else if (dataType.equals("12") && dataDocs.size() > 0) {
                String jsonBody = dataDocs.get(0).getString("body");
                jsonBody = SM4Utils.strDecode(jsonBody, password);
                dataDocs = JsonUtil.jsonArray2docs(jsonBody);
            }
            // This put is needed because the decoding branches assign a new list to dataDocs; an
            // unmatched dataType, or a decode on an empty list, puts the original list back.
            indoc.put(ETLConstantUtil.DATAKEY, dataDocs);
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
 

    }

    /**
     * 结束节点的具体执行实现类
     *
     * @param engine 引擎接口类
     * @param modelNodeDoc 模型节点的文档
     * @param insNode 流程实例节点（运行时）
     * @param inDoc 输入参数
     * @param params 参数
     * @param assertFlag 调试标识
     * @return 执行结果表示
     * @throws Exception
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document inDoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, inDoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            // startNode always passes true, so this node always continues routing; "1" comes back
            // only when the flag is false.
            return engine.goToNextRouter(modelNodeDoc, insNode, inDoc, null, assertFlag);
        } else {
            return "1";
        }
    }
}
