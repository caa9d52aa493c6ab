/*
 * Exposes the engine's in-memory stream cache for monitoring: a summary of every cached entry, a
 * preview of one entry's rows, and clearing of an entry's rows. Entries live in the map returned
 * by EngineMemroyStreamCacheUtil.getIndocStreamMaps(). Each entry is a document with
 * applicationId, processName and an indoc document whose DATAKEY list holds the rows. The summary
 * also adds up the sizes of the list values in ETLTransactionNodeDataCacheService's cache store.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.monitor.memory.EngineMemroyStreamCacheUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "EngineMemroyStreamCacheRest", beanName = "用来监控ETL的内存对像", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/monitor/memroy")
public class EngineMemroyStreamCacheRest {
	
	@RestConfig(configName = "清除内存中的流数据", method = "POST", url = "/delete")
	@Params({
        @Param(id = "key", name = "唯一key",required=true)
        
    })
	public DocAndView deleteMemroyByKey(String key) throws Exception {

		
		Document datadoc=EngineMemroyStreamCacheUtil.getIndocStreamMaps().get(key);
		if(datadoc!=null){
			// Clearing empties the indoc document in place, while the entry and its other fields
			// stay in the map, so the entry still appears in the summary. An unknown key is
			// ignored and still reports success.
			datadoc.get("indoc", Document.class).clear();
		}
		
		return ViewUtil.getSuccessView("成功清除流数据!");

	}
	
	@RestConfig(configName = "列出前100条数据流对像", method = "GET", url = "/listdatadocs")
	@Params({
        @Param(id = "key", name = "唯一key",required=true)
        
    })
	public DocAndView listMemroyDocs(String key) throws Exception {

		List<Document> rowdocs=new ArrayList<Document>();
		Document datadoc=EngineMemroyStreamCacheUtil.getIndocStreamMaps().get(key);
		if(datadoc!=null){
			 // 流数据被清除后indoc中不再有数据列表
			 rowdocs=datadoc.get("indoc", Document.class).getList(ETLConstantUtil.DATAKEY,Document.class,new ArrayList<Document>());
			 // The preview is capped at the first 50 rows of the entry's list.
			 if(rowdocs.size()>50) {
				 rowdocs=rowdocs.subList(0,50);
			 }
		}
		
		Document returnDoc = new Document();
		

		List<Document> viewdocs=new ArrayList<Document>();
		int i=0;
		for (Document doc : rowdocs) {
			i++;
			// Each row is copied into a new Document, so index_id is added to the copy and not to
			// the cached row.
			Document viewdoc=new Document(doc);
			// index_id numbers the preview rows from 1.
			viewdoc.put("index_id", i);
			viewdocs.add(viewdoc);
		}
		rowdocs=viewdocs;
		
		List<Document> columns=new ArrayList<Document>();
		if(rowdocs.size()>0) {
			
			int x=0;
			// Columns come only from the first row's keys, in its key order. The check allows at
			// most 11 columns (x runs from 0 to 10). Since index_id is added last to each copy, it
			// drops out of the columns when a row already has 11 or more fields.
			for(String fieldId:rowdocs.get(0).keySet()) {
				if(x>10) {
					break;
				}
				Document coldoc=new Document();
				coldoc.put("title",fieldId);
				coldoc.put("dataIndex",fieldId);
				columns.add(coldoc);
				x++;
			}
			
		}
		returnDoc.put("columns",columns);
		returnDoc.put("rows", rowdocs);
		returnDoc.put("total", rowdocs.size());
		return ViewUtil.getJsonView(returnDoc);
	}
	
	@RestConfig(configName = "显示所有内存情况", method = "GET", url = "/query")
	@Params({
        @Param(id = "applicationId", name = "应用appId",required=false),
        @Param(id = "processName", name = "流程名称",required=false)
        
    })
	public DocAndView queryMemroy(String applicationId,String processName) throws Exception {

		List<Document> rowdocs=new ArrayList<Document>();
		
		for(String key:EngineMemroyStreamCacheUtil.getIndocStreamMaps().keySet()) {
			
			Document rowdoc=new Document();
			
			Document dataDoc=EngineMemroyStreamCacheUtil.getIndocStreamMaps().get(key);
			
			String dataApplicationId=dataDoc.getString("applicationId");
			String dataProcessName=dataDoc.getString("processName");
			
			// A blank applicationId or "*" matches every application. Otherwise the entry's
			// applicationId must be equal to it.
			if(StringUtils.isNotBlank(applicationId)&&!applicationId.equals("*")) {
				if(!dataApplicationId.equals(applicationId)) {
					continue;
				}
			}
			
			// processName matches by substring, so "order" selects both "order sync" and
			// "reorder".
			if(StringUtils.isNotBlank(processName)) {
				if(!dataProcessName.contains(processName)) {
					continue;
				}
			}
			
			
			Document indoc=(Document)dataDoc.get("indoc");
			
			if(indoc!=null) {
				// totoalDocument is set only when indoc holds the DATAKEY list. Entries without
				// that list, such as cleared ones, get no such field.
				for(String dataKey:indoc.keySet()) {
					
					if(dataKey.equals(ETLConstantUtil.DATAKEY)) {
						rowdoc.put("totoalDocument",indoc.getList(ETLConstantUtil.DATAKEY,Document.class).size());
					}
					
				}
			}
			
			rowdoc.put("id", key);
			// All entry fields are copied into the row and indoc is then removed, so the response
			// carries the metadata but never the row data itself.
			rowdoc.putAll(dataDoc);
			rowdoc.remove("indoc");
			rowdocs.add(rowdoc);
		}
		
		int totalCacheSize = 0;
		//统计运行期缓存中的数据总量
		ConcurrentMap<String, Object> cacheData = ETLTransactionNodeDataCacheService.getCacheDataStore();
		
		for(String key:cacheData.keySet()){
			Object v=cacheData.get(key);
			// Only List values are counted, each adding its element count. Values of other types
			// in the store add nothing.
			if(v instanceof List){
				List<Document> ldocs=(List<Document>)v;
				totalCacheSize=totalCacheSize+ldocs.size();
			}
		}


		
		Document returnDoc = new Document();
		// total is the number of entries that passed the filters, whereas totalCacheSize spans the
		// whole runtime cache without filtering.
		returnDoc.put("total", rowdocs.size());
		returnDoc.put("totalCacheSize", totalCacheSize);
		returnDoc.put("rows", rowdocs);
		return ViewUtil.getJsonView(returnDoc);
	}
	

}
