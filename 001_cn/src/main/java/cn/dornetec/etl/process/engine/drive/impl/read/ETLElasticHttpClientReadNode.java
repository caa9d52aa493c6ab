/*
 * Reads documents from one Elasticsearch index as an ETL process node and passes them to the next
 * node through the engine. startNode resolves variables in the must and must-not conditions and
 * builds a single search with term filters, an optional one-field sort, from/size and a 60-second
 * timeout. It then turns each hit into a Document keyed by its id. With page flag "0" the hits are
 * forwarded in batches of pageSize as they are read, and the rest go out once through endNode.
 * executeAssertion decides whether a failed read or an empty result stops the process.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLElasticSearchUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

@BeanConfig(
        appId= "etl",
        beanId= "etl.drive.elasticReadNode",
        beanName= "ElasticSearch HttpClient读取数据",
        beanType= "Service",
        autowired= true,
        singleton= true,
        hotMode= true
)
public class ETLElasticHttpClientReadNode extends AbsETLBaseNodeDrive {

    /**
     * 每读取多少条记录之后更新实例节点
     */
    private int maxReadCountUpdateInsNode=5000;
    /**
     * Limit and skip in the incoming indoc override the configured limit and from values. Returns
     * the downstream routing result, or "0" when a failed assertion must stop the process.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception{
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId= modelNodeDoc.getString("pNodeId");
        String dbConnId= modelNodeDoc.getString("dbConnId");
        String assertAction=modelNodeDoc.getString("assertAction");
        String index=modelNodeDoc.getString("index");
        String mustQuery=modelNodeDoc.getString("mustQuery");
        String mustNotQuery=modelNodeDoc.getString("mustNotQuery");
        String sortFieldJsonStr= modelNodeDoc.getString("sortField");
        int limit=DocumentUtil.getInteger(modelNodeDoc,"limit");
        int skip=DocumentUtil.getInteger(modelNodeDoc,"from");
        String tableColumns= modelNodeDoc.getString("tableColumns");
        String closeConnection=DocumentUtil.getString(modelNodeDoc,"closeConnection","0");
        // The page flag defaults to "2", which turns off page-by-page forwarding; only "0" turns
        // it on.
        String sqlPageFlag= DocumentUtil.getString(modelNodeDoc,"sqlPageFlag","2");
        int pageSize=DocumentUtil.getInteger(modelNodeDoc,"pageSize");
        int forwardSecond=0;
        String initLastEndTime= DocumentUtil.getString(modelNodeDoc,"initLastEndTime","2000-01-01 00:00");
        // Variables come from a copy of the input merged with the engine's global variables, so
        // globals win over same-named input fields and indoc itself is not touched.
        Document vardoc= new Document(indoc);
        vardoc.putAll(engine.getGlobalVariable());
        // The include conditions are resolved with the identifier "process", while the exclude
        // conditions use this node's id.
        mustQuery= ETLProcessNodeCommonUtil.replaceSqlVariant(engine,mustQuery,engine.getProcessId(),"process",initLastEndTime,forwardSecond,vardoc);
        mustNotQuery= ETLProcessNodeCommonUtil.replaceSqlVariant(engine,mustNotQuery,engine.getProcessId(),nodeId,initLastEndTime,forwardSecond,vardoc);
        if(indoc.containsKey("limit")){
            limit=DocumentUtil.getInteger(indoc,"limit");
        }
        if(indoc.containsKey("skip")){
            skip=DocumentUtil.getInteger(indoc,"skip");
        }
        ETLProcessNodeInstanceEntry insNode= engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null){
            insNode= new ETLProcessNodeInstanceEntry();
        }
        //开始节点的运行状态
        this.setStartNodeStatus(engine, modelNodeDoc,insNode,indoc);
        // The client is fetched before the try block, so a failure here propagates instead of
        // producing the error document below.
        RestHighLevelClient restHighLevelClient= ETLElasticSearchUtil.getInstance(dbConnId).restHighLevelClient;
        boolean exceptionFlag=false;
        int totalTransCount=0;
        engine.clearData(indoc);
        try{
            //解析包含及排除条件
            Map<String,Object> containQueryMap=null;
            // Each condition is a flat JSON object, and every key/value pair becomes one
            // exact-match term clause, e.g. {"status":"1"} requires status=1. If there are no
            // clauses at all, every document matches.
            if(StringUtils.isNotBlank(mustQuery)){
                containQueryMap= JSON.parseObject(mustQuery);
            }
            Map<String,Object> excludeQueryMap=null;
            if(StringUtils.isNotBlank(mustNotQuery)){
                excludeQueryMap=JSON.parseObject(mustNotQuery);
            }
            String sortFieldId="";
            boolean isAscFlag=true;
            // Only one sort field is used: with several keys, the last one iterated wins, and any
            // value other than "asc" sorts descending.
            if(StringUtils.isNotBlank(sortFieldJsonStr)){
                Document sortDoc= JsonUtil.json2doc(sortFieldJsonStr);
                for(String key: sortDoc.keySet()){
                    sortFieldId=key;
                    isAscFlag=sortDoc.getString(key).equals("asc");
                }
            }
            String rowKey="_id";
            SearchSourceBuilder searchRequestBuilder= new SearchSourceBuilder();
            if(StringUtils.isNotBlank(sortFieldId)){
                if(isAscFlag){
                    searchRequestBuilder= searchRequestBuilder.sort(sortFieldId, SortOrder.ASC);
                }else{
                    searchRequestBuilder= searchRequestBuilder.sort(sortFieldId,SortOrder.DESC);
                }
            }
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
            if(containQueryMap!=null){
                for(String key: containQueryMap.keySet()){
                    queryBuilder.must(QueryBuilders.termQuery(key,containQueryMap.get(key)));
                }
            }
            if(excludeQueryMap!=null){
                for(String key: excludeQueryMap.keySet()){
                    queryBuilder.mustNot(QueryBuilders.termQuery(key,excludeQueryMap.get(key)));
                }
            }
            searchRequestBuilder.query(queryBuilder);
            // One request fetches at most limit hits from offset skip; paging below only splits
            // this result in memory.
            searchRequestBuilder.size(limit);
            searchRequestBuilder.from(skip);
            searchRequestBuilder.timeout(new TimeValue(60000, TimeUnit.MILLISECONDS));
            SearchRequest request = new SearchRequest(new String[]{index});
            request.source(searchRequestBuilder);
            SearchResponse searchResponse = restHighLevelClient.search(request, RequestOptions.DEFAULT);
            // r counts hits in the current page, i counts hits since the last progress save, and
            // totalTransCount counts all hits.
            int i=0;
            int r=0;
            SearchHits hits= searchResponse.getHits();
            List<Document> readDocs= new ArrayList<>();
            SearchHit[] searchHists= hits.getHits();
            for (SearchHit sh : searchHists) {
                Document doc= new Document(sh.getSourceAsMap());
                doc.put(rowKey,sh.getId());
                readDocs.add(doc);
                r=r+1;i=i+1;
                totalTransCount=totalTransCount+1;
                //不断更新实例Entry
                if(i>this.maxReadCountUpdateInsNode){
                    i=0;
                    insNode.setCurrentStatus("current");
                    insNode.setTotalReadCount(totalTransCount);
                    engine.getProcessInstanceDao().saveInsNodes(insNode);//保存具体节点的实例信息
                    //节点数据内存占用率检测
                    this.checkMaxMemoryUseRate(engine,readDocs);
                }
                //分页读取数据
                if(sqlPageFlag.equals("0") && r>=pageSize){
                    // With flag "0", every full page of pageSize hits is formatted and routed
                    // onward. For example, 2500 hits with pageSize 1000 send two pages and leave
                    // 500 for the final step.
                    ETLProcessDebugLogUtil.log(engine,"调试信息","=======================节点("+nodeId+")分页数据("+pageSize+")条读取完成,当前总读取记录数为("+totalTransCount+")========================");
                    if(StringUtils.isNotBlank(tableColumns)){
                        ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine,modelNodeDoc,tableColumns,nodeId,readDocs,true);
                    }
                    indoc.put(ETLConstantUtil.DATAKEY, readDocs);
                    insNode.setCurrentStatus("end");
                    engine.getProcessInstanceDao().saveInsNodes(insNode);
                    String result= engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
                    // The same list sits in indoc, so clearing it also empties the page held there
                    // once goToNextRouter returns.
                    readDocs.clear();
                    // A "0" from downstream stops reading; the remaining hits are never sent, and
                    // the final data list is empty.
                    if(result.equals("0")){
                        ETLProcessDebugLogUtil.log(engine,"错误",":::::::分页传输数据时目标节点返回了断言失败的结果,终止分页传输!");
                        break;
                    }
                    r=0;
                }
            }
            if(StringUtils.isNotBlank(tableColumns)){
                ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine,modelNodeDoc,tableColumns,nodeId,readDocs,true);
            }
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            engine.setDataEndFlag(indoc);
            ETLDataTagsUtil.addDataSourceTags(nodeId,dbConnId,index,indoc);
            insNode.setTotalReadCount(totalTransCount);
        }catch (Exception e){
            ExceptionUtil.log(e);
            exceptionFlag=true;
            // The input is replaced by an error document with state false, code 500 and an empty
            // data list, which the assertion and the next node receive instead of partial data.
            indoc= new Document();
            indoc.put("state",false);
            indoc.put("errcode",500);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
        }finally {
            assertFlag=this.executeAssertion(engine, modelNodeDoc,indoc,exceptionFlag,totalTransCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",读取数据量:"+totalTransCount+",断言结果为:"+(assertFlag==1?"成立":"失败"));
            if(closeConnection.equals("1")){
                restHighLevelClient.close();
            }
            // With assertAction "1", a failed assertion saves the instance entry and returns "0"
            // from finally, so endNode is never reached.
            if(assertFlag==0 && "1".equals(assertAction)){
                this.saveInsNodes(engine,insNode);//保存具体节点的实例信息
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                return "0";
            }
        }
        // For any flag other than "2", the end-of-data flag is set again after the last page has
        // been read.
        if(!sqlPageFlag.equals("2")){
            engine.setDataEndFlag(indoc);
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+"分页的所有数据读取完成");
        }
        return this.endNode(engine, modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    /**
     * Saves the instance entry after the base class runs, then always routes onward with the
     * assertion result, whatever gotoNextNodeFlag is.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception{
        super.endNode(engine, modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        this.saveInsNodes(engine,insNode);//保存具体节点的实例信息
        return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
    }


    /**
     * Returns 0 when the read threw and exceptionAssert is "0", or when no hits were read and
     * readCountAssert is "0"; otherwise it returns 1.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalTransCount) throws Exception{
        String exceptionAssert=DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        String readCountAssert=DocumentUtil.getString(modelNodeDoc,"readCountAssert");
        if(exceptionAssert.equals("0") && exceptionFlag){
            return 0;
        }
        if(readCountAssert.equals("0") && totalTransCount==0){
            return 0;
        }
        return 1;
    }
}
