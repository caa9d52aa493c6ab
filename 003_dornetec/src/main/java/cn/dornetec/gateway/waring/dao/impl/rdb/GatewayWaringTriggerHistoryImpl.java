/*
 * Stores warning trigger history entries in a relational table, reached through the platform
 * connection from AppContext, with id as the key column. Reads, deletes, clear and count build SQL
 * around getTableName and bind values to ? placeholders. Listing by ids and paging go through the
 * RdbUtil and RdbPageUtil helpers. save converts the bean to a Document and gives it an id when it
 * has none.
 */
package cn.dornetec.gateway.waring.dao.impl.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.gateway.waring.dao.IGatewayWaringTriggerHistoryDao;
import cn.dornetec.gateway.waring.model.GatewayWaringTriggerHistoryEntry;

import java.util.List;

import org.bson.Document;

import ru.yandex.clickhouse.util.apache.StringUtils;

@BeanConfig(appId = "gateway", beanId = "rdb.GatewayWaringTriggerHistory",beanName = "预警规则历史消息记录",beanType = "Dao",autowired = false, singleton = true,hotMode = true)
public class GatewayWaringTriggerHistoryImpl extends RdbBaseDao<GatewayWaringTriggerHistoryEntry> implements IGatewayWaringTriggerHistoryDao {
    @Override
    public List<GatewayWaringTriggerHistoryEntry> listByIds(String ids) throws Exception {
        // The id string is matched against the id key column through RdbUtil.
        return RdbUtil.listBeansByKeyIds(AppContext.getPlatformConnection(),getTableName(),ids,"id",GatewayWaringTriggerHistoryEntry.class);
    }


    @Override
    public GatewayWaringTriggerHistoryEntry getById(String id) throws Exception {
        String sql = new StringBuilder().append("select * from ").append(getTableName()).append(" where id=?").toString();
        return RdbUtil.getBean(AppContext.getPlatformConnection(),GatewayWaringTriggerHistoryEntry.class,sql,id);
    }

    @Override
    public int delete(GatewayWaringTriggerHistoryEntry obj) throws Exception {
        String sql = new StringBuilder().append("delete from ").append(getTableName()).append(" where id=?").toString();
        // Only the entry's id decides which row is removed; the bean's other fields are ignored.
        return RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(),sql,obj.getId());
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        // The count is the number of entries loaded and handed to delete, not the row counts
        // delete returns; for example, ids matching two rows give 2.
        List<GatewayWaringTriggerHistoryEntry> objs = listByIds(ids);
        int i=0;
        for(GatewayWaringTriggerHistoryEntry obj:objs){
            delete(obj);
            i++;
        }
        return i;
    }

    @Override
    public Document save(GatewayWaringTriggerHistoryEntry obj) throws Exception {
        final Document doc = DocumentUtil.bean2Doc(obj);
        // A null, empty or whitespace-only id gets a fresh id from DocumentUtil, so saveDoc has a
        // value for its key column.
        if(StringUtils.isBlank(DocumentUtil.getDocumentId(doc))){
            doc.put("id",DocumentUtil.getNewDocumentId());
        }
        RdbUtil.saveDoc(AppContext.getPlatformConnection(),getTableName(),doc,"id");
        // The returned document carries any generated id, so the caller learns the key of a newly
        // inserted row.
        return doc;
    }

    @Override
    public IBasePageBean<GatewayWaringTriggerHistoryEntry> listByPage(String parentId) throws Exception {
        // parentId passes through formatSqlValue before it is placed inside the quoted where
        // condition, and rows come back newest first by createTime.
        parentId = RdbUtil.formatSqlValue(parentId);

        return RdbPageUtil.listByPage(AppContext.getPlatformConnection(),this,"*","order by createTime desc"
                ,new StringBuilder().append("parentId='").append(parentId).append("'").toString());
    }

    @Override
    public void clear(String parentId) throws Exception {
        String sql = new StringBuilder().append("delete from ").append(getTableName()).append(" where parentId=?").toString();
        RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(),sql,parentId);
    }

    @Override
    public long getCount(String reqdate, String parentId) throws Exception {
        String sql = new StringBuilder().append("select count(*) as total from ").append(getTableName()).append(" where reqdate=? and parentId=?").toString();
        String total = RdbUtil.getColumnValue(AppContext.getPlatformConnection(),sql,reqdate,parentId);
        // The count comes back as a string and is parsed here; a null value would make
        // Long.parseLong throw NumberFormatException.
        return Long.parseLong(total);
    }


}
