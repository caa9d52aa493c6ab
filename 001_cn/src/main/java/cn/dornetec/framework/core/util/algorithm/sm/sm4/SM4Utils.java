/*
 * Encrypts and decrypts text with SM4 in ECB mode with PKCS7 padding through the BouncyCastle
 * provider, carrying ciphertext as hex. Both directions build their Cipher through cipher(), which
 * normalizes the key string the same way. Two key strings that normalize to the same 16 characters
 * therefore act as the same key.
 */
package cn.dornetec.framework.core.util.algorithm.sm.sm4;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4加解密(SM4/ECB/PKCS7Padding,BouncyCastle提供者),密文为十六进制;密钥为16个字符,不足补0,超出截断
 */
public class SM4Utils {

	static {
		// Registers the provider at class load, because cipher() requests it by name.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** 随机密钥: 16位十六进制字符 */
	public static String generateKey() {
		// 8 random bytes encode to 16 hex characters, exactly the key length cipher() uses without
		// padding or cutting.
		byte[] bytes = new byte[8];
		new SecureRandom().nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}

	public static String strEncode(String text, String key) throws Exception {
		return Hex.encodeHexString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String strDecode(String cipherText, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Hex.decodeHex(cipherText)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// The key is padded with '0' or cut to 16 characters, so abc becomes abc0000000000000. Its
		// UTF-8 bytes must be the 16 bytes SM4 takes, so only ASCII keys fit.
		String keyText = StringUtils.left(StringUtils.rightPad(StringUtils.defaultString(key), 16, '0'), 16);
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
		cipher.init(mode, new SecretKeySpec(keyText.getBytes(StandardCharsets.UTF_8), "SM4"));
		return cipher;
	}
}
