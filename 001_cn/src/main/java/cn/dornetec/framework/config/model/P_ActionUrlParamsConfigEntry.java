package cn.dornetec.framework.config.model;

/**
 * API的一个输入参数: 转发时fieldId的值改名为mapFieldId
 */
public class P_ActionUrlParamsConfigEntry {

	private String fieldId;
	private String mapFieldId;
	/** 参数位置: query,body,head */
	private String in = "query";

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getMapFieldId() {
		return mapFieldId;
	}

	public void setMapFieldId(String mapFieldId) {
		this.mapFieldId = mapFieldId;
	}

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}
}
