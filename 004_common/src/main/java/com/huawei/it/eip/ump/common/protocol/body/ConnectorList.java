/*
 * Holds a string-keyed map of ConnectorInfo entries. Extending RocketMQ's RemotingSerializable
 * lets it be encoded to and decoded from JSON bodies.
 */
package com.huawei.it.eip.ump.common.protocol.body;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

public class ConnectorList extends RemotingSerializable {
    private Map<String,ConnectorInfo> Connectors = new HashMap<>();

    public Map<String, ConnectorInfo> getConnectors() {
        return Connectors;
    }

    public void setConnectors(Map<String, ConnectorInfo> connectors) {
        Connectors = connectors;
    }
}
