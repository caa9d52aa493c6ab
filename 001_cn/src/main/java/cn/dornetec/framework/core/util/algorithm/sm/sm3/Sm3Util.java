/*
 * Computes the SM3 digest of a string's UTF-8 bytes with BouncyCastle's SM3Digest and returns it
 * as lowercase hex.
 */
package cn.dornetec.framework.core.util.algorithm.sm.sm3;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 摘要(BouncyCastle的SM3Digest)
 */
public class Sm3Util {

	/** 文本(UTF-8)的SM3摘要,64位十六进制小写 */
	public static String encrypt(String text) {
		byte[] input = text.getBytes(StandardCharsets.UTF_8);
		SM3Digest digest = new SM3Digest();
		digest.update(input, 0, input.length);
		// SM3 has a 32-byte digest, which encodes to 64 hex characters.
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return Hex.encodeHexString(hash);
	}
}
