/*
 * MongoDB implementation of the column-configuration store, working on the collection provided by
 * MongoBaseDao. Columns are found by parentId, the owning model, and listed ascending by sort.
 * copyAllColumns reuses listAllColumns and saveBean to duplicate a model's columns under another
 * model.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 数据模型字段配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "ModelColumnConfigDao", beanName = "数据模型字段配置Dao操作类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ModelColumnConfigDaoImpl extends MongoBaseDao<P_ModelColumnConfigEntry> implements IModelColumnConfigDao {

	@Override
	public P_ModelColumnConfigEntry getColumnsById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_ModelColumnConfigEntry.class);
	}

	@Override
	public P_ModelColumnConfigEntry getColumnsByColId(String parentId, String colId) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.and(Filters.eq("parentId", parentId), Filters.eq("colId", colId)), P_ModelColumnConfigEntry.class);
	}

	@Override
	public List<P_ModelColumnConfigEntry> listAllColumns(String parentId) throws Exception {
		// The sort direction 1 means ascending order of the sort field.
		return MongoUtil.listBeans(getCollection(), Filters.eq("parentId", parentId), "sort", 1, P_ModelColumnConfigEntry.class);
	}

	@Override
	public Document save(P_ModelColumnConfigEntry obj) throws Exception {
		return saveBean(obj);
	}

	@Override
	public int delete(P_ModelColumnConfigEntry obj) throws Exception {
		return MongoUtil.deleteByBean(getCollection(), obj);
	}

	@Override
	public int deleteByParentId(String parentId) throws Exception {
		// Removes every column whose parentId equals the given model, and returns the count
		// MongoUtil reports.
		return MongoUtil.deleteByFilters(getCollection(), Filters.eq("parentId", parentId));
	}

	@Override
	public int copyAllColumns(String parentId, String newParentId) throws Exception {
		// The columns are read into memory first; only these in-memory beans are changed below,
		// not the documents of the source model.
		List<P_ModelColumnConfigEntry> columns = listAllColumns(parentId);
		for (P_ModelColumnConfigEntry column : columns) {
			// Id and createTime are blanked and parentId is set to the new model before saveBean,
			// so the copies are not saved under the source columns' ids.
			column.setId("");
			column.setCreateTime("");
			column.setParentId(newParentId);
			saveBean(column);
		}
		// Returns how many columns were read: five source columns give 5, one saveBean per column.
		return columns.size();
	}
}
