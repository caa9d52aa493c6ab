/*
 * Both public methods build the cipher the same way, from pwdHandler's key and the shared IV. A
 * round trip therefore works only when both keys reduce to the same 16 characters. Failures are
 * caught inside and reported through the return value rather than thrown.
 */
package cn.dornetec.framework.core.util.algorithm;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * AES加解密工具，使用AES/CBC/PKCS7Padding模式（需要BouncyCastle提供者），
 * 密文以Base64编码。
 */
public class COREAESUtil {

    private static final String ENCRY_ALGORITHM="AES";

    private static final String CIPHER_MODE="AES/CBC/PKCS7Padding";

    /**
     * Its 16 characters encode to 16 bytes, the AES block size that a CBC IV must match.
     */
    private static final String IV="0000000000000000";
    private final static String CHARACTER="UTF-8";
    private static final int PWD_SIZE=16;

    static {
        // Registers BouncyCastle once at class load; this provider supplies the PKCS7Padding
        // transformation named in CIPHER_MODE.
        Security.addProvider(new BouncyCastleProvider());
    }


    /**
     * Demonstrates a round trip with an 8-character key, printing the Base64 ciphertext and the
     * recovered text.
     */
    public static void main(String[] args) {
        String str = "{userId:\"admin\",age:28}";
        String encryptAES = encryptAES(str,"12345678");
        System.out.println("加密字符串为:" + new String(encryptAES));

        String decryptAES = decryptAES(encryptAES,"12345678");
        System.out.println("解密字符串为:" + new String(decryptAES));
    }

    /**
     * 对密码的处理，不足16位时补0，超过16位时截断为16位
     * @param password
     * @return
     * @throws Exception
     */
    private static byte[] pwdHandler(String password) throws Exception{
        byte[] data = null;
        if (password == null) {
            password = "";
        }
        // Length is counted in characters: "12345678" becomes "1234567800000000", and a
        // 20-character key keeps its first 16. Non-ASCII characters encode to several UTF-8 bytes,
        // which gives a key longer than 16 bytes.
        StringBuffer sb = new StringBuffer(PWD_SIZE);
        sb.append(password);
        while (sb.length() < PWD_SIZE) {
            sb.append("0");
        }
        if (sb.length() > PWD_SIZE) {
            sb.setLength(PWD_SIZE);
        }
        data = sb.toString().getBytes(CHARACTER);
        return data;
    }

    /**
     * 加密
     * @param cleartext 原文
     * @param key 加密key
     * @return
     */
    public static String encryptAES(String cleartext, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(pwdHandler(key), ENCRY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec,
                    new IvParameterSpec(IV.getBytes(CHARACTER)));// 使用CBC模式，需要一个向量iv
            byte[] cipherTextBytes = cipher.doFinal(cleartext.getBytes(CHARACTER));
            return new String(new Base64().encode(cipherTextBytes));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null cleartext, returns null instead of throwing.
            return null;
        }
    }
    /**
     * 解密
     * @param ciphertext 待解密密文
     * @param key 解密key
     * @return
     */
    public static String decryptAES(String ciphertext, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(pwdHandler(key), ENCRY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE, keySpec,
                    new IvParameterSpec(IV.getBytes(CHARACTER)));
            byte[] clearTextBytes = cipher.doFinal(new Base64().decode(ciphertext));
            return new String(clearTextBytes, CHARACTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when decryption fails, for example on bad Base64 or bad padding; the input
        // is then returned unchanged rather than null.
        return ciphertext;
    }
}
