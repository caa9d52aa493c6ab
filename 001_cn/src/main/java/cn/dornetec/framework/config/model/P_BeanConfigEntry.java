/*
 * Mutable bean for one bean's registration in the container: its id, owning app, fully qualified
 * class and lifecycle flags, plus a category node and an MD5 of the class bytes.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * Bean容器中一个JavaBean的配置,由@BeanConfig扫描得到
 */
public class P_BeanConfigEntry extends BaseEntry {

	private String beanId;
	private String beanName;
	private String appId;
	private String beanType;
	/** JavaBean的类全名 */
	private String classPath;
	/**
	 * With these defaults, an entry built without setters is a non-lazy singleton with autowiring
	 * and hot mode turned off.
	 */
	private boolean singleton = true;
	private boolean autowired = false;
	private boolean hotMode = false;
	private boolean lazyInit = false;
	/** 所属分类的nodeId */
	private String categoryId;
	/** 类的class文件内容的md5 */
	private String classBodyMd5Code;

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getBeanType() {
		return beanType;
	}

	public void setBeanType(String beanType) {
		this.beanType = beanType;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	/**
	 * The boolean getters use get rather than is, which still exposes singleton, autowired,
	 * hotMode and lazyInit as bean properties.
	 */
	public boolean getSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public boolean getAutowired() {
		return autowired;
	}

	public void setAutowired(boolean autowired) {
		this.autowired = autowired;
	}

	public boolean getHotMode() {
		return hotMode;
	}

	public void setHotMode(boolean hotMode) {
		this.hotMode = hotMode;
	}

	public boolean getLazyInit() {
		return lazyInit;
	}

	public void setLazyInit(boolean lazyInit) {
		this.lazyInit = lazyInit;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Nothing in this class computes the digest, so it stays null until set.
	 */
	public String getClassBodyMd5Code() {
		return classBodyMd5Code;
	}

	public void setClassBodyMd5Code(String classBodyMd5Code) {
		this.classBodyMd5Code = classBodyMd5Code;
	}
}
