/*
 * Serves REST endpoints for inspecting and editing one process run's node records: listing its
 * node steps; listing, deleting and editing the pending rows held in a node's tmpIndoc; and
 * writing breakpoint fields. Each approve-data endpoint loads the node document through the
 * instance DAO by transaction id and node id, then takes the row list stored under
 * ETLConstantUtil.DATAKEY inside tmpIndoc. The write endpoints put that list back and save the
 * whole node document through the same DAO. Rows are matched by their
 * ETLConstantUtil.SOURCE_TAG_ID value.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 流程运行控制台
 *
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessNodeInstanceMonitorRest", beanName = "流程节点实行实例服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/monitor/node/instance")
public class ETLProcessNodeInstanceMonitorRest {
	
	// 流程实例处理Dao
    private IETLProcessInstanceDao processInstanceDao;
    
    @RestConfig(configName = "列出一个流程实例的所有节点步骤运行记录", method = "GET", url = "/list")
	@Params({
        @Param(id = "processId", name = "流程id",required=true),
        @Param(id = "transactionId", name = "事务id",required=true)
    })
	public DocAndView getProcessNodeInstanceInfo(String processId,String transactionId) throws Exception {

		// Nodes are looked up by transaction id alone, with an empty second argument, and total is
		// simply the number of nodes returned because this endpoint does no paging.
		List<ETLProcessNodeInstanceEntry> insNode=this.processInstanceDao.listInsNodes(transactionId, "");
		Document rdoc=new Document();
		rdoc.put("total",insNode.size());
		rdoc.put("rows",DocumentUtil.beans2Docs(insNode));
		return ViewUtil.getJsonView(rdoc);

	}
    
    @RestConfig(configName = "列出一个流程实例节点的待审批数据", method = "GET", url = "/approvedata/list")
	@Params({
        @Param(id = "processId", name = "流程id",required=true),
        @Param(id = "transactionId", name = "事务id",required=true),
        @Param(id = "nodeId", name = "节点NodeId",required=true)
    })
	public DocAndView getProcessNodeApporveData(String processId,String transactionId,String nodeId) throws Exception {

		Document insNodeDoc=this.processInstanceDao.getInsNodeDoc(transactionId, nodeId);
		// If the node has no tmpIndoc, or tmpIndoc has no data list, dataDocs stays empty and the
		// response is total 0 with no rows.
		List<Document> dataDocs=new ArrayList<Document>();
		Document tmpInDoc=new Document();
		if(insNodeDoc.containsKey("tmpIndoc")){
			tmpInDoc=(Document)insNodeDoc.get("tmpIndoc");
			if(tmpInDoc.containsKey(ETLConstantUtil.DATAKEY)){
				dataDocs=tmpInDoc.getList(ETLConstantUtil.DATAKEY,Document.class);
			}
		}
		// 添加标签，表示数据的来源
		for(Document docItem:dataDocs){
			// Every row gets the same datasource id and table name, both read from tmpIndoc. The
			// tags go only to the response, since nothing is saved here.
			docItem.put("P_TAG_DATASOURCEID",tmpInDoc.get(ETLConstantUtil.SOURCE_DATASOURCEID));
			docItem.put("P_TAG_TABLENAME",tmpInDoc.get(ETLConstantUtil.SOURCE_TABLENAME));
		}
		Document rdoc=new Document();
		rdoc.put("total", dataDocs.size());
		rdoc.put("rows",dataDocs);
		return ViewUtil.getJsonView(rdoc);

	}
    
    @RestConfig(configName = "删除实例节点的待审批数据", method = "POST", url = "/approvedata/delete")
	@Params({
        @Param(id = "processId", name = "流程id",required=true),
        @Param(id = "transactionId", name = "事务id",required=true),
        @Param(id = "nodeId", name = "节点NodeId",required=true),
        @Param(id = "ids", name = "ids文档的唯一id",required=true)
    })
	public DocAndView deleteProcessNodeApporveData(String processId,String transactionId,String nodeId,String ids) throws Exception {

		Document insNodeDoc=this.processInstanceDao.getInsNodeDoc(transactionId, nodeId);
		List<Document> dataDocs=new ArrayList<Document>();
		Document tmpInDoc=new Document();
		if(insNodeDoc.containsKey("tmpIndoc")){
			tmpInDoc=(Document)insNodeDoc.get("tmpIndoc");
			if(tmpInDoc.containsKey(ETLConstantUtil.DATAKEY)){
				dataDocs=tmpInDoc.getList(ETLConstantUtil.DATAKEY,Document.class);
			}
		}
		// i counts the removed rows and becomes the response value. For ids "a,b" and rows tagged
		// a and c, row a is dropped and 1 is returned.
		int i=0;
		List<String> idsList=CommonUtil.splitAsList(ids, ",");
		// The iterator's remove is used so rows can be dropped while walking the list without a
		// ConcurrentModificationException.
		Iterator<Document> it=dataDocs.iterator();
		while(it.hasNext()){
			Document docItem=it.next();
			String pid=docItem.getString(ETLConstantUtil.SOURCE_TAG_ID);
			if(idsList.contains(pid)){
				it.remove();
				i++;
			}
		}
		// The filtered list is written back under DATAKEY before saving, so the stored node
		// reflects the removal. The node is saved even when no id matched.
		tmpInDoc.put(ETLConstantUtil.DATAKEY,dataDocs);
		this.processInstanceDao.saveInsNodeDoc(insNodeDoc);
		return ViewUtil.getSuccessView(i);

	}
    
    @RestConfig(configName = "保存实例节点的待审批数据", method = "POST", url = "/approvedata/save")
	@Params({
        @Param(id = "processId", name = "流程id",required=true),
        @Param(id = "transactionId", name = "事务id",required=true),
        @Param(id = "nodeId", name = "节点NodeId",required=true),
        @Param(id = "id", name = "唯一id",required=true)
    })
	public DocAndView saveProcessNodeApporveData(String processId,String transactionId,String nodeId,String id) throws Exception {

		Document insNodeDoc=this.processInstanceDao.getInsNodeDoc(transactionId, nodeId);
		List<Document> dataDocs=new ArrayList<Document>();
		Document tmpInDoc=new Document();
		if(insNodeDoc.containsKey("tmpIndoc")){
			tmpInDoc=(Document)insNodeDoc.get("tmpIndoc");
			if(tmpInDoc.containsKey(ETLConstantUtil.DATAKEY)){
				dataDocs=tmpInDoc.getList(ETLConstantUtil.DATAKEY,Document.class);
			}
		}
		Iterator<Document> it=dataDocs.iterator();
		while(it.hasNext()){
			Document docItem=it.next();
			String pid=docItem.getString(ETLConstantUtil.SOURCE_TAG_ID);
			// Only the first row whose tag equals id is changed. If none matches, nothing is
			// saved, yet the reply is still ok.
			if(pid.equals(id)){
				// Every field of the request context document is merged into the row, overwriting
				// keys of the same name, including the tag field if the request carries one.
				docItem.putAll(RequestUtil.getContextDocument());
				tmpInDoc.put(ETLConstantUtil.DATAKEY,dataDocs);
				this.processInstanceDao.saveInsNodeDoc(insNodeDoc);
				break;
			}
		}
		return ViewUtil.getSuccessView("ok");

	}
    
    @RestConfig(configName = "保存实例节点的修改数据", method = "POST", url = "/update")
	public DocAndView updateInsNodeData() throws Exception {

		String id=RequestUtil.getString("id");
		String breakPointNum=RequestUtil.getString("breakPointNum");
		// A blank breakPointNum becomes 0. Any other non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		if(StringUtils.isBlank(breakPointNum)){
			breakPointNum="0";
		}
		String breakPointTableName=RequestUtil.getString("breakPointTableName");
		Bson filters=Filters.eq("id",id);
		Document doc=new Document();
		doc.put("breakPointNum",Long.parseLong(breakPointNum));
		doc.put("breakPointTableName",breakPointTableName);
		// Only breakPointNum and breakPointTableName are set, on the documents of the instance
		// DAO's collection whose id field equals the request id.
		MongoUtil.updateByFilters(this.processInstanceDao.getCollection(),filters,doc);
		return ViewUtil.getSuccessView("更新成功");

	}
    
   


}
