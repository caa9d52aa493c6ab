/*
 * Names a set of dates that scheduled processes skip; the entry is referenced by id and has no
 * logic of its own.
 */
package cn.dornetec.etl.menu.model;

import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 假日配置: 一组不运行定时流程的日期,流程配置的holidayIds引用它的id
 */
public class ETLProcessHolidayConfigEntry extends BaseEntry {

	private String configName;
	/** 假日日期,格式为yyyy-MM-dd */
	private List<String> holidayDates = new ArrayList<String>();
	private String remark = "";

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * Starts as an empty list, so it is non-null unless null is passed to setHolidayDates; the
	 * live list is returned, so changes to it change this entry.
	 */
	public List<String> getHolidayDates() {
		return holidayDates;
	}

	public void setHolidayDates(List<String> holidayDates) {
		this.holidayDates = holidayDates;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
