package com.torvibex.toolx.network.interfaces.dox.server;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.dataobject.standard.ExceptionDataObject;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.EOFException;

/**
 * Protocol handler of the DOX binary protocol (DOXB): each transaction reads one request data
 * object, has it processed and writes the reply object. The connection stays open for further
 * requests until the client closes it.
 */
public final class DOXBProtocolHandler implements ProtocolHandler {
    /**
     * Processes the request objects of a DOXB protocol handler.
     */
    public interface Processor {
        /**
         * Processes a request.
         * @param request the request object.
         * @return the reply object, or null.
         */
        I_DataObject processDOXBRequest(I_DataObject request) throws Exception;
    }

    private final Processor processor;
    private final String logPrefix;

    /**
     * Constructor.
     * @param processor the processor of the requests.
     * @param logPrefix the module name of the log messages; null gives "DOXBProtocolHandler".
     */
    public DOXBProtocolHandler(Processor processor, String logPrefix) {
        this.processor = processor;
        this.logPrefix = (logPrefix == null) ? "DOXBProtocolHandler" : logPrefix;
    }

    /**
     * Processes one request of a connection. An incomplete request asks for more input; a request
     * that can not be read is answered with an exception object and ends the connection.
     */
    @Override
    public final void process(ProtocolHandlerContext context, TransactionInfo transactionInfo) {
        BinaryReader reader = new BinaryReader(new InputStreamWrapper(transactionInfo.getInputStream(), "client-request"));
        I_DataObject reply;
        try {
            // Read the request.
            I_DataObject request;
            try {
                request = reader.readObject();
            } catch (EOFException e) {
                transactionInfo.setNeedMoreInput(true);
                return;
            }
            transactionInfo.setInByteCount(reader.getByteCount());
            transactionInfo.setKeepOpen(true);
            // Process it; a failure is sent to the client.
            try {
                reply = processor.processDOXBRequest(request);
            } catch (Exception e) {
                Message.printError(logPrefix, e, "Error while processing request of connection " + context.getConnectionId());
                reply = (e instanceof I_DataObject) ? (I_DataObject) e : new ExceptionDataObject(e);
            }
        } catch (Exception e) {
            Message.printError(logPrefix, e, "Error while reading request of connection " + context.getConnectionId());
            transactionInfo.setInByteCount(reader.getByteCount());
            transactionInfo.setKeepOpen(false);
            reply = new ExceptionDataObject(e);
        }
        // Write the reply.
        try {
            int versionId = Integer.parseInt(Settings.get("doxb.default.version", "1"));
            BinaryWriter writer = new BinaryWriter(versionId, new OutputStreamWrapper(transactionInfo.getOutputStream(), "client-response"));
            writer.writeObject(reply);
            transactionInfo.getOutputStream().flush();
            transactionInfo.setOutByteCount(writer.getByteCount());
        } catch (Exception e) {
            Message.printError(logPrefix, e, "Error while writing reply to connection " + context.getConnectionId());
            transactionInfo.setFailed(true);
        }
    }
}
