package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * DOX binary protocol handler uses DOXB to request {@link I_DataObject} instances
 * on a socket server and return the resulting objects.
 */
public final class BinaryProtocolHandler implements AProtocolHandler {
    private long readByteCount;
    private long writeByteCount;

    /**
     * Copies the protocol handler.
     *
     * @return A new instance of the handler.
     */
    public final AProtocolHandler copy() {
        return new BinaryProtocolHandler();
    }

    /**
     * Returns the name of the handler.
     *
     * @return Returns "DOX".
     */
    public final String getName() {
        return "DOX";
    }

    /**
     * Returns the type of the handler.
     *
     * @return Returns "BIN" since the handler uses DOXB (binary).
     */
    public final String getType() {
        return "BIN";
    }

    /**
     * Returns a flag indicating whether the client supports an address.
     *
     * @param address The address.
     * @return Returns true if the address starts with "dox:" or "sdox:", otherwise returns false.
     */
    public final boolean accepts(String address) {
        String lower = address.toLowerCase();
        return lower.startsWith("dox:") || lower.startsWith("sdox:");
    }

    /**
     * Returns the list of DOX protocols supported.
     *
     * @return Returns { "dox", "sdox" }.
     */
    public final String[] getSupportedProtocols() {
        return new String[]{"dox", "sdox"};
    }

    /**
     * Returns a flag indicating whether the socket should be SSL.
     *
     * @param address The socket address.
     * @return Returns true if the address begins with "sdox:", otherwise returns false.
     */
    public final boolean usesSecureSocketLayer(String address) {
        String lower = address.toLowerCase();
        return lower.startsWith("sdox:");
    }

    /**
     * Transmits a (binary) DOX request and returns the corresponding reply.
     *
     * @param socket       Connected socket.
     * @param request      DOX request object.
     * @param outputStream Socket output stream.
     * @param inputStream  Socket input stream.
     * @return Returns the resulting I_DataObject.
     */
    public final I_DataObject transmit(Socket socket, I_DataObject request, OutputStream outputStream,
                                       InputStream inputStream) throws Exception {

        long startTime = System.currentTimeMillis();
        int versionId = Integer.parseInt(Settings.get("doxb.default.version", "1"));
        BinaryWriter writer = new BinaryWriter(versionId, new OutputStreamWrapper(outputStream, "server-request"));
        writer.writeObject(request);
        writeByteCount = writer.getByteCount();
        outputStream.flush();

        BinaryReader reader = new BinaryReader(new InputStreamWrapper(inputStream, "server-response"));
        I_DataObject reply = reader.readObject();
        readByteCount = reader.getByteCount();
        long finishTime = System.currentTimeMillis();
        Message.print("BinaryProtocolHandler", "Processed DOX request (out:" + writeByteCount + ",in:" + readByteCount + ",ms:" + (finishTime - startTime) + ")");
        return reply;
    }

    /**
     * Returns the most recent number of bytes read.
     *
     * @return Returns the byte count.
     */
    public final long getReadByteCount() {
        return readByteCount;
    }

    /**
     * Returns the most recent number of bytes written.
     *
     * @return Returns the byte count.
     */
    public final long getWriteByteCount() {
        return writeByteCount;
    }
}
