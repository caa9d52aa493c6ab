/*
 * Registers and edits users and stores passwords as md5 values. regNewPerson hashes the given
 * password and saves the entry. editPerson lays the submitted fields over the stored user before
 * saving and treats a "-" password as no change.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import org.bson.Document;

/**
 * 用户的注册与修改,密码保存为其md5值(登录验证LoginValidationService按md5比较)
 */
@BeanConfig(appId = "core", beanId = "OrgPersonLogic", beanName = "用户业务类", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class OrgPersonLogic {

	/**
	 * Not assigned in this class; it must be set before either method runs. getPersonDao returns
	 * this same instance.
	 */
	private IOrgPersonsDao personDao;

	public IOrgPersonsDao getPersonDao() {
		return personDao;
	}

	public P_OrgPersonsEntry regNewPerson(P_OrgPersonsEntry personObj) throws Exception {
		// The caller's object is changed in place, so the returned entry carries the hash rather
		// than the plain text.
		personObj.setPassword(CommonUtil.md5(personObj.getPassword()));
		personDao.save(personObj);
		return personObj;
	}

	/**
	 * 修改用户: 只改给出的字段,其它字段保留原值;密码为-时不改,否则保存新密码的md5值
	 */
	public P_OrgPersonsEntry editPerson(P_OrgPersonsEntry personObj) throws Exception {
		// "-" is what OrgPersonsDaoImpl writes into listed users, so a listed user sent back
		// unchanged gets a null password here. Any other value, such as abc, becomes md5(abc).
		personObj.setPassword("-".equals(personObj.getPassword()) ? null : CommonUtil.md5(personObj.getPassword()));
		P_OrgPersonsEntry oldObj = personDao.getById(personObj.getId());
		// An id that matches no stored user starts from an empty document, so only the submitted
		// fields are saved.
		Document doc = oldObj == null ? new Document() : DocumentUtil.bean2Doc(oldObj);
		// Keys in the submitted document override the stored ones, while keys that only the stored
		// document has are kept.
		doc.putAll(DocumentUtil.bean2Doc(personObj));
		// The merged document is turned into a new entry, and that entry is saved and returned
		// instead of the argument.
		personObj = DocumentUtil.doc2Bean(doc, P_OrgPersonsEntry.class);
		personDao.save(personObj);
		return personObj;
	}
}
