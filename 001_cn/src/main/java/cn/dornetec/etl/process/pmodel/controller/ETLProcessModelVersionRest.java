/*
 * Snapshots an ETL process into a version record and restores it later. A save stores the process
 * configuration first, followed by all of its nodes, under "data" in one document. A restore
 * removes the process's current nodes and writes each snapshot document back into the
 * configuration or node collection according to its pNodeType. Listing and deletion hand their
 * parameters straight to the version store.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelVersionDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * ETL流程的版本管理服务
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessModelVersionRest", beanName = "ETL流程版本管理服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/version")
public class ETLProcessModelVersionRest {
	/**
	 * Data access for process nodes, process configurations and saved versions; the methods below
	 * dereference these directly, so they must be set before any request is served.
	 */
	private IETLProcessNodeDao processNodeDao;
	private IETLProcessModelConfigDao processModelConfigDao;
	private IETLProcessModelVersionDao processModelVersionDao;
	
	/**
	 * Throws when the process has no configuration, so no version is written for an unknown
	 * process.
	 */
	@RestConfig(configName = "流程保存为一个新的历史版本", method = "POST", url = "/save")
	@Params(value = { @Param(id = "processId", name = "唯一processId", required = true),
					   @Param(id = "commitMsg", name = "提交说明", required = true)
	})
	public DocAndView saveVersion(String processId, String commitMsg) throws Exception {
		List<Document> dataDocs = new ArrayList<Document>();
		P_ETLProcessModelConfig processModelConfig = this.processModelConfigDao.getByProcessId(processId);
		if(processModelConfig == null) {
			throw new Exception("流程配置不存在: " + processId);
		}
		dataDocs.add(DocumentUtil.bean2Doc(processModelConfig));
		List<Document> docs = this.processNodeDao.listByProcessId(processId);
		dataDocs.addAll(docs);
		Document doc = new Document();
		doc.put("processId", processId);
		doc.put("processName", processModelConfig.getConfigName());
		doc.put("commitMsg", commitMsg);
		doc.put("data", dataDocs);
		processModelVersionDao.save(doc);
		return ViewUtil.getSuccessView("Y");
	}

	/**
	 * Current nodes are deleted before the snapshot is replayed, so nodes added after the snapshot
	 * do not survive; each snapshot document is then deleted by id and reinserted, which replaces
	 * any existing copy.
	 */
	@RestConfig(configName = "流程恢复到一个历史版本", method = "POST", url = "/restore")
	@Params(value = { @Param(id = "id", name = "唯一id", required = true) })
	public DocAndView saveNewVersion(String id) throws Exception {
		Document doc = this.processModelVersionDao.getById(id);
		List<Document> dataDocs = doc.getList("data", Document.class);
		for(Document nodeDoc:this.processNodeDao.listByProcessId(DocumentUtil.getString(doc, "processId"))) {
			MongoUtil.deleteById(this.processNodeDao.getCollection(), DocumentUtil.getDocumentId(nodeDoc));
		}
		for(Document dataDoc:dataDocs) {
			// Documents whose pNodeType is "process" go to the configuration collection; every
			// other document goes to the node collection.
			if(DocumentUtil.getString(dataDoc, "pNodeType").equals("process")) {
				MongoUtil.deleteById(this.processModelConfigDao.getCollection(), DocumentUtil.getDocumentId(dataDoc));
				MongoUtil.insert(this.processModelConfigDao.getCollection(), dataDoc);
			}else {
				MongoUtil.deleteById(this.processNodeDao.getCollection(), DocumentUtil.getDocumentId(dataDoc));
				MongoUtil.insert(this.processNodeDao.getCollection(), dataDoc);
			}
		}
		// The count covers every snapshot document, the configuration document included.
		return ViewUtil.getSuccessView("成功恢复版本的("+dataDocs.size()+")条数据记录!");
	}
	
	/**
	 * processId is optional; any filtering it implies is left to the version store.
	 */
	@RestConfig(configName = "分页列出版本", method = "GET", url = "/list")
	@Params(value = { @Param(id = "processId", name = "流程Id", required = false) })
	public DocAndView listByPage(String processId) throws Exception {
		return ViewUtil.getJsonView(this.processModelVersionDao.listByProcessId(processId));
	}
	
	@RestConfig(configName = "删除版本", method = "POST", url = "/delete")
	@Params(value = { @Param(id = "ids", name = "版本Ids", required = false) })
	public DocAndView delete(String ids) throws Exception {
		return ViewUtil.getSuccessView(this.processModelVersionDao.deleteByIds(ids));
	}

}
