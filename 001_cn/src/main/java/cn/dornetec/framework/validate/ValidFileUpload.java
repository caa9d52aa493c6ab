/*
 * Checks an uploaded file name against a comma-separated list of allowed suffixes, returning null
 * to accept it or a message naming the allowed types.
 */
package cn.dornetec.framework.validate;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;

/**
 * 上传文件的类型校验: 参数的validateBeanArgs为允许的文件后缀,多个用逗号分隔(如.zip,.rar)
 */
@BeanConfig(appId = "core", beanId = "ValidFileUpload", beanName = "上传文件类型校验", beanType = "Validate")
public class ValidFileUpload {

	/** 文件名fileName的后缀为fileTypes之一时返回null,否则返回拒绝的原因 */
	public String validate(String fileName, String fileTypes) {
		for (String fileType : CommonUtil.splitAsList(fileTypes)) {
			// Both sides are lower-cased, so a.ZIP matches .zip; the test is a plain suffix check
			// on the whole name.
			if (fileName.toLowerCase().endsWith(fileType.toLowerCase())) {
				return null;
			}
		}
		return "只能上传" + fileTypes + "格式的文件!";
	}
}
