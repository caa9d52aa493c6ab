/*
 * Builds a star graph of the API portal applications around one hub node and returns it as JSON
 * with nodes and links lists. Each application becomes a node carrying its count of API configs,
 * and every node is then linked to the hub.
 */
package cn.dornetec.gateway.monitor.controller;

import cn.dornetec.apiportal.dao.IApiPortalApplicationDao;
import cn.dornetec.apiportal.dao.IApiProtalApiConfigDao;
import cn.dornetec.apiportal.model.P_ApiProtalApplication;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * @ClassName StarArchitectureRest
 * @Description 生成星型拓朴图
 */
@BeanConfig(appId = "core",
        beanId = "StarArchitectureRest",
        beanName = "生成星型架构图",
        beanType = "Controller",
        autowired = true,
        singleton = true,
        hotMode = true)
public class StarArchitectureRest {
    private IApiPortalApplicationDao apiPortalApplicationDao;
    private IApiProtalApiConfigDao apiProtalApiConfigDao;
    /**
     * 生成星型拓朴图
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "生成星型架构图",method = "GET",url = "/rest/core/gateway/star/architecture")
    public DocAndView getStarArchitecture()throws Exception{
        Document returnDoc=new Document();
        List<Document> nodeDocs=new ArrayList<>();
        List<Document> linkDocs=new ArrayList<>();
        // i numbers the application nodes in list order and serves as both their category and
        // their string id.
        int i=0;
        List<P_ApiProtalApplication> apps=apiPortalApplicationDao.listAll();
        for (P_ApiProtalApplication app:apps){
            Document doc=new Document();
            doc.put("name",app.getPortalAppName());
            doc.put("symbolSize",35);
            doc.put("value",1);
            doc.put("category",i);
            // One count query runs per application, so the cost grows with the number of
            // applications.
            doc.put("total",apiProtalApiConfigDao.getTotalCountByAppId(app.getPortalAppId()));
            doc.put("id",String.valueOf(i));
            nodeDocs.add(doc);
            i++;
        }

        i=i+1;
        Document doc=new Document();
        doc.put("name","APIM平台");
        doc.put("symbolSize",50);
        doc.put("value",1);
        // The hub's id "gateway" is the fixed target that every link points to.
        doc.put("id","gateway");
        nodeDocs.add(doc);


        // The loop runs after the hub is added, so it covers the hub too: with two apps the links
        // are 0 to gateway, 1 to gateway and gateway to gateway, each reusing its source node's
        // id.
        for(Document nodeDoc:nodeDocs){
            Document linkDoc=new Document();
            linkDoc.put("source",nodeDoc.getString("id"));
            linkDoc.put("target","gateway");
            linkDoc.put("id",nodeDoc.getString("id"));
            linkDocs.add(linkDoc);
        }

        returnDoc.put("nodes",nodeDocs);
        returnDoc.put("links",linkDocs);

        return ViewUtil.getJsonView(returnDoc);
    }
}
