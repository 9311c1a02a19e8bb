package com.torvibex.toolx.network.server;

/**
 * Handles the requests that a port server receives on its connections.
 */
public interface ProtocolHandler {
    /**
     * Processes the input of one transaction and writes its output. The handler sets the
     * outcome in the transaction: failed, need more input (nothing is consumed or written then),
     * or keep the connection open.
     * @param context the connection.
     * @param transactionInfo the streams and state of the transaction.
     */
    void process(ProtocolHandlerContext context, TransactionInfo transactionInfo);
}
