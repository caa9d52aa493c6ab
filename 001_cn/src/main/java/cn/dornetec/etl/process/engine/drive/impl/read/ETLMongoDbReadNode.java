/*
 * Reads documents from a MongoDB collection with an aggregation pipeline built from the node's
 * filter, sort, skip, limit and projection settings, and forwards them as rows to the next node.
 * The collection name and filter text first have process variables substituted, including a
 * last-sync time shifted back by forwardSecond. In paged mode each batch of pageSize documents is
 * routed onward as soon as it fills, and the remainder goes through endNode at the end; otherwise
 * all documents are collected into one list. The instance record is saved periodically during the
 * read, and executeAssertion can stop the process when the read failed or returned nothing.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Registered as a singleton, so one instance serves every run; per-run state lives in locals of
 * startNode, and the single field is only read.
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.mongoDbReadNode", beanName = "MongoDB读取数据", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLMongoDbReadNode extends AbsETLBaseNodeDrive {
    /**
     * Since the check runs before i is incremented and i restarts at 0 before the increment, the
     * first save happens on the 5002nd document and later ones every 5001 documents.
     */
    private int maxReadCountUpdateInsNode = 5000;//默认如果读取大于5000,就更新一次节点的数据,防止内存消耗过大

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

        String nodeId = modelNodeDoc.getString("pNodeId");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String tableName = modelNodeDoc.getString("tableName");//这里是集合
        String assertAction = modelNodeDoc.getString("assertAction");

        String mongoDbName=modelNodeDoc.getString("mongoDbName");
        String queryFilters=modelNodeDoc.getString("queryFilters");
        String projection=modelNodeDoc.getString("projection");
        String sortField=modelNodeDoc.getString("sortField");
        // A limit or skip of 0 or less adds no pipeline stage, so the read is then unbounded from
        // the start of the result.
        int limit=DocumentUtil.getInteger(modelNodeDoc,"limit");
        int skip=DocumentUtil.getInteger(modelNodeDoc,"skip");
        String tableColumns = modelNodeDoc.getString("tableColumns");
        // Only "0" turns on page-by-page forwarding. Any value other than the default "2" also
        // makes the end flag be set again after the read.
        String sqlPageFlag= DocumentUtil.getString(modelNodeDoc,"sqlPageFlag","2");
        int pageSize=DocumentUtil.getInteger(modelNodeDoc,"pageSize");

        // Incoming values override the node settings. For example, skip 1000 with limit 500 yields
        // documents 1001 to 1500 of the sorted, filtered result.
        if(indoc.containsKey("limit")) //如果执行的SQL的条件里边有limit 和 skip这两个参数,则在这把limit和skip更新,例如:导入数据的时候进行分页处理,就分别把limit和skip传进来
            limit=DocumentUtil.getInteger(indoc,"limit");

        if(indoc.containsKey("skip")) //如果执行的SQL的条件里边有limit 和 skip这两个参数,则在这把limit和skip更新,例如:导入数据的时候进行分页处理,就分别把limit和skip传进来
            skip=DocumentUtil.getInteger(indoc,"skip");

        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if(insNode==null)
            insNode = new ETLProcessNodeInstanceEntry();
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        boolean exceptionFlag = false;
        // Declared outside the try so the finally block can pass the count read so far to the
        // assertion, even after a failure.
        int totalReadCount = 0;
        try{
            Document varDoc = getParamsVariantDoc(engine, indoc, false); //参数变量
            tableName = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, tableName,varDoc, true);
            int forwardSecond = DocumentUtil.getInteger(modelNodeDoc, "forwardSecond"); //向前偏移秒数，例如：10表示,那么就用最后同步时间往前倒回10秒，例如:最后同步时间为:2018-08-08 08:08:08，偏移会这样:2018-08-08 08:07:58
            String initLastEndTime = DocumentUtil.getString(modelNodeDoc, "initLastEndTime"); //初始同步开始时间，如果当前流程还不存在最后结束时间,则使用此时间
            // Variables are substituted before the text is parsed as BSON, so the parsed filter
            // holds final values.
            queryFilters = ETLProcessNodeCommonUtil.replaceSqlVariant(engine, queryFilters, engine.getProcessId(), "process", initLastEndTime, forwardSecond,varDoc);

            Bson filters=null;
            Bson sortBson=null;
            Bson projectionBson=null;
            if(StringUtils.isNotBlank(queryFilters))
                filters=BsonDocument.parse(queryFilters);

            if(StringUtils.isNotBlank(sortField))
                sortBson=BsonDocument.parse(sortField);

            // A blank projection or "*" keeps all fields by adding no projection stage.
            if(StringUtils.isNotBlank(projection)&&!projection.equals("*"))
                projectionBson=BsonDocument.parse(projection);

            List<Document> readDocs = new ArrayList<>();
            MongoCollection<Document> mc= MongoUtil.getCollection(MongoUtil.getMongoClient(dbConnId),mongoDbName,tableName);
            // Stage order matters: sort runs before match, and skip precedes limit, so limit
            // counts only documents left after skipping.
            List aggregateList=new ArrayList();
            if(sortBson!=null)
                aggregateList.add(Aggregates.sort(sortBson));
            if(filters!=null){
                aggregateList.add(Aggregates.match(filters));
            }
            if(skip>0)
                aggregateList.add(Aggregates.skip(skip));
            if(limit>0)
                aggregateList.add(Aggregates.limit(limit));
            if(projectionBson!=null)
                aggregateList.add(Aggregates.project(projectionBson));

            // allowDiskUse lets the server spill large stages such as the sort to disk instead of
            // failing on its in-memory limit.
            MongoCursor<Document>  cursor =  mc.aggregate(aggregateList).allowDiskUse(true).iterator();

            // Drops any data list from upstream so only documents read here are forwarded.
            indoc.remove(ETLConstantUtil.DATAKEY);
            int i=0;
            int r=0;
            try{
            while(cursor.hasNext()){
                r++;
		Document doc=cursor.next();
                // Copies _id as a string into id when absent. If a projection removed _id and
                // there is no id field, get returns null and toString throws, which fails the read
                // through the outer catch.
                if(!doc.containsKey("id"))
                    doc.put("id",doc.get("_id").toString());
                readDocs.add(doc);
                totalReadCount++;
                // Saves the running count and status so progress shows while reading, then checks
                // memory use against the rows held so far.
                if(i>maxReadCountUpdateInsNode){
                    i=0;
                    insNode.setCurrentStatus("current");//当前节点状态为:运行中
                    insNode.setTotalReadCount(totalReadCount); //总共需要处理的数据量
                    engine.getProcessInstanceDao().saveInsNodes(insNode);
                    checkMaxMemoryUseRate(engine,readDocs);
                }


                if(sqlPageFlag.equals("0"))
                {
                    // r counts rows since the last page was sent; a pageSize of 0 or less makes
                    // each document its own page.
                    if(r>=pageSize){
                        ETLProcessDebugLogUtil.log(engine, "调试信息", "=======================节点("+nodeId+")分页数据("+pageSize+")条读取完成,当前总读取记录数为("+totalReadCount+")========================");

                        if(StringUtils.isNotBlank(tableColumns))
                            ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, tableColumns, nodeId, readDocs, true);
                        indoc.put(ETLConstantUtil.DATAKEY, readDocs);
                        insNode.setCurrentStatus("end");//当前节点状态为:结束
                        insNode.addWriteCountDetails(readDocs.size()); //目标节点所处理的数量

                        engine.getProcessInstanceDao().saveInsNodes(insNode);
                        String result=engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
                        // The same list object is cleared after the downstream call returns and
                        // refilled for the next page, so indoc keeps pointing at it.
                        readDocs.clear();

                        // On "0" the loop ends and the rows already in the cleared list are not
                        // re-sent; the empty list then goes through the normal end path.
                        if(result.equals("0")){  //后面的节点的断言失败,则中断扫描
                            ETLProcessDebugLogUtil.log(engine, "错误", ":::::::分页传输数据时目标节点返回了断言失败的结果,终止分页传输!");
                            break;
                        }

                        r=0;
                    }
                }
                i++;
            }
            }finally{
                // Closing in finally releases the server cursor even when a downstream page call
                // throws.
                cursor.close();
            }


            // Handles what is left: every row when not paging, or the partial last page, or
            // nothing after an early break.
            if(StringUtils.isNotBlank(tableColumns))
                ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, tableColumns, nodeId, readDocs, true);
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            engine.setDataEndFlag(indoc);//由当前节点发起的流程，由该节点来设置结束标签

            ETLDataTagsUtil.addDataSourceTags(nodeId,dbConnId,tableName,indoc);//为data数据添加数据来源
            insNode.setTotalReadCount(totalReadCount);
            insNode.addWriteCountDetails(readDocs.size());

        }catch(Exception e){
            ExceptionUtil.log(e);
            exceptionFlag = true;

            // The failure document replaces indoc, so upstream keys and rows read so far are not
            // forwarded.
            indoc = new Document();
            indoc.put("state",false);
            indoc.put("errcode", 500);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
        }finally{
            assertFlag=executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            
            if(engine.getDebug())
                ETLProcessDebugLogUtil.log(engine, "调试", "节点:"+nodeId+",读取数据量:"+totalReadCount+",断言结果为:"+(assertFlag==1?"成立":"失败"));

            // When the assertion fails and assertAction is "1", the record is saved and "0" stops
            // the process without calling endNode.
            if(assertFlag==0&&"1".equals(assertAction)){//终止流程后面的所有执行
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                return "0"; //终止流程运行
            }
        }

        // Also reached after a caught failure that did not stop the process, in which case the
        // flag is set on the failure document.
        if(!sqlPageFlag.equals("2")){ //以上是分页查询，该行就是以上读完数据库结果后,告诉引擎数据结束了
            engine.setDataEndFlag(indoc);//由当前节点发起的流程，由该节点来设置结束标签
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:"+nodeId+"分页的所有数据读取完成");
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }


    /**
     * Unlike gotoNextNodeFlag handling elsewhere, this always routes onward after saving the
     * record.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * Fails on an error when exceptionAssert is "0", or on an empty read when readCountAssert is
     * "0". For example, zero documents read without error yields 0 only under the second setting.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        String readCountAssert = DocumentUtil.getString(modelNodeDoc, "readCountAssert");
        if(exceptionAssert.equals("0") && exceptionFlag)
            return 0;
        if(readCountAssert.equals("0") && totalReadCount == 0)
            return 0;
        return 1;
    }

}
