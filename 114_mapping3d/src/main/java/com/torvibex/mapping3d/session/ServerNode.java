package com.torvibex.mapping3d.session;

import com.torvibex.tool.Numbers;

import java.util.Properties;

/**
 * The address of a server node, such as the node that serves a hybrid storage space.
 */
public final class ServerNode {

    /** The host name of the node. */
    public String nodeAddress = null;

    /** The port of the node. */
    public int nodePort = 0;

    /** Whether the node is reached with https. */
    public boolean secure = false;

    @Override
    public String toString() {
        return "ServerNode[" + (this.secure ? "https" : "http") + "://" + this.nodeAddress + ":" + this.nodePort + "]";
    }

    /**
     * Reads a node from its settings: "address", "port" (default 443 when secure, else 80) and
     * "secure" (default false).
     *
     * @param settings the settings (e.g. the hybrid settings of a storage space)
     * @return the node
     * @throws IllegalArgumentException when no address is given
     */
    public static ServerNode fromProperties(Properties settings) {
        ServerNode node = new ServerNode();
        node.nodeAddress = (settings == null) ? null : settings.getProperty("address");
        if (node.nodeAddress == null) {
            throw new IllegalArgumentException("ServerNode : No node address in settings " + settings);
        }
        node.secure = Numbers.getBoolean(settings.getProperty("secure"), false);
        node.nodePort = Numbers.getInteger(settings.getProperty("port"), node.secure ? 443 : 80);
        return node;
    }
}
