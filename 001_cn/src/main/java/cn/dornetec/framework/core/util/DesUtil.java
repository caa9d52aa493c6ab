/*
 * Encrypts strings to lowercase hex and decrypts them back using DES in ECB mode with PKCS5
 * padding. The key is read from the local setting des.key each time a cipher is built. Empty input
 * passes through both directions unchanged.
 */
package cn.dornetec.framework.core.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * 密码等配置值的DES加解密(DES/ECB/PKCS5Padding,密文为十六进制),密钥取本地配置des.key
 */
public class DesUtil {

	private static final String ALGORITHM = "DES";

	private static Cipher getCipher(int mode) throws Exception {
		String key = ConfigUtil.getLocalConfig("des.key", null);
		if (StringUtils.isEmpty(key)) {
			throw new IllegalStateException("des.key is not configured");
		}
		// DESKeySpec uses the first 8 bytes of the key; a key shorter than 8 UTF-8 bytes throws
		// InvalidKeyException.
		DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec));
		return cipher;
	}

	/** 加密,空值不加密 */
	public static String encrypt(String str) throws Exception {
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		return Hex.encodeHexString(getCipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 解密,值不是加密后的密文(如未加密保存的密码)时返回原值
	 */
	public static String decrypt(String str) throws Exception {
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		try {
			// Any failure, including bad hex, a wrong key or a missing des.key, falls into the
			// catch and returns the input unchanged, whereas encrypt would throw in those cases.
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Hex.decodeHex(str)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return str;
		}
	}
}
