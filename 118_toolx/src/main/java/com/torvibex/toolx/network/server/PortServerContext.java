package com.torvibex.toolx.network.server;

import java.io.PrintStream;

/**
 * The owner of a port server (a service), as the server knows it.
 */
public interface PortServerContext {
    /**
     * Prints diagnostic information about the owner.
     * @param out the stream to print to.
     */
    void printDiagnostics(PrintStream out);
}
