package com.huawei.it.eip.ump.common.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the key passwords that a TLS settings file holds as ciphertext (see TLSUtil). The key
 * file holds the AES key in Base64; a ciphertext is the Base64 of a 12-byte IV followed by the
 * AES/GCM output with its 128-bit tag.
 */
public class Encryptor {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String getPrivateKeyFromFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
    }

    public static String GCMDecrypt(String ciphertext, String key) throws EncryptorException {
        try {
            byte[] data = Base64.getDecoder().decode(ciphertext.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptorException("Failed to decrypt: " + e.getMessage());
        }
    }
}
