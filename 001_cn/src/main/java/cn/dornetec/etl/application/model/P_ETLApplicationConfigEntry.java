/*
 * Holds one ETL application's settings as a plain BaseEntry bean with no logic of its own:
 * identifiers, name, category, remark, icon, the designer user ids, a process count and a run
 * flag.
 */
package cn.dornetec.etl.application.model;

import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个ETL应用
 */
public class P_ETLApplicationConfigEntry extends BaseEntry {

	/**
	 * applicationId and appId are separate fields, so setting one leaves the other unchanged.
	 */
	private String applicationId;
	private String applicationName;
	/** 设计者的userId */
	private List<String> designer = new ArrayList<String>();
	private String appId;
	private String categoryId;
	private String remark;
	private String icon;
	/** 应用中的流程数,列表时计算 */
	private int processCount;
	/**
	 * Defaults to false; its accessor is getCanRunFlag rather than isCanRunFlag.
	 */
	private boolean canRunFlag;

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * Starts as an empty ArrayList, so it is non-null unless null is passed to setDesigner; the
	 * live list is returned, so adding ids to it changes this entry.
	 */
	public List<String> getDesigner() {
		return designer;
	}

	public void setDesigner(List<String> designer) {
		this.designer = designer;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Stays 0 until a caller sets it.
	 */
	public int getProcessCount() {
		return processCount;
	}

	public void setProcessCount(int processCount) {
		this.processCount = processCount;
	}

	public boolean getCanRunFlag() {
		return canRunFlag;
	}

	public void setCanRunFlag(boolean canRunFlag) {
		this.canRunFlag = canRunFlag;
	}
}
