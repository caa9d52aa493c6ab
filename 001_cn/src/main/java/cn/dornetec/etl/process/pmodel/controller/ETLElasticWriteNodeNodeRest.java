/*
 * Serves the Elasticsearch node's configuration screens: listing indexes, listing the types of an
 * index, reading an index's field layout and previewing its rows. Every endpoint obtains an
 * ETLElasticSearchUtil for the given dbConnId through getInstance and returns what it yields as a
 * JSON view. previewdata also turns optional JSON filter and sort parameters into maps with
 * getStringToMap and fetches one batch of rows. It describes the columns either from the posted
 * tableColumns or from the first row's keys.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLElasticSearchUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLElasticWriteNodeNodeRest",beanName ="Elasticsearch节点服务",beanType="Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/elasticsearch")
public class ETLElasticWriteNodeNodeRest {
    @SuppressWarnings("unchecked")
    @RestConfig(configName = "获取所有index", method = "GET", url = "/indexs")
    @Params(value = {
            @Param(id = "dbConnId", name = "数据源id", required = true)
    })
    public DocAndView getAllIndex(String dbConnId) throws Exception{
        List<Document> docs = ETLElasticSearchUtil.getInstance(dbConnId).listIndexs();
        return ViewUtil.getJsonView(docs);
    }

    @SuppressWarnings("unchecked")
    @RestConfig(configName = "获取所有types", method = "GET", url = "/types")
    @Params(value = {
            @Param(id = "index", name = "index", required = true),
            @Param(id = "dbConnId", name = "数据源id", required = true)
    })
    public DocAndView getAllTypes(String index, String dbConnId) throws Exception{
        List<Document> docs = ETLElasticSearchUtil.getInstance(dbConnId).listTypes(index);
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "获取index下的type表结构", method = "GET", url = "/types/type")
    @Params(value = {
            @Param(id = "dbConnId", name = "数据源id", required = true),
            @Param(id = "index", name = "index", required = true),
            @Param(id = "type", name = "type值", required = true)
    })
    public DocAndView getTypeFieldsConfig(String dbConnId,String index,String type) throws Exception{
        try {
            // Only index is forwarded; the type parameter does not affect the lookup.
            List<Document> colDocs = ETLElasticSearchUtil.getInstance(dbConnId).getTypeFieldConfig(index);
            return ViewUtil.getJsonView(colDocs);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            return ViewUtil.getErrorView("Index("+index+")不存在请手动指定输出字段!");
        }
        }

    @SuppressWarnings({"unchecked"})
    @RestConfig(configName = "预览index下的数据", method = "POST", url = "/previewdata")
    @Params(value = {
            @Param(id = "dbConnId", name = "数据源id", required = true),
            @Param(id = "index", name = "index", required = true)
    })
    public DocAndView previewdata(String dbConnId,String index) throws Exception {
        try {
            String tableColumns = RequestUtil.getString("tableColumns");
            RequestUtil.getString("tableName");
            RequestUtil.getString("processId");
            String nodeId = RequestUtil.getString("nodeId");
            // Blank or absent filter parameters become null maps rather than empty ones before
            // reaching listByPage.
            Map mustNotQuery = getStringToMap(RequestUtil.getString("mustNotQuery"));
            Map mustQuery = getStringToMap(RequestUtil.getString("mustQuery"));
            Map sortField = getStringToMap(RequestUtil.getString("sortField"));
            // The total put in the response is the size of this fetched batch, not a count of the
            // documents in the index.
            List<Document> docs = ETLElasticSearchUtil.getInstance(dbConnId).listByPage(index, "", 0, 100, mustQuery, mustNotQuery, sortField);
            List<Document> colDocs = new ArrayList<Document>();
            // tableColumns is used only when it starts with [ and ends with ]; any other value
            // falls back to columns taken from the fetched rows.
            if(StringUtils.isNotBlank(tableColumns) && tableColumns.startsWith("[") && tableColumns.endsWith("]") ) {
                List<Document> tableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
                Iterator<Document> docsIt = tableColumnsDocs.iterator();
                int i = 0;
                while (docsIt.hasNext()) {
                    Document colDocItem = docsIt.next();
                    String colId = colDocItem.getString("colId");
                    String colName = colDocItem.getString("colName");
                    // Columns are listed with just colId and colName, in the posted order.
                    Document colDoc = new Document();
                    colDoc.put("colId", colId);
                    colDoc.put("colName", colName);
                    colDocs.add(colDoc);
                    i++;
                }

                // ETLProcessNodeCommonUtil applies the posted column config and nodeId to the
                // fetched rows, and the same docs list is what rowsData returns.
                ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(null, null, tableColumnsDocs, nodeId, docs,false);
            }else if(docs.size()>0){
                    // Without usable tableColumns, the first row's keys become both id and name of
                    // each column; with no rows, columns stays empty.
                    for (String key:docs.get(0).keySet()){
                        Document colDoc = new Document();
                        colDoc.put("colId", key);
                        colDoc.put("colName", key);
                        colDocs.add(colDoc);
                    }
            }
            Document returnDoc = new Document();
            returnDoc.put("rowsData", docs);
            returnDoc.put("columns", colDocs);
            returnDoc.put("total", docs.size());
            return ViewUtil.getJsonView(returnDoc);
        }catch (Exception e){
            e.printStackTrace();
            return ViewUtil.getErrorView("数据读取错误("+index+")可能不存在!"+e.getMessage());
        }
    }


    /**
     * Parses a JSON object string into a Map with fastjson; null and the empty string give null,
     * while a whitespace-only string still goes to the parser.
     */
    public static Map getStringToMap(String str){
        if(null != str && ! "".equals(str)){
            return JSONObject.parseObject(str,Map.class);
        }else
            return null;
    }
}
