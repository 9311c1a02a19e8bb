package com.torvibex.toolx.network.server;

import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.server.server2.PortServer2;

import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * Creates the port servers of the services.
 */
public final class PortServerFactory {

    private PortServerFactory() {
        // only static methods
    }

    /**
     * Resolves a port number setting.
     * @param port the setting, may contain meta mappings; null or empty gives the default.
     * @param defaultPort the default port number.
     * @return the port number (0 lets the system choose a free port).
     */
    public static int resolvePortNumber(String port, int defaultPort) {
        if (port == null)
            return defaultPort;
        String text = Settings.replaceMetaMappings(port).trim();
        if (text.length() == 0)
            return defaultPort;
        int number;
        try {
            number = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("PortServerFactory : Invalid port number '" + port + "'");
        }
        if (number < 0 || number > 65535)
            throw new IllegalArgumentException("PortServerFactory : Port number " + number + " out of range");
        return number;
    }

    /**
     * Creates a (not yet started) port server bound to a host and port.
     * @param context the owner of the server.
     * @param name the name of the server, for information purposes.
     * @param secure true for SSL connections; properties then hold KEYSTORE_FILENAME.
     * @param host the host name or address to listen on, or "all" for every interface.
     * @param port the port number.
     * @param protocolHandler the handler of the requests.
     * @param concurrent true to process connections with several workers at once, false for one worker.
     * @param properties the SSL properties (used for a secure server only).
     * @return the port server.
     */
    public static PortServer create(PortServerContext context, String name, boolean secure, String host, int port,
                                    ProtocolHandler protocolHandler, boolean concurrent, Properties properties)
            throws Exception {
        InetSocketAddress address;
        if (host == null || host.equalsIgnoreCase("all"))
            address = new InetSocketAddress(port);
        else
            address = new InetSocketAddress(host, port);
        int workerCount = concurrent ? Math.max(2, Runtime.getRuntime().availableProcessors()) : 1;
        // No limit on pending requests and no socket timeout.
        return new PortServer2(context, name, secure, address, protocolHandler, 0, workerCount, 0, properties);
    }
}
