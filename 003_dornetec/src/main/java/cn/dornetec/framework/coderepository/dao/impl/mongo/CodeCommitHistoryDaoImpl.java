/*
 * Mongo DAO for commit history entries, which are grouped by commitConfigId for paged listing and
 * bulk deletion. Saving an entry stamps the current time. Saving a raw document also records the
 * config id, user, the name of the field holding the code and a new id. getById later uses that
 * field name to expose the code under commitCode.
 */
package cn.dornetec.framework.coderepository.dao.impl.mongo;

import cn.dornetec.framework.coderepository.dao.ICodeCommitHistoryDao;
import cn.dornetec.framework.coderepository.model.P_CodeCommitHistoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(beanId = "CodeCommitHistoryDao",beanName = "设计元素提交的历史记录",appId = "core",autowired = false,
        singleton = true,hotMode = true,beanType = "Dao")
public class CodeCommitHistoryDaoImpl  extends MongoBaseDao<P_CodeCommitHistoryEntry> implements ICodeCommitHistoryDao{

    @Override
    public List<P_CodeCommitHistoryEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(),ids,P_CodeCommitHistoryEntry.class);
    }

    @Override
    public IBasePageBean<Document> listByConfigId(String configId) throws Exception {
        // Paging is delegated to MongoPageUtil with this DAO and a filter on commitConfigId.
        Bson filters = Filters.eq("commitConfigId",configId);
        return MongoPageUtil.listDocsByPage(this,filters);
    }

    @Override
    public Document getById(String id) throws Exception {
        // Each entry records which field holds its code, and "code" is the default when none is
        // recorded. That field's value is copied to commitCode and the original key is removed.
        // For example, commitCodeField "script" makes the script value appear as commitCode.
        Document doc = MongoUtil.getDocById(getCollection(),id);
        String codeFieldId = doc.getString("commitCodeField");
        if(codeFieldId==null){
            codeFieldId = "code";
        }
        doc.put("commitCode",doc.getString(codeFieldId));
        doc.remove(codeFieldId);
        return doc;
    }

    @Override
    public int deleteByConfigId(String configId) throws Exception {
        Bson filters = Filters.eq("commitConfigId",configId);
        // Returns the count MongoUtil reports for entries deleted under this config id.
        return MongoUtil.deleteByFilters(getCollection(),filters);
    }

    @Override
    public Document save(P_CodeCommitHistoryEntry obj) throws Exception {
        // Any commit time already set on the entry is overwritten with the current time.
        obj.setCommitDateTime(DateTimeUtil.getNow());
        return MongoUtil.save(getCollection(),obj);
    }

    @Override
    public Document save(String commitConfigId,String codeFieldId, Document doc) throws Exception {
        // Writes into the caller's document. The id is always freshly generated, replacing any id
        // the document already had, and commitCodeField records which key getById should expose as
        // commitCode.
        doc.put("commitConfigId",commitConfigId);
        doc.put("commitDateTime",DateTimeUtil.getNow());
        doc.put("commitUserId",AppContext.getUserId());
        doc.put("commitCodeField",codeFieldId);
        doc.put("id", DocumentUtil.getNewDocumentId());
        MongoUtil.setNotSaveDefaultFieldValues(doc);
        return MongoUtil.save(getCollection(),doc);
    }


}
