/*
 * Checks a user's password against the stored md5 value through the person DAO, and finds users by
 * user id or by bound WeChat uid.
 */
package cn.dornetec.framework.login.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户登录验证,用户的密码保存为其md5值
 */
public class LoginValidationService {

	/**
	 * 验证用户名和密码(32位md5值或明文),成功时返回ok,否则返回错误信息
	 */
	public static String validation(String userId, String password) throws Exception {
		P_OrgPersonsEntry person = getPersonInfo(userId);
		// A missing user and a user without a password get the same message as a wrong password.
		if (person == null || person.getPassword() == null) {
			return "用户名或密码错误!";
		}
		String stored = person.getPassword();
		// Passes in two ways: a 32-character input equal to the stored value ignoring case, or any
		// input whose md5 equals it ignoring case.
		if (stored.equalsIgnoreCase(password) && password.length() == 32 || stored.equalsIgnoreCase(CommonUtil.md5(password))) {
			return "ok";
		}
		return "用户名或密码错误!";
	}

	public static P_OrgPersonsEntry getPersonInfo(String userId) throws Exception {
		return getPersonDao().getByUserId(userId);
	}

	/** 扫码登录时按绑定的微信uid查找用户 */
	public static P_OrgPersonsEntry getPersonInfoByVxUid(String vxUid) throws Exception {
		return StringUtils.isBlank(vxUid) ? null : getPersonDao().getByVxUid(vxUid);
	}

	private static IOrgPersonsDao getPersonDao() {
		return BeanFactory.getBean(IOrgPersonsDao.class);
	}
}
