/*
 * Checks whether an IP address string matches any pattern in a comma-separated list, where each
 * pattern has four dot-separated parts and each part is either * or must equal the address's part
 * exactly.
 */
package cn.dornetec.framework.core.util;

import org.apache.commons.lang3.StringUtils;

/**
 * IP地址的匹配
 */
public class IPUtil {

	/**
	 * ip是否与ipPatterns(多个以逗号分隔)之一相符: 每个为四段,每段为*或与ip的这一段相同,如192.168.*.*
	 */
	public static boolean matchingIP(String ip, String ipPatterns) {
		String[] ipItems = StringUtils.split(StringUtils.defaultString(ip), ".");
		for (String pattern : StringUtils.split(StringUtils.defaultString(ipPatterns), ",")) {
			String[] patternItems = StringUtils.split(pattern.trim(), ".");
			boolean matched = patternItems.length == 4 && ipItems.length == 4;
			for (int i = 0; matched && i < 4; i++) {
				matched = patternItems[i].equals("*") || patternItems[i].equals(ipItems[i]);
			}
			if (matched) {
				return true;
			}
		}
		return false;
	}
}
