/*
 * Reads and writes users in Mongo and hides the stored password hash in every list result.
 * listByPage, listByDeptCode and listByFilters all go through hidePasswords, which overwrites each
 * password with "-" on the returned objects. getByUserId, getByVxUid and getById return entries as
 * stored. OrgPersonLogic.editPerson treats "-" as "keep the old password", so an edited list entry
 * can be saved back without losing the hash.
 */
package cn.dornetec.framework.org.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 用户Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "OrgPersonsDao", beanName = "用户Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgPersonsDaoImpl extends MongoBaseDao<P_OrgPersonsEntry> implements IOrgPersonsDao {

	@Override
	public P_OrgPersonsEntry getByUserId(String userId) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("userId", userId), P_OrgPersonsEntry.class);
	}

	@Override
	public P_OrgPersonsEntry getByVxUid(String vxUid) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("vxUid", vxUid), P_OrgPersonsEntry.class);
	}

	@Override
	public P_OrgPersonsEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_OrgPersonsEntry.class);
	}

	@Override
	public IBasePageBean<P_OrgPersonsEntry> listByPage() throws Exception {
		// An empty Document acts as a match-all filter, so this pages over every user.
		return listByPage(new Document());
	}

	@Override
	public IBasePageBean<P_OrgPersonsEntry> listByPage(Bson filters) throws Exception {
		IBasePageBean<P_OrgPersonsEntry> pageBean = MongoPageUtil.listByPage(this, filters);
		// Masks only the current page's entries, in place, before the page is returned.
		hidePasswords(pageBean.getPageBeans());
		return pageBean;
	}

	@Override
	public IBasePageBean<P_OrgPersonsEntry> listByDeptCode(String deptCode) throws Exception {
		// Matches only the user's own departmentCode, so part-time links are not included;
		// getDeptPersonsFilters covers those.
		return listByPage(Filters.eq("departmentCode", deptCode));
	}

	@Override
	public List<P_OrgPersonsEntry> listByFilters(Bson filters) throws Exception {
		// Sorted ascending by userId, then masked like the paged lists.
		return hidePasswords(MongoUtil.listBeans(getCollection(), filters, "userId", 1, P_OrgPersonsEntry.class));
	}

	/**
	 * Mutates the given entries and returns the same list, so the call can wrap a query result
	 * directly; an empty list passes through unchanged.
	 */
	private static List<P_OrgPersonsEntry> hidePasswords(List<P_OrgPersonsEntry> persons) {
		for (P_OrgPersonsEntry person : persons) {
			person.setPassword("-");
		}
		return persons;
	}

	@Override
	public Document save(P_OrgPersonsEntry obj) throws Exception {
		return saveBean(obj);
	}

	@Override
	public int deleteByUserId(String userId) throws Exception {
		// Splits the comma-separated ids and deletes every user whose userId is among them, so
		// "u1,u2" removes both u1 and u2 in one call.
		return MongoUtil.deleteByFilters(getCollection(), Filters.in("userId", CommonUtil.splitAsList(userId)));
	}
}
