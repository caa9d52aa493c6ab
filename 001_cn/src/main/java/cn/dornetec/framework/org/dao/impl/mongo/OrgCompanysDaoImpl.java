/*
 * Reads and writes companies in their Mongo collection through the shared MongoBaseDao helpers.
 * The bean id OrgCompanysDao follows the rule in OrgDaoBeanFactory, and the container keeps one
 * instance of this class. Company codes are sorted and matched as plain strings, so
 * OrgDepartmentsLogic can use them as tree roots.
 */
package cn.dornetec.framework.org.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 机构Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "OrgCompanysDao", beanName = "机构Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgCompanysDaoImpl extends MongoBaseDao<P_OrgCompanysEntry> implements IOrgCompanysDao {

	/**
	 * Pages the whole collection, since no filter is passed.
	 */
	@Override
	public IBasePageBean<P_OrgCompanysEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_OrgCompanysEntry> listAll() throws Exception {
		// Returns every company sorted ascending by companyCode (direction 1), which fixes the
		// order of the root nodes in the trees.
		return MongoUtil.listAllBeans(getCollection(), "companyCode", 1, P_OrgCompanysEntry.class);
	}

	@Override
	public P_OrgCompanysEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_OrgCompanysEntry.class);
	}

	@Override
	public P_OrgCompanysEntry getByCompanyCode(String companyCode) throws Exception {
		// Matches companyCode exactly; OrgDepartmentsLogic passes a top department's parent code
		// here to find its company.
		return MongoUtil.getBean(getCollection(), Filters.eq("companyCode", companyCode), P_OrgCompanysEntry.class);
	}

	@Override
	public Document save(P_OrgCompanysEntry obj) throws Exception {
		// Uses the inherited saveBean and returns the document that it yields.
		return saveBean(obj);
	}
}
