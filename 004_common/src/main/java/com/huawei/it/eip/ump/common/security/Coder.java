package com.huawei.it.eip.ump.common.security;

import java.util.Base64;

/**
 * Text encodings of binary values. The client sends its secret to the connector in this form.
 */
public class Coder {
    /**
     * Standard Base64, without line breaks.
     */
    public static String encryptBASE64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
