/*
 * Builds graph data linking data sources that processes move data between. Every data-source
 * config becomes one node and one category of its own. Then, for each process model, the process's
 * nodes are split by pNodeRole. Each source/target pair with different dbConnId values adds a link
 * from the source connection to the target connection. The nodes, links and categories lists are
 * returned together as one JSON document.
 */
package cn.dornetec.etl.process.report.relationship;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLDataSourceRelationShipRest",
        beanName = "数据源关系图", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/relationship")
public class ETLDataSourceRelationShipRest {
    /**
     * dataSourceConfigDao supplies the graph nodes, and processModelConfigDao and processNodeDao
     * supply the links. None of the three is assigned in this class.
     */
    private IDataSourceConfigDao dataSourceConfigDao;
    private IETLProcessNodeDao processNodeDao;
    private IETLProcessModelConfigDao processModelConfigDao;
    @RestConfig(configName = "数据源关系", method = "GET", url = "/datasource")
    public DocAndView datasourceReport() throws Exception {
        List<Document> nodeDocs = new ArrayList<>();
        List<Document> linkDocs = new ArrayList<>();
        List<Document> categoryDocs = new ArrayList<>();
        // i is both the node's category index and its position in categoryDocs, so node k belongs
        // to category k.
        int i = 0;
        List<P_DataSourceConfig> allDataSources = this.dataSourceConfigDao.listAll();
        for(P_DataSourceConfig dataSourceConfig:allDataSources) {
            Document itemdoc = new Document();
            itemdoc.put("name",dataSourceConfig.getConfigName());
            itemdoc.put("dataSourceId",dataSourceConfig.getConfigId());
            itemdoc.put("remark",dataSourceConfig.getRemark());
            itemdoc.put("symbolSize","15");
            // The node id is the config id. Links use dbConnId values as source and target, so a
            // link lands on a node only when the dbConnId equals some configId.
            itemdoc.put("id",dataSourceConfig.getConfigId());
            // The flag is stored under the path $.label.normal.show rather than as a top-level
            // key.
            DocumentUtil.setPathValue(itemdoc,"$.label.normal.show",true);
            itemdoc.put("category",i);

            nodeDocs.add(itemdoc);

            Document cdoc = new Document();
            cdoc.put("name",dataSourceConfig.getConfigName());

            categoryDocs.add(cdoc);
            i++;
        }
        // $ne also matches models that have no processId field at all. getString then returns null
        // for them, and the per-model query becomes processId == null.
        Bson filters = Filters.ne("processId","");
        List<Document> processModels = MongoUtil.listDocs(this.processModelConfigDao.getCollection(),filters,"processId");
        for(Document processModel:processModels){
            List<Document> allSourceDocs = new ArrayList<>();
            List<Document> allTargetDocs = new ArrayList<>();
            // filters is reused and replaced for each model, so each query returns only that
            // process's nodes.
            filters = Filters.eq("processId",processModel.getString("processId"));
            List<Document> allNodes = MongoUtil.listDocs(this.processNodeDao.getCollection(),filters,
                    "processId,pNodeRole,pNodeName,pNodeId,dbConnId");
            for(Document nodeDoc:allNodes){
                String pNodeRole = nodeDoc.getString("pNodeRole");
                // Nodes with no role are skipped, and roles other than "source" and "target" are
                // ignored.
                if (pNodeRole == null){
                    continue;
                }
                if (pNodeRole.equals("source")){
                    allSourceDocs.add(nodeDoc);
                } else if (pNodeRole.equals("target")){
                    allTargetDocs.add(nodeDoc);
                }
            }
            // 每个源节点与目标节点之间连一条线，同一数据源不连
            int x = 0;
            for(Document sourceDoc:allSourceDocs){
                for(Document targetDoc:allTargetDocs){
                    String srcDbConnId = DocumentUtil.getString(sourceDoc,"dbConnId");
                    String destDbConnId = DocumentUtil.getString(targetDoc,"dbConnId");
                    // The comparison ignores case, so "DB1" and "db1" count as the same connection
                    // and get no link.
                    if (srcDbConnId.equalsIgnoreCase(destDbConnId)){
                        continue;
                    }
                    Document linkDoc = new Document();
                    linkDoc.put("source",srcDbConnId);
                    linkDoc.put("target",destDbConnId);
                    linkDoc.put("name",srcDbConnId+"=>"+destDbConnId);
                    // Each link also records its source connection as dataSourceId.
                    linkDoc.put("dataSourceId",srcDbConnId);
                    linkDoc.put("id",x);
                    // Links are not de-duplicated. The same connection pair appears once per
                    // source/target node pair and once per process that contains it.
                    linkDocs.add(linkDoc);
                    x++;
                }
            }
        }
        Document returnDoc = new Document();
        returnDoc.put("nodes",nodeDocs);
        returnDoc.put("links",linkDocs);
        returnDoc.put("categories",categoryDocs);
        return ViewUtil.getJsonView(returnDoc);
    }
}
