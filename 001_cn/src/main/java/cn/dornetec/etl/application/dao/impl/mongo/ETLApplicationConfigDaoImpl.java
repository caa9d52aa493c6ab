/*
 * Mongo-backed persistence for ETL application records; its collection and database name come from
 * MongoBaseDao. Reads look up applications by applicationId, id, creator, category or id list.
 * Visibility follows one rule: super admins see everything, and other users see applications they
 * created or design. Deletion is keyed by applicationId and cascades over P_ETL collections,
 * action URLs, category nodes and properties, returning the summed count. delete and deleteByIds
 * both route through deleteByApplicationId.
 */
package cn.dornetec.etl.application.dao.impl.mongo;

import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.datasource.MongoDataSource;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 应用管理Dao类
 */
@BeanConfig(appId = "etl", beanId = "ETLApplicationConfigDao",
        beanName = "ETL应用管理Dao持久类", beanType = "Dao", autowired = true,
        singleton = true, hotMode = true)
public class ETLApplicationConfigDaoImpl extends MongoBaseDao<P_ETLApplicationConfigEntry>
        implements IETLApplicationConfigDao {

    @Override
    public List<P_ETLApplicationConfigEntry> listAllApps() throws Exception {
        // Passes "state" with direction -1 as the sort, so with Mongo's convention applications
        // come back in descending state order.
        return MongoUtil.listAllBeans(getCollection(), "state", -1, P_ETLApplicationConfigEntry.class);
    }

    @Override
    public List<P_ETLApplicationConfigEntry> listAppsByIds(String ids) throws Exception {
        // ids arrives as one string and is handed to MongoUtil unchanged, so its format is
        // whatever listBeansByIds parses.
        return MongoUtil.listBeansByIds(getCollection(), ids, P_ETLApplicationConfigEntry.class);
    }

    @Override
    public P_ETLApplicationConfigEntry getAppByApplicationId(String applicationId) throws Exception {
        Bson filter = Filters.eq("applicationId", applicationId);
        // The upgrade controller treats a null result as "no such application" and creates one.
        return MongoUtil.getBean(getCollection(), filter, P_ETLApplicationConfigEntry.class);
    }


    @Override
    public int deleteByApplicationId(String applicationId, boolean packageBakFile) throws Exception {
        int i = 0;
        LogUtil.info("删除ETL应用:" + applicationId, new Object[]{});
        // All collections in the dao's database are listed, and every one with the "P_ETL" prefix
        // loses its documents bound to this applicationId.
        List<Document> tableDocs = MongoUtil.listAllTables(getDbName());
        Bson filters = Filters.eq("applicationId", applicationId);
        for (Document tableDoc : tableDocs) {
            String tableName = tableDoc.getString("tableName");
            if (tableName.startsWith("P_ETL")) {
                i += MongoUtil.deleteByFilters(getDbName(), tableName, filters);
            }
        }

        //删除对外应用服务
        String tableName = BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class);
        // Action URLs are matched on appId, because the upgrade stores the application id in that
        // field for them.
        filters = Filters.eq("appId", applicationId);
        i += MongoUtil.deleteByFilters(getDbName(), tableName, filters);

        //删除ETL定制的调用树
        tableName = BeanUtil.getBeanTableName(AppServiceCategoryEntry.class);
        // Only the process and rule nodes are removed, matched by ids such as
        // "ETL01.processCategory" and "ETL01.ruleCategory".
        filters = Filters.or(Filters.eq("categoryId", applicationId + ".processCategory"),
                Filters.eq("categoryId", applicationId + ".ruleCategory"));
        i += MongoUtil.deleteByFilters(getDbName(), tableName, filters);

        //删除环境变量
        tableName = BeanUtil.getBeanTableName(P_AppPropertiesEntry.class);
        filters = Filters.eq("applicationId", applicationId);
        i += MongoUtil.deleteByFilters(getDbName(), tableName, filters);
        // The return value is the total removed across all collections, not a single record count.
        return i;
    }

    @Override
    public int delete(P_ETLApplicationConfigEntry obj) throws Exception {
        // Deletes by the entry's applicationId, with the backup flag fixed to true.
        return deleteByApplicationId(obj.getApplicationId(), true);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        int i = 0;
        // ids is comma separated. Ids with no stored application are skipped, and the result sums
        // every cascade's counts.
        String[] idArray = ids.split(",");
        for (String id : idArray) {
            P_ETLApplicationConfigEntry obj = getById(id);
            if (obj == null) {
                continue;
            }
            i += deleteByApplicationId(obj.getApplicationId(), true);
        }
        return i;
    }

    @Override
    public Document save(P_ETLApplicationConfigEntry appConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(), appConfigEntry);
    }

    @Override
    public List<P_ETLApplicationConfigEntry> listMyApps() throws Exception {
        String userid = AppContext.getUserId();
        Bson filter = Filters.eq("creator", userid);
        return MongoUtil.listBeans(getCollection(), filter, P_ETLApplicationConfigEntry.class);
    }

    @Override
    public IBasePageBean<P_ETLApplicationConfigEntry> listByPage() throws Exception {
        String userId = AppContext.getUserId();
        // Super admins page over the whole collection without a filter.
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            return MongoPageUtil.listByPage(this);
        } else {
            // Non-admins see an application when any one condition holds: they created it, their
            // id is in designer, or designer is empty, meaning no designer restriction.
            List<Bson> filters = new ArrayList<Bson>();
            filters.add(Filters.eq("creator", userId));
            filters.add(Filters.in("designer", new String[]{userId}));
            filters.add(Filters.size("designer", 0));
            Bson filter = MongoFiltersUtil.getOrBsonByBsonArray(filters);
            return MongoPageUtil.listByPage(this, filter);
        }
    }

    @Override
    public List<P_ETLApplicationConfigEntry> listAppsByCategoryId(String categoryId) throws Exception {
        Bson filter = Filters.eq("categoryId", categoryId);
        return MongoUtil.listBeans(getCollection(), filter, P_ETLApplicationConfigEntry.class);
    }

    @Override
    public boolean isDesignerUser(P_ETLApplicationConfigEntry appConfigEntry) throws Exception {
        List<String> designerUserIds = appConfigEntry.getDesigner();
        String userId = AppContext.getUserId();
        //设计用户数大于0,且当前用户既不是创建者、设计者,也不是超级管理员,则不是设计者
        if (appConfigEntry.getDesigner().size() != 0 && !AppContext.getUserId().equals(appConfigEntry.getCreator())
                && !designerUserIds.contains(userId) && !AppContext.getUserContext().isSystemSuperAdmin()) {
            return false;
        }
        return true;
    }

    @Override
    public P_ETLApplicationConfigEntry getById(String id) throws Exception {
        Bson filter = Filters.eq("id", id);
        return MongoUtil.getBean(getCollection(), filter, P_ETLApplicationConfigEntry.class);
    }

    @Override
    public int getApplicationCount(int type) throws Exception {
        int i = 0;
        String userId = AppContext.getUserId();
        Bson filters = null;
        if (type == 1) {
            //如果是系统管理员,将显示所有的应用,否则显示我的的应用
            if (AppContext.getUserContext().isSystemSuperAdmin()) {
                // Matches every document whose creator is not the empty string; by Mongo's $ne
                // rule this also includes documents without a creator field.
                filters = Filters.ne("creator", "");
            } else {
                // Unlike listByPage, this count leaves out applications with an empty designer
                // list unless the user created them.
                filters = Filters.or(Filters.eq("creator", userId), Filters.in("designer", new String[]{userId}));
            }
        } else if (type == 2) {
            // Type 2 counts only applications the current user created.
            filters = Filters.eq("creator", userId);
        }
        i = MongoUtil.getCount(getCollection(), filters);
        return i;
    }

    @Override
    public List<P_ETLApplicationConfigEntry> getAppByApplicationIds(Set<String> applicationIds) throws Exception {
        // Uses $in over the set, so the order of the returned applications does not follow the
        // set.
        Bson filter = Filters.in("applicationId", applicationIds);
        return MongoUtil.listBeans(getCollection(), filter, P_ETLApplicationConfigEntry.class);
    }

    @Override
    public MongoDatabase getDB() throws Exception {
        // Opens the main client's database named by getDbName, the same one the cascading delete
        // scans.
        return MongoDataSource.getMongoClient(MongoDataSource.MAINCLIENT).getDatabase(getDbName());
    }
}
