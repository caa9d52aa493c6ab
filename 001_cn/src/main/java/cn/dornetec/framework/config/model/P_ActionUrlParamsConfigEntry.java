/*
 * Describes one input parameter of an API as a mutable bean with unchecked getters and setters. It
 * records where the value comes from, its type, length limits, default and sample value, and an
 * optional validator bean. P_ActionUrlConfigEntry keeps a list of these.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * API的一个输入参数: 转发时fieldId的值改名为mapFieldId
 */
public class P_ActionUrlParamsConfigEntry extends BaseEntry {

	private String fieldId;
	private String mapFieldId;
	private String fieldName;
	/**
	 * fieldType defaults to string, in defaults to query and required to false. A bare entry
	 * therefore describes an optional string query parameter.
	 */
	private String fieldType = "string";
	private boolean required;
	private String sampleValue;
	private String defaultValue;
	/**
	 * validateBeanId names a bean and validateBeanArgs holds its arguments as one string. Both
	 * start null.
	 */
	private String validateBeanId;
	private String validateBeanArgs;
	private String tip;
	/**
	 * An int starting at 0. This class does not define its values.
	 */
	private int enCode;
	/** 参数位置query,path,head,body */
	private String in = "query";
	private String errorCode;
	/**
	 * maxLength and minLength start at 0. This class gives no meaning to 0 and does not check that
	 * min is at most max.
	 */
	private int maxLength;
	private int minLength;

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

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getSampleValue() {
		return sampleValue;
	}

	public void setSampleValue(String sampleValue) {
		this.sampleValue = sampleValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getValidateBeanId() {
		return validateBeanId;
	}

	public void setValidateBeanId(String validateBeanId) {
		this.validateBeanId = validateBeanId;
	}

	public String getValidateBeanArgs() {
		return validateBeanArgs;
	}

	public void setValidateBeanArgs(String validateBeanArgs) {
		this.validateBeanArgs = validateBeanArgs;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public int getEnCode() {
		return enCode;
	}

	public void setEnCode(int enCode) {
		this.enCode = enCode;
	}

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
}
