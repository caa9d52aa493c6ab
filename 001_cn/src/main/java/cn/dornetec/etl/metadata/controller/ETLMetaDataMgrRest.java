/*
 * REST handlers under /rest/etl/metadata that serve metadata model configurations to the UI. They
 * can return a flat pick list for one application, a category tree with models at its leaves, or a
 * paged model list with column counts. They can also do a reverse lookup of the ETL process nodes
 * that reference one model. The tree is built by getChildrenNodeJson, which recurses through
 * categoryDao. At each leaf it fills in models from modelConfigDao and keeps only the current
 * user's own models, unless the user is a system super admin.
 */
package cn.dornetec.etl.metadata.controller;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLMetaDataMgrRest", beanName = "元数据管理", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/metadata")
public class ETLMetaDataMgrRest {

	private IAppServiceCategoryDao categoryDao;
	private IModelConfigDao modelConfigDao;

	/**
	 * Category ids that start with this value plus a dot get no synthetic default node at the root
	 * of the tree.
	 */
	private String publicApplicationId = "ETL01";

	@RestConfig(configName = "选择元数据(所有)", method = "GET", url = "/select/all")
	@Params({ @Param(id = "applicationId", name = "应用applicationId", required = false) })
	public DocAndView metaDataSelectAll(String applicationId) throws Exception {
		// applicationId is optional; when it is absent the value is null, and a MongoDB equality
		// on null matches documents whose field is null or missing.
		Bson filters = Filters.eq("applicationId", applicationId);
		List<P_ModelConfigEntry> modelConfigEntrys = modelConfigDao.listByFilters(filters);

		List<Document> docs = new ArrayList<Document>();
		for (P_ModelConfigEntry modelConfigEntry : modelConfigEntrys) {
			Document doc = new Document();
			// For example, model "Orders" on table "T_ORDER" gives text "Orders(T_ORDER)" with
			// value "T_ORDER".
			doc.put("text", modelConfigEntry.getModelName() + "(" + modelConfigEntry.getTableName() + ")");
			doc.put("value", modelConfigEntry.getTableName());

			docs.add(doc);
		}

		return ViewUtil.getJsonView(docs);
	}

	@RestConfig(configName = "选择元数据(按树型列表)", method = "GET", url = "/select")
	@Params({	@Param(id = "categoryId", name = "分类Id", required = true),
				@Param(id = "applicationId", name = "应用applicationId", required = true) })
	public DocAndView metaDataSelect(String categoryId, String applicationId) throws Exception {
		// "root" is the starting pseudo-node whose direct children form the top level of the tree.
		List<Document> docs = this.getChildrenNodeJson(categoryId, "root", applicationId);

		return ViewUtil.getJsonView(docs);
	}

	@RestConfig(configName = "分页列出元数据模型", method = "GET", url = "/listByPage")
	public DocAndView listModelsByPage() throws Exception {
		Bson filters = null;

		IBasePageBean<P_ModelConfigEntry> pageBean = modelConfigDao.listByPage(filters);

		for (P_ModelConfigEntry modelObj : pageBean.getPageBeans()) {
			// serviceCount is overwritten with the number of column configs of each model on the
			// page, which costs one lookup per model.
			modelObj.setServiceCount(ModelDaoFactory.getModelColumnConfigsByModelId(modelObj.getModelId()).size());
		}

		return ViewUtil.getJsonView(pageBean);
	}

	@RestConfig(configName = "列出元数据模型被引用的流程", method = "GET", url = "/process")
	@Params({ @Param(id = "configId", name = "configId", required = true) })
	public DocAndView listProcessByConfigId(String configId) throws Exception {
		// configId is treated as a model id, not as a category or process id.
		P_ModelConfigEntry metaModelConfig = modelConfigDao.getModelByModelId(configId);
		if (metaModelConfig == null) {
			return ViewUtil.getErrorView("元数据模型不存在!");
		}

		String tableName = metaModelConfig.getTableName();
		String dbConnId = metaModelConfig.getDbConnId();

		List<Document> returnNodeDocs = new ArrayList<Document>();

		IETLProcessModelConfigDao processModelConfigDao = BeanFactory.getBean(IETLProcessModelConfigDao.class);
		IETLProcessNodeDao processNodeDao = BeanFactory.getBean(IETLProcessNodeDao.class);
		
		Bson filters = Filters.or(Filters.eq("pNodeType", "process"), //血缘关系配置
				Filters.eq("pNodeType", "sqlReadNode"), //SQL读取节点
				Filters.eq("pNodeType", "metaDataReadNode"), //元数据读取节点
				Filters.eq("pNodeType", "jdbcWriteNode"), //jdbc写入节点
				Filters.eq("pNodeType", "metaDataWriteNode")); //元数据写入节点
		
		// Only nodes of the five types above are scanned, and the process model configs are then
		// appended so they go through the same matching.
		List<Document> processNodeDocs = MongoUtil.listDocs(processNodeDao.getCollection(), filters);

		List<Document> processModelNodeDocs = MongoUtil.listAllDocs(processModelConfigDao.getCollection());
		processNodeDocs.addAll(processModelNodeDocs);
		for (Document processNodeDoc : processNodeDocs) {
			boolean refsFlag = false;
			
			// A direct reference by metaDataConfigId counts on its own, before any table-name
			// matching.
			if (DocumentUtil.getString(processNodeDoc, "metaDataConfigId").equals(configId)) {
				refsFlag = true;
			}else {
				String nodeTableName = DocumentUtil.getString(processNodeDoc, "tableName");
				String nodeDbConnId = DocumentUtil.getString(processNodeDoc, "dbConnId");
				String nodeSqlCode = DocumentUtil.getString(processNodeDoc, "sqlCode");
				
				if (DocumentUtil.getString(processNodeDoc, "pNodeType").equalsIgnoreCase("process")) {
					// Lineage configs store relationshipColumns as text, so the table name is
					// searched with its double quotes. For example, T_ORDER matches text that
					// contains "T_ORDER" in quotes. The display name is replaced so the row reads
					// as a lineage configuration.
					if (DocumentUtil.getString(processNodeDoc, "relationshipColumns").contains("\""+tableName+"\"")) {
						processNodeDoc.put("pNodeName", "血缘关系配置");
						refsFlag = true;
					}
				} else if (nodeDbConnId.equalsIgnoreCase(dbConnId)) {
					if (nodeTableName.equalsIgnoreCase(tableName)) {
						refsFlag = true;
					} else if (nodeSqlCode.contains(" " + tableName + " ") || nodeSqlCode.contains("." + tableName + " ")) {
						refsFlag = true;
					} 
				}
			}
			
			if (refsFlag) {
				// Matches whose processId has no process config are dropped. A process appears
				// once per matching node, so one process can yield several rows.
				P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(processNodeDoc.getString("processId"));
				if (processModelConfig != null) {
					Document returnProcessNodeDoc = new Document();
					// Each row gets a fresh id because processId and pNodeId can repeat across
					// rows.
					returnProcessNodeDoc.put("id", DocumentUtil.getNewDocumentId());
					returnProcessNodeDoc.put("processName", processModelConfig.getConfigName());
					returnProcessNodeDoc.put("processId", processModelConfig.getProcessId());
					returnProcessNodeDoc.put("applicationId", processModelConfig.getApplicationId());
					returnProcessNodeDoc.put("appId", processModelConfig.getAppId());

					returnProcessNodeDoc.put("pNodeName", processNodeDoc.getString("pNodeName"));
					returnProcessNodeDoc.put("pNodeId", processNodeDoc.getString("pNodeId"));
					returnProcessNodeDoc.put("creator", processNodeDoc.getString("creator"));
					returnProcessNodeDoc.put("editTime", processNodeDoc.getString("editTime"));

					returnNodeDocs.add(returnProcessNodeDoc);
				}
			}
		}
		
		Document returnDoc = new Document();
		// The rows are wrapped under "rows" instead of being returned as a bare list.
		returnDoc.put("rows", returnNodeDocs);

		return ViewUtil.getJsonView(returnDoc);
	}

	@SuppressWarnings("unchecked")
	private List<Document> getChildrenNodeJson(String categoryId, String nodeId, String applicationId)
			throws Exception {
		List<Document> docColl = new ArrayList<Document>();

		List<AppServiceCategoryEntry> objList = categoryDao.listSubNodesByNodeId(categoryId, nodeId);

		// Only at the root level, and only for categories outside the public application, a
		// default node with id "all" is appended after the real children. It is then handled like
		// any other child.
		if (nodeId.equalsIgnoreCase("root") && !categoryId.startsWith(publicApplicationId + ".")) {
			AppServiceCategoryEntry defaultCategoryEntry = new AppServiceCategoryEntry();
			defaultCategoryEntry.setCategoryId("all");
			defaultCategoryEntry.setNodeId("all");
			defaultCategoryEntry.setNodeText("缺省分类");

			objList.add(defaultCategoryEntry);
		}

		for (AppServiceCategoryEntry objItem : objList) {
			String nodeName = objItem.getNodeText();
			String nodeItemId = objItem.getNodeId();

			// When isLeafNode returns false the node is expanded recursively. When it returns
			// true, the models under it are listed instead.
			boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);

			Document doc = new Document();
			// The name and the id are each written under two keys, label/text and value/key.
			doc.put("label", nodeName);
			doc.put("text", nodeName);
			doc.put("value", nodeItemId);
			doc.put("key", nodeItemId);

			if (!isLeaf) {
				doc.put("children", this.getChildrenNodeJson(categoryId, nodeItemId, applicationId));
			} else {
				// Models are selected by both the application and the leaf's node id.
				List<P_ModelConfigEntry> metaDataConfigs = modelConfigDao.listModelsByCategoryId(applicationId, nodeItemId);
				List<Document> docs = DocumentUtil.beans2Docs(metaDataConfigs);

				Iterator<Document> it = docs.iterator();
				while (it.hasNext()) {
					Document docItem = it.next();

					// Users who are not super admins keep only the models whose creator is their
					// own user id. Removal goes through the iterator so the list can shrink during
					// the loop.
					if (!AppContext.getUserContext().isSystemSuperAdmin()
							&& !docItem.getString("creator").equals(AppContext.getUserId())) {
						it.remove();
						continue;
					}

					// For example, modelName "Orders", dbConnId "db1" and tableName "T_ORDER" give
					// the label "Orders(db1.T_ORDER)". The value is switched to the model id.
					docItem.put("label",
							docItem.getString("modelName") + "(" + docItem.getString("dbConnId") + "."
									+ docItem.getString("tableName") + ")");

					docItem.put("value", docItem.getString("modelId"));

					// Column configs are removed from each item so the tree response does not
					// carry every model's column list.
					docItem.remove("modelColumnConfigs");
				}

				doc.put("children", docs);
				// A leaf category is still marked as not a leaf, because its models appear under
				// it as children.
				doc.put("isLeaf", false);
			}

			docColl.add(doc);
		}

		return docColl;
	}
}
