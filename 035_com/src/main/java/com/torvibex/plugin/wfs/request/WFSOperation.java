package com.torvibex.plugin.wfs.request;

import com.torvibex.plugin.wsc.model.WSCDCP;
import com.torvibex.plugin.wsc.model.WSCHTTP;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Describes an operation the WFS can perform on the server.
 */
abstract class WFSOperation
{
    
    /**
     * Checks whether this operation has an implementation using POST.
     * 
     * @return True means this operation has a POST implementation.
     */
    public boolean canPost()
    {return false;}
    
    /**
     * Checks whether this operation has an implementation using GET.
     * 
     * @return True means this operation has a GET implementation.
     */
    public boolean canGet()
    {return false;}

    /**
     * Creates the document to post when this operation is run.
     *
     * @param context The operation context
     * 
     * @return The document to post when this operation is sent to the WFS.
     * 
     * @throws java.lang.Exception If creating the document fails.
     */
    public Document getPostDocument(WFSOperationContext context) 
        throws Exception
    {throw new RuntimeException("Operation has no POST implementation.");}
    
    /**
     * Creates the URL to use when sending this request on a GET request.
     *
     * @param context The operation context
     * 
     * @return The URL to use when running this request on GET.
     * 
     * @throws java.lang.Exception If creating the URL fails.
     */
    public String getGetURL(WFSOperationContext context) throws Exception
    {throw new RuntimeException("Operation has no GET implementation.");}
    
    /**
     * Sends the WFS operation to the server and returns the document returned
     * by the service.
     * 
     * @param downloader The downloader to use to perform the request
     * @param context The context to use
     * @param operation The operation to send
     * 
     * @return The document or null (if the operation cannot be done)
     * 
     * @throws java.lang.Exception If an error occurs
     */
    public static Document sendRequest(HTTPDownloader downloader, 
            WFSOperationContext context, WFSOperation operation)
            throws Exception
    {
        // Empty arrays stand when metadata is null, so the length checks below still run without
        // metadata.
        String[] getRequests = new String[0];
        String[] postRequests = new String[0];
        if (context.metadata != null)
        {
            // When metadata is present, the DCP and HTTP objects are dereferenced directly.
            WSCDCP dcp = context.metadata.getDCP();
            WSCHTTP http = dcp.getHTTP();
            getRequests = http.listGetURLs();
            postRequests = http.listPostURLs();
        }
        // POST takes precedence. It is used whenever the operation supports it and at least one
        // POST URL is advertised. Otherwise GET is tried, and null is returned if neither applies.
        if (operation.canPost() && postRequests.length > 0)
        {
            // A URL already in the context is kept. Otherwise one advertised POST URL is picked at
            // random and stored, so later operations sharing the context reuse it.
            if (context.url == null)
            {
                context.url 
                    = postRequests[Numbers.nextRandomInt(postRequests.length)];
            }
            Document postDocument = operation.getPostDocument(context);
            Message.printDebug("WFSOperation", "Post content: ");
            Message.printDebug("WFSOperation", 
                XMLDocuments.writeDocumentText(postDocument, true));
            // The body is the serialised document without the debug formatting, encoded as UTF-8
            // and sent as text/xml.
            byte[] content = Strings.stringToBytes(
                XMLDocuments.writeDocumentText(postDocument, false), "UTF-8");
            Properties requestProperties = new Properties();
            requestProperties.setProperty("Content-Type", "text/xml");
            Properties responseProperties = new Properties();
            Message.print("WFSOperation", "Request URL '" + context.url + "'");
            Message.print("WFSOperation", "Requesting '" + context.metadata
                .getName() + "' using POST");
            // Whatever waitFor yields is cast to Document and returned without retry.
            Document responseDocument = (Document) downloader.downloadAsync(
                "POST", context.url, requestProperties, content, 
                responseProperties, "XML").waitFor();
            return responseDocument;
        }
        else if (operation.canGet() 
            && (getRequests.length > 0 || context.url != null))
        {
            // As with POST, a null context.url is replaced by a randomly chosen advertised GET
            // URL, which stays in the context.
            if (context.url == null)
            {
                context.url 
                    = getRequests[Numbers.nextRandomInt(getRequests.length)];
            }
            // The operation appends its parameters to context.url. The full URL is requested,
            // while context.url keeps only the base address.
            String requestURL = operation.getGetURL(context);
            Properties requestProperties = new Properties();
            Properties responseProperties = new Properties();
            Message.print("WFSOperation", "Request URL '" + requestURL + "'");
            Message.print("WFSOperation", "Requesting '" 
                + (context.metadata != null ? context.metadata.getName() 
                : operation.getClass().getSimpleName()) + "' using GET");
            Document responseDocument = (Document) 
                downloader.downloadAsync("GET", requestURL, 
                requestProperties, null, responseProperties, "XML").waitFor();
            return responseDocument;
        }
        else
            return null;
    }
}
