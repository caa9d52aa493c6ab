/*
 * Stores process rule entries in MongoDB, mostly by building a Filters predicate and passing it,
 * with the inherited getCollection(), to MongoUtil helpers. Saving also hands each entry to
 * CommitHistoryUtil first. listProcessNodeByRuleId reaches into the process-node and
 * process-model-config DAOs, taken from the BeanFactory on each call, to list the nodes that use a
 * rule together with their process names.
 */
package cn.dornetec.etl.rule.dao.impl;

import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.rule.dao.IETLProcessRuleDao;
import cn.dornetec.etl.rule.model.P_ETLProcessRuleEntry;
import cn.dornetec.framework.coderepository.service.CommitHistoryUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl", beanId = "ETLProcessRuleDaoImpl", beanName = "ETL流程规则", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ETLProcessRuleDaoImpl extends MongoBaseDao<P_ETLProcessRuleEntry> implements IETLProcessRuleDao {

    @Override
    public P_ETLProcessRuleEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_ETLProcessRuleEntry.class);
    }

    @Override
    public int save(P_ETLProcessRuleEntry obj) throws Exception {
        // Runs before the write, so this call happens even if the save afterwards fails; it
        // receives the entry id, the literal "ruleCode" and the whole entry.
        CommitHistoryUtil.add(obj.getId(), "ruleCode", obj);
        Document doc = MongoUtil.save(getCollection(), obj);
        // A non-null saved document counts as one written entry; anything else reports 0.
        if (doc != null)
            return 1;
        return 0;
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public int delete(P_ETLProcessRuleEntry obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }


    @Override
    public int deleteByCategoryId(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    public IBasePageBean<P_ETLProcessRuleEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this, filters);
    }

    public P_ETLProcessRuleEntry getByRuleId(String ruleId) throws Exception {
        Bson filters = Filters.eq("ruleId", ruleId);
        return MongoUtil.getBean(getCollection(), filters, P_ETLProcessRuleEntry.class);
    }

    @Override
    public List<P_ETLProcessRuleEntry> listByCategoryId(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        return MongoUtil.listBeans(getCollection(), filters, P_ETLProcessRuleEntry.class);
    }

    @Override
    public List<P_ETLProcessRuleEntry> listByRuleId(String ruleIds) throws Exception {
        // Ids are split on commas with no trimming, so "r1, r2" looks for "r1" and " r2"; an empty
        // string yields one filter on ruleId equal to the empty string.
        String[] ruleIdArray = ruleIds.split(",");
        Bson[] bsonArray = new Bson[ruleIdArray.length];
        for (int i = 0; i < ruleIdArray.length; i++) {
            bsonArray[i] = Filters.eq("ruleId", ruleIdArray[i]);
        }
        // The per-id equality filters are OR-ed, e.g. "r1,r2" becomes or(ruleId=r1, ruleId=r2),
        // matching entries with either id.
        Bson filter = Filters.or(bsonArray);
        return MongoUtil.listBeans(getCollection(), filter, P_ETLProcessRuleEntry.class);
    }

    @Override
    public int getCountByCategoryId(String categoryId) throws Exception {
        // The pseudo-categories "home" and "all", in any letter case, count the whole collection;
        // categoryId must be non-null because equalsIgnoreCase is called on it.
        if (categoryId.equalsIgnoreCase("home") || categoryId.equalsIgnoreCase("all")) {
            return MongoUtil.getCount(getCollection());
        } else {
            Bson filters = Filters.eq("categoryId", categoryId);
            return MongoUtil.getCount(getCollection(), filters);
        }
    }

    @Override
    public List<P_ETLProcessRuleEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_ETLProcessRuleEntry.class);
    }

    @Override
    public List<Document> listProcessNodeByRuleId(String ruleId) throws Exception {
        IETLProcessModelConfigDao processModelConfigDao = BeanFactory.getBean(IETLProcessModelConfigDao.class);
        IETLProcessNodeDao processNodeDao = BeanFactory.getBean(IETLProcessNodeDao.class);
        MongoCollection<Document> nodemc = processNodeDao.getCollection();
        // A node matches if its ruleId field equals the id or its tableColumns text contains
        // "ruleId":"<id>"; Pattern.quote makes the id match literally, so "a.b" does not match
        // "axb", and String.valueOf turns a null id into the text "null".
        Bson filters = Filters.or(Filters.eq("ruleId", ruleId), Filters.regex("tableColumns", "\"ruleId\":\"" + Pattern.quote(String.valueOf(ruleId)) + "\""));
        List<Document> nodeDocs = MongoUtil.listDocs(nodemc, filters);
        for (Document nodeDoc : nodeDocs) {
            // One config lookup per matched node; nodes whose process has no config are still
            // returned, just without a processName field.
            P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(nodeDoc.getString("processId"));
            if (processModelConfig != null)
                nodeDoc.put("processName", processModelConfig.getConfigName());
        }
        return nodeDocs;
    }


}
