/*
 * Encrypts and decrypts text with DES under a key derived from a string. encrypt prints and
 * swallows any exception and returns null, while decryptor lets failures propagate, so callers
 * handle the two directions differently.
 */
package cn.dornetec.framework.core.util.algorithm;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * DES加解密工具，使用DES/ECB/PKCS5Padding模式，密钥不足8位时补0、超过8位时截断，密文以Base64编码。
 */
public class COREDESUtil {

    private static Cipher getCipher(int mode, String key) throws Exception {
        // A null key becomes empty and is padded with '0' to 8 characters: "ab" becomes
        // "ab000000", and "abcdefghij" is cut to "abcdefgh". Multi-byte UTF-8 characters can make
        // the byte array longer than 8, and DESKeySpec uses only its first 8 bytes.
        String password = StringUtils.left(StringUtils.rightPad(StringUtils.defaultString(key), 8, '0'), 8);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(password.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    /**
     * 加密,出错时返回null
     * @param cleartext 原文
     * @param key 加密key
     */
    public static String encrypt(String cleartext, String key) {
        try {
            return Base64.encodeBase64String(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(cleartext.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密,密文或key不对时抛出异常
     * @param ciphertext 待解密密文
     * @param key 解密key
     */
    public static String decryptor(String ciphertext, String key) throws Exception {
        return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(ciphertext)), StandardCharsets.UTF_8);
    }
}
