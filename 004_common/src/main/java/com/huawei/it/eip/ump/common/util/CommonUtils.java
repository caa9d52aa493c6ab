package com.huawei.it.eip.ump.common.util;

import com.huawei.it.eip.ump.common.http.TrustAnyHostnameVerifier;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.rocketmq.common.UtilAll;

/**
 * Helpers shared by the clients: emptiness checks, names for groups and instances, tag checks, ids
 * and body compression.
 */
public class CommonUtils {
    private static final String ALL_TAGS = "*";
    private static final String TAG_SEPARATOR = "\\|\\|";

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> values) {
        return !isEmpty(values);
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * A new, modifiable copy; null gives an empty map.
     */
    public static Map<String, String> mapCoppy(Map<String, String> map) {
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /**
     * Makes a value usable in a group or instance name: characters other than letters, digits,
     * _, -, % and | become '-', so "v2.2.0.beta" becomes "v2-2-0-beta".
     */
    public static String formatAppId(String appId) {
        return appId == null ? null : appId.replaceAll("[^%|a-zA-Z0-9_-]", "-");
    }

    /**
     * The tags of a subscription expression as a name part: "a || b" gives "a_b". The wildcard "*"
     * alone gives "", so subscribing to all tags adds nothing to a group name.
     */
    public static String formatTags(String tags) {
        StringBuilder sb = new StringBuilder();
        if (isEmpty(tags)) {
            return "";
        }
        for (String tag : tags.split(TAG_SEPARATOR)) {
            String trimmed = tag.trim();
            if (trimmed.isEmpty() || ALL_TAGS.equals(trimmed)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('_');
            }
            sb.append(trimmed);
        }
        return formatAppId(sb.toString());
    }

    /**
     * True when the message's tag is one of the configured tags ("a || b"). Empty configured tags
     * or "*" allow any tag, none included; otherwise a message without a tag is refused.
     */
    public static boolean verifyTags(String configTags, String messageTags) {
        if (isEmpty(configTags) || ALL_TAGS.equals(configTags.trim())) {
            return true;
        }
        if (isEmpty(messageTags)) {
            return false;
        }
        for (String tag : configTags.split(TAG_SEPARATOR)) {
            if (tag.trim().equals(messageTags.trim())) {
                return true;
            }
        }
        return false;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * yyyyMMddHHmmss, the form a consumer's start timestamp takes.
     */
    public static String timeMillisToHumanString3(long millis) {
        return UtilAll.timeMillisToHumanString3(millis);
    }

    /**
     * Inflates a zlib body, the form in which the client compresses bodies.
     */
    public static byte[] uncompress(byte[] body) throws IOException {
        return UtilAll.uncompress(body);
    }

    /**
     * TLS with the JVM's trusted certificates, and host names checked by TrustAnyHostnameVerifier.
     */
    public static void setConnectionSSL(HttpsURLConnection connection)
            throws NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, null, new SecureRandom());
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier(new TrustAnyHostnameVerifier());
    }
}
