/*
 * MongoDB DAO for application service category nodes, built on the collection from MongoBaseDao
 * and the MongoUtil helpers. A node's children are the documents whose parentNodeId equals its
 * nodeId, and a node is a leaf when no such document exists. The regex variants treat categoryId
 * as a pattern, also filter by appId and system, and read applicationId, applicationIds and
 * searchFilters from the current request through RequestUtil, so they depend on being called
 * within a request. deleteByNodeId removes a whole subtree depth-first, and the name lookups build
 * their categoryId as appId plus ".ServiceCategory".
 */
package cn.dornetec.designer.category.dao.impl;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppServiceCategoryDao",beanName = "应用服务分类Dao",beanType = "Dao",autowired = false, singleton =true, hotMode = true)
public class AppServiceCategoryDaoImpl extends MongoBaseDao<AppServiceCategoryEntry> implements IAppServiceCategoryDao {

    @Override
    public List<AppServiceCategoryEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, AppServiceCategoryEntry.class);
    }

    @Override
    public AppServiceCategoryEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, AppServiceCategoryEntry.class);
    }

    @Override
    public Document save(AppServiceCategoryEntry obj) throws Exception {
        // Persistence is delegated to MongoBaseDao.saveBean, which returns the saved document.
        return saveBean(obj);
    }

    @Override
    public List<AppServiceCategoryEntry> regexListSubNodesByNodeId(String categoryId, String nodeId, String appId, int system)throws Exception {
        String applicationId = RequestUtil.getString("applicationId");
        String applicationIds = RequestUtil.getString("applicationIds");
        String nodeIdRule = RequestUtil.getString("searchFilters");
        // Filters.regex makes categoryId an unanchored pattern, so it matches any stored
        // categoryId containing it, and a "." in it matches any character.
        Bson filters =  Filters.and(Filters.regex("categoryId",categoryId),
                Filters.eq("parentNodeId",nodeId),Filters.eq("appId",appId),Filters.eq("system",system));


        // searchFilters, when present, is matched exactly against nodeId rather than used as a
        // pattern.
        if(StringUtils.isNotBlank(nodeIdRule)){
            filters = Filters.and(filters, Filters.eq("nodeId",nodeIdRule));
        }


        // When system is 1, no applicationId scoping is applied. Otherwise, an application other
        // than "home" is matched exactly, and "home" with an applicationIds list such as "a,b"
        // becomes an $in on ["a","b"].
        if(!"home".equals(applicationId) && system != 1 && StringUtils.isNotBlank(applicationId)){
            filters = Filters.and( Filters.eq("applicationId",applicationId),filters);
        }

        if("home".equals(applicationId) && system != 1 && StringUtils.isNotBlank(applicationIds)){
            filters = Filters.and( Filters.in("applicationId", applicationIds.split(",")),filters);
        }
        // Results are ordered by sort ascending.
        return MongoUtil.listBeans(getCollection(), filters, "sort", 1, AppServiceCategoryEntry.class);
    }

    @Override
    public boolean regexIsLeafNode(String categoryId, String nodeId,String appId, int system) throws Exception {
        String applicationId = RequestUtil.getString("applicationId");

        String applicationIds = RequestUtil.getString("applicationIds");
        Bson filters =  Filters.and(Filters.regex("categoryId",categoryId),
                Filters.eq("parentNodeId",nodeId),Filters.eq("appId",appId),Filters.eq("system",system));

        // Unlike regexListSubNodesByNodeId, this exact-applicationId filter has no system != 1
        // check, and searchFilters is not applied here.
        if(!"home".equals(applicationId) && StringUtils.isNotBlank(applicationId)){
            filters = Filters.and( Filters.eq("applicationId",applicationId),filters);
        }

        if("home".equals(applicationId) && system != 1 && StringUtils.isNotBlank(applicationIds)){
            filters = Filters.and( Filters.in("applicationId", applicationIds.split(",")),filters);
        }

        // A single match is enough to prove the node has a child; null means no child, so the node
        // is a leaf.
        AppServiceCategoryEntry doc = MongoUtil.getBean(getCollection(), filters, AppServiceCategoryEntry.class);
        if(doc == null){
            return true;
        }else{
            return false;
        }
    }


    @Override
    public List<AppServiceCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters =  Filters.and(Filters.eq("categoryId",categoryId),Filters.eq("parentNodeId",nodeId));
        return MongoUtil.listBeans(getCollection(), filters, "sort", 1, AppServiceCategoryEntry.class);
    }


    @Override
    public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
        // Exact categoryId match, with no application or system scoping.
        Bson filters =  Filters.and(Filters.eq("categoryId",categoryId),Filters.eq("parentNodeId",nodeId));
        AppServiceCategoryEntry doc = MongoUtil.getBean(getCollection(), filters, AppServiceCategoryEntry.class);
        if(doc == null){
            return true;
        }else{
            return false;
        }
    }


    @Override
    public AppServiceCategoryEntry getByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters =  Filters.and(Filters.eq("categoryId",categoryId),Filters.eq("nodeId",nodeId));
        return MongoUtil.getBean(getCollection(), filters, AppServiceCategoryEntry.class);
    }


    @Override
    public int deleteByNodeId(String categoryId, String nodeId) throws Exception{
        // Children are deleted before their parent by recursing over listSubNodesByNodeId. Only
        // the count from deleting this node itself is returned; deletions of descendants are not
        // added to it.
        List<AppServiceCategoryEntry> subNodes = listSubNodesByNodeId(categoryId, nodeId);
        for(AppServiceCategoryEntry subNode : subNodes){
            deleteByNodeId(categoryId, subNode.getNodeId());
        }
        Bson filters =  Filters.and(Filters.eq("categoryId",categoryId),Filters.eq("nodeId",nodeId));
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }


    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(),ids);
    }

    @Override
    public long getCountByCategoryId(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId",categoryId);
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public String getCategoryNameById(String appId,String nodeIds) throws Exception {
        if (StringUtils.isBlank(nodeIds)){
            return "";
        }

        // The category is fixed to the application's ".ServiceCategory" tree, so appId "x"
        // searches categoryId "x.ServiceCategory".
        String categoryId = appId+".ServiceCategory";
        String[] categoryIdArray = StringUtils.split(nodeIds, ",");
        List<Bson> bsonArray = new ArrayList<Bson>();
        // Each nodeId becomes its own equality filter, and together they are OR-ed into one
        // condition.
        for (String nodeId : categoryIdArray) {
            if(StringUtils.isNotBlank(categoryId)) {
                Bson filter = Filters.eq("nodeId", nodeId);
                bsonArray.add(filter);
            }
        }
        Bson filters = MongoFiltersUtil.getOrBsonByBsonArray(bsonArray);
        filters = Filters.and(filters, Filters.eq("categoryId",categoryId));
        List<Document> docs = MongoUtil.listDocs(getCollection(), filters);
        // Names are joined in the order the query returns them, not the order of nodeIds, and ids
        // with no match are dropped. For example, "a,b" where only b exists yields just b's
        // nodeText.
        StringBuilder nameStr = new StringBuilder();
        for(Document doc : docs){
            if(nameStr.length() > 0 ){
                nameStr.append(",");
            }
            nameStr.append(doc.getString("nodeText"));
        }
        return nameStr.toString();
    }

    @Override
    public String getNodeIdByNodeText(String appId, String nodeText) throws Exception {
        if(StringUtils.isBlank(nodeText)){
            return "";
        }
        String categoryId = appId+".ServiceCategory";
        Bson filters = Filters.and(Filters.eq("nodeText", nodeText), Filters.eq("categoryId",categoryId));
        // If several nodes share the same text, whichever document getDoc returns first is used.
        // No match yields an empty string.
        Document doc = MongoUtil.getDoc(getCollection(), filters);
        String nodeId = "";
        if(doc != null){
            nodeId = doc.getString("nodeId");
        }
        return nodeId;
    }

    @Override
    public List<AppServiceCategoryEntry> listAllByCategoryId(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId",categoryId);
        // Unlike the sub-node listing, this query passes no sort field.
        return MongoUtil.listBeans(getCollection(), filters, AppServiceCategoryEntry.class);
    }
}
