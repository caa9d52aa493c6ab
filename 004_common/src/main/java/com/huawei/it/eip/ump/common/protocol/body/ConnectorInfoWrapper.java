package com.huawei.it.eip.ump.common.protocol.body;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

/**
 * Body of the name server's answer to a connector lookup: the active connectors, which the client
 * sorts by their send counts.
 */
public class ConnectorInfoWrapper extends RemotingSerializable {
    private List<ConnectorInfo> connectorInfoList = new ArrayList<>();

    public List<ConnectorInfo> getConnectorInfoList() {
        return connectorInfoList;
    }

    public void setConnectorInfoList(List<ConnectorInfo> connectorInfoList) {
        this.connectorInfoList = connectorInfoList;
    }
}
