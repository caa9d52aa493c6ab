/*
 * Reads and writes role memberships in Mongo and serves both directions of the relation. By role,
 * the members are listed, paged, or a single member is fetched; by member, the roles are listed,
 * optionally narrowed by member type. Each query is a simple equality filter, or an AND of two, on
 * roleCode, memberCode and memberType.
 */
package cn.dornetec.framework.org.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.model.P_OrgRolesMembersEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 角色成员Dao的Mongo实现类,表P_OrgRolesMembers(用户上下文从中读取用户的角色)
 */
@BeanConfig(appId = "core", beanId = "OrgRolesMembersDao", beanName = "角色成员Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgRolesMembersDaoImpl extends MongoBaseDao<P_OrgRolesMembersEntry> implements IOrgRolesMembersDao {

	@Override
	public List<P_OrgRolesMembersEntry> listAll(String roleCode) throws Exception {
		// All members of the role, sorted ascending by memberCode.
		return MongoUtil.listBeans(getCollection(), Filters.eq("roleCode", roleCode), "memberCode", 1, P_OrgRolesMembersEntry.class);
	}

	@Override
	public IBasePageBean<P_OrgRolesMembersEntry> listByPage(String roleCode) throws Exception {
		// Same roleCode filter as listAll, but paged and in the paging helper's order.
		return MongoPageUtil.listByPage(this, Filters.eq("roleCode", roleCode));
	}

	@Override
	public List<P_OrgRolesMembersEntry> listRolesByMemberCode(String memberCode, String memberType) throws Exception {
		Bson filters = Filters.eq("memberCode", memberCode);
		// A memberType that is null, empty or only whitespace skips the type clause, so every row
		// for the member is matched.
		if (StringUtils.isNotBlank(memberType)) {
			// Example: memberCode u1 with memberType USER gives memberCode = u1 AND memberType =
			// USER, sorted by roleCode.
			filters = Filters.and(filters, Filters.eq("memberType", memberType));
		}
		return MongoUtil.listBeans(getCollection(), filters, "roleCode", 1, P_OrgRolesMembersEntry.class);
	}

	@Override
	public P_OrgRolesMembersEntry getByMemberCode(String roleCode, String memberCode) throws Exception {
		// Both codes must match; this serves as a membership check for one member in one role.
		return MongoUtil.getBean(getCollection(), Filters.and(Filters.eq("roleCode", roleCode), Filters.eq("memberCode", memberCode)),
				P_OrgRolesMembersEntry.class);
	}

	@Override
	public P_OrgRolesMembersEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_OrgRolesMembersEntry.class);
	}

	@Override
	public Document save(P_OrgRolesMembersEntry obj) throws Exception {
		return saveBean(obj);
	}
}
