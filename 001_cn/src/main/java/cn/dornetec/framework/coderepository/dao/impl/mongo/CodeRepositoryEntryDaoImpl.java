/*
 * Mongo-backed store of JavaBean code entries. Each method hands the collection from
 * getCollection() of MongoBaseDao to MongoUtil and filters on beanId or on the record id; save
 * goes through saveBean of the base class.
 */
package cn.dornetec.framework.coderepository.dao.impl.mongo;

import cn.dornetec.framework.coderepository.dao.ICodeRepositoryEntryDao;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;

/**
 * JavaBean代码库Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "CodeRepositoryEntryDao", beanName = "JavaBean代码库Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class CodeRepositoryEntryDaoImpl extends MongoBaseDao<P_CodeRepositoryEntry> implements ICodeRepositoryEntryDao {

	@Override
	public P_CodeRepositoryEntry getByBeanId(String beanId) throws Exception {
		// Matches on the bean's own key, beanId, and returns a single bean.
		return MongoUtil.getBean(getCollection(), Filters.eq("beanId", beanId), P_CodeRepositoryEntry.class);
	}

	@Override
	public Document save(P_CodeRepositoryEntry obj) throws Exception {
		return saveBean(obj);
	}

	@Override
	public P_CodeRepositoryEntry getById(String id) throws Exception {
		// Looks up by record id, not by beanId; the two are separate keys of an entry.
		return MongoUtil.getBeanById(getCollection(), id, P_CodeRepositoryEntry.class);
	}
}
