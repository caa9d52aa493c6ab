package cn.dornetec.framework.core.util;

import cn.dornetec.designer.install.service.InitSystemDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用工具
 */
public class CommonUtil {

	public static List<String> splitAsList(String str) {
		return splitAsList(str, ",");
	}

	/**
	 * 按分隔符拆分为列表,去掉每项两端空白并跳过空项
	 */
	public static List<String> splitAsList(String str, String separator) {
		List<String> list = new ArrayList<String>();
		if (StringUtils.isBlank(str)) {
			return list;
		}
		for (String item : StringUtils.splitByWholeSeparator(str, separator)) {
			if (StringUtils.isNotBlank(item)) {
				list.add(item.trim());
			}
		}
		return list;
	}

	/**
	 * 32位小写md5
	 */
	public static String md5(String str) {
		return DigestUtils.md5Hex(str == null ? "" : str);
	}

	/**
	 * 系统是否已安装初始化数据
	 */
	public static boolean getSystemInitDataFlag() throws Exception {
		return InitSystemDataUtil.isInstalled();
	}
}
