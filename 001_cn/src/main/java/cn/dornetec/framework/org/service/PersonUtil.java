/*
 * Turns a comma-separated list of user ids into a comma-separated list of user names, looking up
 * each id through the person Dao bean.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息
 */
public class PersonUtil {

	/**
	 * 用户id(多个用逗号分隔)对应的用户名,逗号分隔;没有这个用户时为其userId
	 */
	public static String getUserNameByUserId(String userIds) throws Exception {
		IOrgPersonsDao personsDao = BeanFactory.getBean(IOrgPersonsDao.class);
		List<String> userNames = new ArrayList<String>();
		for (String userId : CommonUtil.splitAsList(userIds, ",")) {
			P_OrgPersonsEntry person = personsDao.getByUserId(userId);
			// An unknown id keeps its place as the id itself, so for "u1,u9" with only u1 stored
			// the result is u1's name followed by ",u9".
			userNames.add(person == null ? userId : person.getUserName());
		}
		return String.join(",", userNames);
	}
}
