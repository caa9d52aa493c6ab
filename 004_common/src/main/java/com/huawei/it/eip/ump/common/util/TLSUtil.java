/*
 * Loads a TLS properties file and republishes its settings as JVM system properties for the client
 * and server TLS sides. It first sets tls.enable, tls.config.file and the test mode flag, then
 * needs security.file.path to load a private key through Encryptor. Key passwords given as
 * ciphertext properties are decrypted with Encryptor.GCMDecrypt using that key; otherwise the
 * plain password property is copied. Results are process-wide, so a later call overwrites an
 * earlier one.
 */
package com.huawei.it.eip.ump.common.util;

import com.huawei.it.eip.ump.common.security.Encryptor;
import com.huawei.it.eip.ump.common.security.EncryptorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLSUtil {
  private static final Logger logger = LoggerFactory.getLogger(TLSUtil.class);

  public static final String TLS_CLIENT_KEYPASSWORD_CIPHERTEXT = "tls.client.keyPassword.ciphertext";
  public static final String TLS_SERVER_KEYPASSWORD_CIPHERTEXT = "tls.server.keyPassword.ciphertext";

  public static final String SECURITY_FILE_PATH = "security.file.path";

  public static void initTlsConfigByPropertiesFile(String tlsConfigFile) throws IOException, EncryptorException {
    Properties tlsProperties = new Properties();
    // try-with-resources closes the stream after loading; a missing or unreadable file raises
    // IOException.
    try (InputStream in = FileUtils.openInputStream(new File(tlsConfigFile))) {
      tlsProperties.load(in);
    }
    // System.setProperty throws NullPointerException for a null value, so tls.enable and each key
    // copied below must be present in the file.
    System.setProperty("tls.enable", tlsProperties.getProperty("tls.enable"));
    System.setProperty("tls.config.file", tlsConfigFile);
    System.setProperty("tls.test.mode.enable",
        tlsProperties.getProperty("tls.test.mode.enable"));

    String privateKeyFilePath = tlsProperties.getProperty(SECURITY_FILE_PATH);

    String privateKey = null;
    if (null != privateKeyFilePath) {
      privateKey = Encryptor.getPrivateKeyFromFile(privateKeyFilePath);
    } else {
      // Without security.file.path the method returns after setting only the first three
      // properties, leaving every key path and password unset.
      logger.error("privateKeyFilePath is null");
      return;
    }

    System.setProperty("tls.client.keyPath",
        tlsProperties.getProperty("tls.client.keyPath"));

    System.setProperty("tls.client.certPath",
        tlsProperties.getProperty("tls.client.certPath"));

    System.setProperty("tls.client.authServer",
        tlsProperties.getProperty("tls.client.authServer"));

    System.setProperty("tls.client.trustCertPath",
        tlsProperties.getProperty("tls.client.trustCertPath"));

    String tlsClientKeypasswordCiphertext = tlsProperties.getProperty(TLS_CLIENT_KEYPASSWORD_CIPHERTEXT);
    // A client ciphertext password takes precedence over a plain tls.client.keyPassword;
    // decryption failures propagate as EncryptorException.
    if (null != tlsClientKeypasswordCiphertext) {
      String tlsClientKeypassword = Encryptor.GCMDecrypt(tlsClientKeypasswordCiphertext, privateKey);
      System.setProperty("tls.client.keyPassword", tlsClientKeypassword);
    } else {
      System.setProperty("tls.client.keyPassword",
          tlsProperties.getProperty("tls.client.keyPassword"));
    }


    System.setProperty("tls.server.keyPath",
        tlsProperties.getProperty("tls.server.keyPath"));

    System.setProperty("tls.server.certPath",
        tlsProperties.getProperty("tls.server.certPath"));

    System.setProperty("tls.server.authClient",
        tlsProperties.getProperty("tls.server.authClient"));

    System.setProperty("tls.server.trustCertPath",
        tlsProperties.getProperty("tls.server.trustCertPath"));

    System.setProperty("tls.server.need.client.auth",
        tlsProperties.getProperty("tls.server.need.client.auth"));

    System.setProperty("tls.server.mode", tlsProperties.getProperty("tls.server.mode"));

    String tlsServerKeypasswordCiphertext = tlsProperties.getProperty(TLS_SERVER_KEYPASSWORD_CIPHERTEXT);
    // The server password follows the same rule: the ciphertext property wins over the plain one.
    if (null != tlsServerKeypasswordCiphertext) {
      String tlsServerKeypassword = Encryptor.GCMDecrypt(tlsServerKeypasswordCiphertext, privateKey);
      System.setProperty("tls.server.keyPassword", tlsServerKeypassword);
    } else {
      System.setProperty("tls.server.keyPassword",
          tlsProperties.getProperty("tls.server.keyPassword"));
    }

  }
}
