/*
 * Reads rows from an HBase table as an ETL process node and routes them to the next node.
 * startNode looks up the data source by connection id, takes host and port from its ZooKeeper
 * quorum setting, connects, and checks that the table exists. Page flag "0" reads pages over a
 * start/end row-key range and forwards each one through goToNextRouter until a page comes back
 * empty. Flag "2" scans the whole table and sends it once through endNode. Failures become an
 * error document, and executeAssertion looks only at whether an exception occurred.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.db.hbase.HbaseUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.bson.Document;

@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.hbaseReadNode",
        beanName = "Hbase数据读取节点",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true
)
public class ETLHbaseReadNode extends AbsETLBaseNodeDrive {


    /**
     * Returns "0" when a downstream page route fails or a failed assertion must stop the process;
     * otherwise it returns the result of endNode.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String nodeId = modelNodeDoc.getString("pNodeId");
        String sqlPageFlag = modelNodeDoc.getString("sqlPageFlag");
        String tableName = modelNodeDoc.getString("tableName");
        String startRowKey = modelNodeDoc.getString("startRowKey");
        String endRowKey = modelNodeDoc.getString("endRowKey");
        String pageSize = modelNodeDoc.getString("pageSize");
        String rowKeyOnly = modelNodeDoc.getString("rowKeyOnly");
        String assertAction = modelNodeDoc.getString("assertAction");
        getParamsVariantDoc(engine, indoc, false); // 获取脚本中的变量
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //开始节点的运行状态
        this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        List<Document> readDocs = new ArrayList<>();
        boolean exceptionFlag = false;
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dbConnId);
        String configProps = dataSourceConfig.getProps();
        Properties properties = HbaseUtil.getProperties(configProps);
        // The quorum value is split on ':' into ip and port, so it must be one "host:port" pair.
        // This runs before the try block, so a missing setting or a value without a port
        // propagates instead of producing the error document.
        String socket = properties.get("hbase.zookeeper.quorum").toString();
        String[] socketArray = socket.split(":");
        String ip = socketArray[0];
        String port = socketArray[1];
        try {
            // 配置 hbase
            HbaseUtil.getConfiguration(ip, port);
            // 获取连接
            Connection conn = HbaseUtil.getConnection(ip, port);
            boolean tableFlag;
            // Try-with-resources closes the Admin handle right after the existence check. A
            // missing table throws and ends in the catch block.
            try (Admin admin = conn.getAdmin()) {
                tableFlag = admin.tableExists(TableName.valueOf(tableName));
            }
            // 判断表是否存在
            if (!tableFlag) {
                throw new Exception(tableName + "不存在！");
            }
            // 分页读取 Hbase 数据
            if ("0".equals(sqlPageFlag)) {
                // A non-numeric pageSize makes parseInt throw, which yields the error document.
                // Page numbers start at 1.
                int PageSize = Integer.parseInt(pageSize);
                int pageNo= 1;
                while (true) {
                    List<Map<String, String>> pageData = HbaseUtil.getPageData(conn, tableName, startRowKey, endRowKey, pageNo, PageSize, rowKeyOnly);
                    // An empty page ends the loop, e.g. if pages 1 to 3 return rows and page 4
                    // returns none, three pages are forwarded.
                    if (pageData.size() == 0) {
                        ETLProcessDebugLogUtil.log(engine, "调试信息", "第("+pageNo+")页的数据为空，结束分页读取");
                        break;
                    }
                    ETLProcessDebugLogUtil.log(engine, "调试信息", "=======================节点(" + nodeId + ")分页数据(" + pageSize + ")条读取完成========================");
                    // 保存为 doc
                    readDocs = DocumentUtil.beans2Docs(pageData);
                    // Each page is published with its page number, and its row count is added to
                    // the entry's per-page details and running total before routing.
                    indoc.put(ETLConstantUtil.DATAKEY, readDocs);
                    indoc.put("pageNo", pageNo);
                    insNode.setCurrentStatus("end");
                    engine.getProcessInstanceDao().saveInsNodes(insNode);
                    int transCount = readDocs.size();
                    insNode.addReadCountDetails(transCount);
                    insNode.setTotalReadCount(insNode.getTotalReadCount() + engine.getDataTotalCount(indoc));
                    saveProcessInfo(engine, modelNodeDoc, insNode, indoc, 1);
                    String result = engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
                    // The list was placed in indoc, so clearing it empties the page there too.
                    // After paging, the output list is therefore empty, since all rows have
                    // already gone out.
                    readDocs.clear();
                    // A "0" from downstream marks the run as failed and returns "0", but the
                    // finally block still runs the assertion first.
                    if (result.equals("0")) {
                        ETLProcessDebugLogUtil.log(engine, "错误", ":::::::分页传输数据时目标节点返回了断言失败的结果,终止分页传输!");
                        exceptionFlag = true;
                        return "0";
                    }
                    ++pageNo;
                }
            }

            // 全量读取
            if ("2".equals(sqlPageFlag)) {
                // Full mode loads every row into memory at once and sets the total read count to
                // the row count.
                List<Map<String, String>> mapList = HbaseUtil.scanAllTable(conn, tableName);
                mapList.toString();
                readDocs = DocumentUtil.beans2Docs(mapList);
                insNode.setTotalReadCount(readDocs.size());

            }
            // Reached for any flag; a flag other than "0" or "2" reads nothing but still reports
            // state true with an empty list.
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            indoc.put("state", true);
            indoc.put("table", tableName);
            insNode.setResultCode(1);

        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // The error document replaces the input and carries the node id and message; the
            // message also becomes the engine's result.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("nodeId", nodeId);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
            insNode.setResultCode(0);
            ETLProcessDebugLogUtil.log(engine, "调试", "Hbase数据读取失败:" + indoc.toJson());
            engine.setResultMsg(e.getMessage());
        } finally {
            assertFlag = this.executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            // With assertAction "1", a failed assertion saves the instance entry and returns "0"
            // from finally, skipping endNode.
            if (assertFlag == 0 && "1".equals(assertAction)) {
                this.saveInsNodes(engine, insNode);//保存具体节点的实例信息
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * Saves the instance entry after the base class runs, then routes onward only when
     * gotoNextNodeFlag is true, and otherwise returns "1". startNode always passes true.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);//保存具体节点的实例信息
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }
        return "1";
    }


    /**
     * Only exceptions are asserted: it returns 0 when exceptionAssert is "0" and the run failed,
     * and otherwise 1, so reading zero rows still passes.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) { //异常断言失败
            return 0;
        }
        return 1;
    }


}
