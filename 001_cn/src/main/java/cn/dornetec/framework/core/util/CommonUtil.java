/*
 * Stateless helpers for splitting delimited strings, stream reading, a host-derived machine id,
 * random numbers, Base64 and URL encoding, and MD5 hex. The one stateful check, the install flag,
 * is delegated to InitSystemDataUtil.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.designer.install.service.InitSystemDataUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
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
		// splitByWholeSeparator treats the separator as one whole string, not a set of characters.
		// For example " a, ,b " gives ["a","b"].
		for (String item : StringUtils.splitByWholeSeparator(str, separator)) {
			if (StringUtils.isNotBlank(item)) {
				list.add(item.trim());
			}
		}
		return list;
	}

	public static Set<String> splitAsSet(String str) {
		return splitAsSet(str, ",");
	}

	/**
	 * 按分隔符拆分为集合,保持原顺序并去重
	 */
	public static Set<String> splitAsSet(String str, String separator) {
		// The LinkedHashSet keeps the first occurrence of each item in order: "b,a,b" gives [b,
		// a].
		return new LinkedHashSet<String>(splitAsList(str, separator));
	}

	/**
	 * 两个列表是否有相同的成员
	 */
	public static boolean hasCommonMembers(List<String> list1, List<String> list2) {
		// Collections.disjoint throws NullPointerException if either list is null.
		return !Collections.disjoint(list1, list2);
	}

	/**
	 * 按字符集读取流的全部内容
	 */
	public static String streamToString(InputStream inputStream, String charset) throws Exception {
		return IOUtils.toString(inputStream, charset);
	}

	/**
	 * 本机标识:由主机名与网卡MAC地址产生的UUID,同一台机器不变
	 */
	public static String getSystemUUID() throws Exception {
		// The fingerprint is the host name followed by the hex MAC of each interface that reports
		// one, in enumeration order. It stays the same only while the host name and interfaces
		// stay the same.
		StringBuilder machine = new StringBuilder(InetAddress.getLocalHost().getHostName());
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = networkInterface.getHardwareAddress();
			// Interfaces such as loopback return a null hardware address and add nothing.
			if (mac != null) {
				machine.append(Hex.encodeHexString(mac));
			}
		}
		// nameUUIDFromBytes gives a name-based (type 3) UUID, so the same input always gives the
		// same UUID.
		return UUID.nameUUIDFromBytes(machine.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * 随机整数,范围[min,max)
	 */
	public static int getRandom(int min, int max) {
		// max is exclusive; min >= max throws IllegalArgumentException.
		return ThreadLocalRandom.current().nextInt(min, max);
	}

	/**
	 * UTF-8字符串的Base64编码
	 */
	public static String enBase64(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String unBase64(String str) {
		// Surrounding whitespace is trimmed first; the basic decoder still rejects line breaks or
		// other non-Base64 characters inside the text.
		return new String(Base64.getDecoder().decode(str.trim()), StandardCharsets.UTF_8);
	}

	/**
	 * 按UTF-8进行URL编码
	 */
	public static String encodeUtf8(String str) throws Exception {
		// Form encoding: a space becomes "+" rather than "%20".
		return URLEncoder.encode(str, "UTF-8");
	}

	public static String decodeUtf8(String str) throws Exception {
		return URLDecoder.decode(str, "UTF-8");
	}

	/**
	 * 32位小写md5
	 */
	public static String md5(String str) {
		// A null input is hashed as the empty string, so null and "" give the same digest.
		return DigestUtils.md5Hex(str == null ? "" : str);
	}

	/**
	 * 系统是否已安装初始化数据
	 */
	public static boolean getSystemInitDataFlag() throws Exception {
		return InitSystemDataUtil.isInstalled();
	}
}
