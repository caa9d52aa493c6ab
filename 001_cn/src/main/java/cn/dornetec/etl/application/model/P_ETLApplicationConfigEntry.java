package cn.dornetec.etl.application.model;

import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个ETL应用
 */
public class P_ETLApplicationConfigEntry extends BaseEntry {

	private String applicationId;
	private String applicationName;
	/** 设计者的userId */
	private List<String> designer = new ArrayList<String>();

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

	public List<String> getDesigner() {
		return designer;
	}

	public void setDesigner(List<String> designer) {
		this.designer = designer;
	}
}
