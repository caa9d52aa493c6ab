/*
 * Static, process-wide registry of AuthClient instances keyed by client id; every method delegates
 * to one shared HashMap and adds no synchronization of its own.
 */
package org.apache.rocketmq.client.ext.mqs;

import java.util.HashMap;
import java.util.Map;

public class ClientConfigMap {
    // client id -> AuthClient
    private static Map<String, AuthClient> clientConfigMap = new HashMap<String, AuthClient>();

    public static void put(String clientId, AuthClient client) {
        clientConfigMap.put(clientId, client);
    }

    /**
     * Returns null when no client is registered under the id.
     */
    public static AuthClient get(String clientId) {
        return clientConfigMap.get(clientId);
    }

    public static boolean containsKey(String clientId) {
        return clientConfigMap.containsKey(clientId);
    }

    public static AuthClient remove(String clientId) {
        return clientConfigMap.remove(clientId);
    }
}
