package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MString;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.StringBufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for orbit WebMapServer services, that decompose various request
 * needs.
 */
public abstract class AbstractService2 implements HTTPOperation {
    public static final ParameterDefinition SERVICE = new ParameterDefinition(
            "Service", false, "");

    public static final String CONTEXT_WMS = "wms";

    /**
     * matches() must cover the whole prefix. For example, "/publication/roads/wms" gives group 1
     * "roads". Because (.+) is greedy, "/publication/a/b/ogc" gives "a/b".
     */
    private static final Pattern PUBLICATION_PATTERN = Pattern
            .compile("/publication/(.+)/(ogc|wms)");

    /** The data repository */
    protected DataRepository dataRepository;

    /** Page prefix in which the service is active */
    private String pagePrefix;

    /**
     * Creates a new instance of AbstractService2.
     * 
     * @param dataRepository
     *            The data repository
     */
    public AbstractService2(DataRepository dataRepository) {
        this.dataRepository = dataRepository;
    }

    /**
     * Returns the data repository.
     * 
     * @return The data repository
     */
    public DataRepository getDataRepository() {
        return dataRepository;
    }

    /**
     * Sets the page prefix in which the service is active.
     * 
     * @param pagePrefix
     *            The page prefix
     */
    public void setPagePrefix(String pagePrefix) {
        // Compared with the request prefix after its leading slashes are removed, so the value
        // should be given without a leading '/'.
        this.pagePrefix = pagePrefix;
    }

    /**
     * Returns if the current operation accepts a given request. For this
     * operation, accept requests whose service is "wms" and whose prefix
     * either begins with this operation's page prefix (if one is set) or is a
     * publication path.
     * 
     * @param reader
     *            Request header reader
     * @param query
     *            Query of the request
     * @param prefix
     *            Prefix of the request
     * @return Returns if this operation accepts the request
     * @throws Exception
     *             If an error occurred
     */
    @Override
    public boolean acceptsRequest(RequestHeaderReader reader, HTTPQuery query,
            String prefix) throws Exception {
        String serviceParam;
        Matcher publicationMatcher;

        // There must exist some param "service"
        if ((serviceParam = query.getParameterValue(SERVICE)) == null)
            return false;

        // The "service" param must be "wms"
        if (!serviceParam.equalsIgnoreCase("WMS"))
            return false;

        // Accept requests beginning with this operation's page prefix, if any
        if (pagePrefix != null && Strings.trim(pagePrefix).length() > 0
                && Strings.ltrim(query.getPrefix(), '/').startsWith(pagePrefix))
            return true;

        // /publication/(publicationName)/(ogc|wms) path accepted, if
        // present
        publicationMatcher = PUBLICATION_PATTERN.matcher(query.getPrefix());

        // The publication path is accepted even when a page prefix is set and did not match.
        if (publicationMatcher.matches())
            return true;

        return false;
    }

    /**
     * Processes the operation.
     * 
     * @param prefix
     *            Prefix of the request
     * @param publication
     *            The publication corresponding with the operation request, or
     *            null if the operation is not secured
     * @param reader
     *            Reader of the message header
     * @param query
     *            The http query
     * @param input
     *            Input stream from where the operation request is read
     * @param status
     *            Mutable integer in which to return the status (upon returned
     *            the operation reply, a value of 0 means the operation
     *            processed the request correctly, any other value is the HTTP
     *            status code to return)
     * @return The operation reply
     * @throws Exception
     *             If an error occurred
     */
    protected abstract Object doOperation(String prefix,
            DataPublication publication, RequestHeaderReader reader,
            HTTPQuery query, InputStream input, MInteger status)
            throws Exception;

    /**
     * Tells whether requests processed by this operation should be checked
     * against security rules for the publication the operation requests. By
     * default this operation is always checked against security rules and the
     * corresponding user is always authenticated. Derived classes can
     * override this behavior
     * 
     * @param operationName
     *            Operation to process
     * @return Whether the request should be checked against security rules
     */
    protected boolean isRequestSecured(String operationName) {
        // Returning false skips the publication lookup, and doOperation then receives a null
        // publication.
        return true;
    }

    /**
     * Processes a request in this operation
     * 
     * @param reader
     *            Reader of the message header
     * @param query
     *            The http query
     * @param prefix
     *            Prefix of the request
     * @param input
     *            Input stream from where the operation request is read
     * @param output
     *            Output stream to where the operation reply should be write
     * @throws Exception
     *             If an error occurred
     */
    @Override
    public void processRequest(RequestHeaderReader reader, HTTPQuery query,
            String prefix, InputStream input, OutputStream output)
            throws Exception {
        Object reply;
        DataPublication publication;
        boolean isLimitedClient, success;
        MInteger status;
        BufferOutputStream replyStream;
        byte[] data;
        int dataSize;
        String contentType,statusMessage, date, contentLengthString, contentType2, keepAlive;
        ResponseHeaderWriter writer;

        // True if is a limited http client
        isLimitedClient = query.getBooleanParameterValue(HTTPUtil.LIMITED_HTTP_CLIENT);
        // Stays null for requests that are not secured, so doOperation must accept a null
        // publication.
        publication = null;

        // Check if the current request is secured, in which the client must
        // first be authenticated (with HTTP authentication)
        if (isRequestSecured(prefix)) {
            Matcher publicationMatcher;
            String publicationName;
            MInteger checkStatus;
            MString errorMessage;

            // If the current request is /publication/(publicationName)/(ogc|wms),
            // then get <publicationName> from here. Otherwise, null
            publicationMatcher = PUBLICATION_PATTERN.matcher(query.getPrefix());
            publicationName = null;
            // Without a publication path the lookup is given a null name. Group 1 is
            // percent-decoded, so "my%20map" becomes "my map".
            if (publicationMatcher.matches())
                publicationName = Strings
                        .decodeURIComponent(publicationMatcher.group(1));

            // Get the publication with the request, to further validate the
            // operation
            checkStatus = new MInteger(0);
            // checkStatus starts at 0. Any nonzero value left by the lookup is treated as failure.
            errorMessage = new MString(null);
            publication = dataRepository.getPublicationForHttpRequest(
                    CONTEXT_WMS, publicationName, query, reader, prefix,
                    checkStatus, errorMessage);

            // If there was as error, return it
            if (checkStatus.get() != 0) {
                Message.printError("AbstractService2", "ERROR: " + errorMessage.get());
                // Every lookup failure is answered with a Basic authentication challenge, whatever
                // its cause. The error text goes only to the log.
                HTTPUtil.returnUnauthorizedBasicAuthentication(output,
                        getName() + " Service", isLimitedClient);
                return;
            }
        }

        // Here, either was a secured or unsecured request. Either way, try to
        // process the request

        // Try to process the service operation
        status = new MInteger(0);
        // A nonzero status takes precedence over the reply, which is then discarded.
        reply = doOperation(prefix, publication, reader, query, input, status);

        // If there is any error, return it
        if (status.get() != 0) {
            Message.print("AbstractService2", "Error " + status.get()
                    + " while processing request");
            // The status value is sent unchanged as the HTTP status code, for example 404.
            HTTPUtil.returnStatusCode(output, status.get(), isLimitedClient);
            return;
        }

        // Initialize the reply
        replyStream = new BufferOutputStream(4096);

        // If expected reply is a xml document
        if (reply instanceof Document) {
            Document replyDocument = (Document) reply;
            contentType = "text/xml";
            XMLDocuments.writeDocument(replyDocument, replyStream, false);
        }
        // If expected reply is an image
        else if (reply instanceof ImageResponse) {
            ImageResponse imageResponse = (ImageResponse) reply;
            // The format is used as it stands, so "png" gives "image/png".
            contentType = "image/" + imageResponse.getFormat();
            Message.print("AbstractService2", "Encoding image ("
                    + imageResponse.getFormat() + ")");
            success = writeImage(imageResponse.getImage(),
                    imageResponse.getFormat(), imageResponse.getQuality(),
                    replyStream);

            // If unable to write image, return an internal server error
            if (!success) {
                Message.print("AbstractService2", "Unable to stream '"
                        + imageResponse.getFormat() + "' image");
                HTTPUtil.returnStatusCode(output, 500, isLimitedClient);
                return;
            }
        }
        // If expected reply is of a generic binary type
        else if (reply instanceof RawResponse) {
            RawResponse rawResponse = (RawResponse) reply;
            contentType = rawResponse.getContentType();
            replyStream.write(rawResponse.getBytes());
        }
        else {
            Message.print("AbstractService2", "Invalid response object type (" + reply
                    + ") while processing request");
            HTTPUtil.returnStatusCode(output, 500, isLimitedClient);
            replyStream.close();
            return;
        }

        // Get the operation reply data
        data = replyStream.getBuffer();
        // The whole reply is buffered before any header is written. This lets the 500 paths above
        // still answer with a status, and it gives Content-Length. Only the first dataSize bytes
        // of the buffer belong to the reply.
        dataSize = replyStream.getSize();

        statusMessage = "Internet Orbit Server";
        date = HTTPMessage.getHTTPDate();
        contentLengthString = dataSize + "";
        contentType2 = contentType;
        // Sent as the Cache-Control value, whatever the variable name suggests.
        keepAlive = "no-store";

        // Create the reply header
        writer = new ResponseHeaderWriter(HTTPVersion.V1_1, 200);
        // The CORS defaults go in before the fixed headers below.
        CORSUtil.addDefaultHeaders(writer);
        writer.addHeaderLine("Server", statusMessage);
        writer.addHeaderLine("Date", date);
        writer.addHeaderLine("Content-Length", contentLengthString);
        writer.addHeaderLine("Content-Type", contentType2);
        writer.addHeaderLine("Cache-Control", keepAlive);

        // Write the response header
        writer.write(output);

        // Send the response data
        Message.print("AbstractService2", "Sending response (" + dataSize + " bytes)");
        // The body follows the header and uses the same byte count as Content-Length.
        output.write(data, 0, dataSize);
    }

    /**
     * Returns a wms error document
     * 
     * @param code
     *            Error code
     * @param message
     *            Error message
     * @return The resultant error document
     * @throws Exception
     *             If an error occurred
     */
    public static Document createErrorDocument(String code, String message)
            throws Exception {
        Document document;
        Element errorElement;

        // Builds <Error><Name>code</Name><Description>message</Description></Error>.
        document = XMLDocuments.newDocument();

        errorElement = XMLDocuments.appendElement(document, "Error", null);
        XMLDocuments.appendElement(errorElement, "Name", code);
        XMLDocuments.appendElement(errorElement, "Description", message);

        return document;
    }

    /**
     * Writes an image to the given output stream
     * 
     * @param image
     *            Image to store
     * @param format
     *            Image format
     * @param quality
     *            Image quality [0..100]
     * @param output
     *            Output stream in which to store the image
     * @return If the image was stored correctly
     * @throws Exception
     *             If an error occurred
     */
    public static boolean writeImage(BufferedImage image, String format,
            double quality, OutputStream output) throws Exception {
        I_ImageWriter writer;
        Properties attributes;
        WriteStatus status;

        // Special case: trying to write a jpeg image
        if (format.equalsIgnoreCase("jpeg")) {
            // Quality is scaled from 0..100 to 0..1, so 75 becomes 0.75f. Only "jpeg" in any case
            // takes this path, and "jpg" goes through the writer manager. Success is reported
            // without a status check.
            ImageUtil.encodeJPEG(image, (float) (quality / 100.0), output);
            return true;
        }

        // Create a writer corresponding to the image format
        if ((writer = ImageWriteManager.createWriter("dummy." + format)) == null)
            return false;

        // The writer was chosen from the extension of a dummy file name, for example "dummy.png",
        // and must also accept the format for stream output.
        if (!writer.canWriteStream(format))
            return false;

        // Set writer attributes, and write the image
        attributes = new Properties();
        attributes.setProperty("type", format);
        status = writer.writeStream(output, new WrapperBufferedImage(image),
                attributes, null);

        // A null WriteStatus means success. Any returned status counts as failure.
        return (status == null);
    }

    /**
     * Returns a xml document posted via HTTP request.
     * 
     * @param reader
     *            The header reader
     * @param input
     *            The binary input stream where the posted document is stored
     * @param status
     *            Mutable integer in which to return the status
     * @return The xml document
     * @throws Exception
     *             If an error occurred
     */
    public static Document getPostedXMLDocument(RequestHeaderReader reader,
            InputStream input, MInteger status) throws Exception {
        Document document;
        StringBufferOutputStream buffer;
        int size;
        ByteArrayInputStream stream;

        // Read the content-length field
        size = Numbers.getInteger(reader.getFieldValue("Content-Length"), 0);
        // Set error 'Length required'
        if (size == 0) {
            // A missing or unparsable Content-Length reads as 0. The status becomes 411, but the
            // method goes on and parses an empty body, so callers must check status.
            Message.print("AbstractService2", "Missing header value 'Content-Length'");
            status.set(411);
        }

        // Read the posted document
        buffer = new StringBufferOutputStream();
        while (size > 0) {
            // Reads one byte at a time, up to Content-Length. An early end of stream stops the
            // loop, so a short body is parsed truncated.
            int value = input.read();
            if (value < 0)
                break;
            buffer.write(value);
            size--;
        }

        // Parse the posted document with an XML parser
        stream = new ByteArrayInputStream(buffer.getStringBuffer().toString().getBytes());
        document = XMLDocuments.readDocument(stream);
        buffer.close();

        return document;
    }

    public void addMemoryUse(MemoryUse memoryUse) {
        // No memory use is reported for this service.
        return;
    }
}
