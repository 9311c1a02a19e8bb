/*
 * Runs a DOX service call carried over HTTP. When the REQUEST parameter is exactly
 * "RunServiceOperation", it reads the Content-Length body, parses it as XML into a data key and
 * rebuilds a data object from it. It then runs that object through DOXService.process against the
 * service container, wraps the result in a "Reply" data key and serializes it to XML. The XML goes
 * back as a 200 text/xml reply with Connection: keep-alive.
 */
package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.Streams;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.toolx.network.interfaces.dox.server.DOXService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class RunServiceOperation
implements HTTPOperation {

	/**
	 * Container that DOXService.process runs each decoded data object against.
	 */
	private I_ServiceContainer serviceContainer;

	public RunServiceOperation(I_ServiceContainer serviceContainer, Properties p) {
		this.serviceContainer = serviceContainer;
		}

	@Override
	public final String getName() {
		return ("RunServiceOperation");
		}

	@Override
	public final boolean acceptsRequest(
			com.torvibex.tool.http.streams.RequestHeaderReader requestHeaderReader,
			com.torvibex.tool.http.query.HTTPQuery httpQuery,
			String request)
	throws Exception {
		// The match is an exact, case-sensitive string comparison; a null request (no single
		// REQUEST value) is rejected.
		if (request == null)
			return (false);
		if (request != null && request.equals ("RunServiceOperation"))
			return (true);
		return (false);
		}

	@Override
	public final void processRequest(
			RequestHeaderReader requestHeaderReader,
			HTTPQuery httpQuery,
			String clientName,
			InputStream inputStream,
			OutputStream ouptutStream)
	throws Exception {
		// Read the entire contents.
		String dido = requestHeaderReader.getFieldValue ("Content-Length");
		// A missing header means an empty body; a non-numeric value makes Integer.parseInt throw,
		// and a negative one is rejected below.
		if (dido == null)
			dido = "0";
		int length = Integer.parseInt (dido);
		if (length < 0)
			throw new IllegalArgumentException ("Invalid Content-Length: " + dido);
		// Grow the buffer only as bytes actually arrive.
		ByteArrayOutputStream bytesIn = new ByteArrayOutputStream ();
		// Reads in slices of at most 4096 bytes, so a Content-Length of 10000 takes three passes
		// of 4096, 4096 and 1808 bytes, and memory grows only as data is read.
		byte[] chunk = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min (chunk.length, remaining);
			Streams.readFully (inputStream, chunk, 0, n);
			bytesIn.write (chunk, 0, n);
			remaining -= n;
			}
		byte[] streamBytes = bytesIn.toByteArray ();
		// Parse the input DOX message.
		I_DataObject dataObject = null;
		// The features must be set on the factory before newDocumentBuilder, since they apply only
		// to builders created afterwards.
		DocumentBuilderFactory dbf = XMLDocuments.newDocumentBuilderFactory ();
		// Do not resolve external entities in client-supplied XML.
		dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences (false);
		DocumentBuilder db = dbf.newDocumentBuilder ();
		Document doc = db.parse (new ByteArrayInputStream (streamBytes));
		DataKey k = DataKeyStoreXML.asDataKey (doc);
		dataObject = DataKeyReader.create (k, null);
		Message.print ("RunServiceOperation", "Running operation '" + dataObject.getClass ().getName () + "'");
		// Run the operation.
		I_DataObject result = DOXService.process (serviceContainer, dataObject);
		if (result == null)
			Message.print ("RunServiceOperation", "Returning NULL result");
		else
			Message.print ("RunServiceOperation", "Returning result '" + result.getClass ().getName () + "'");
		// Wrap the returned data object in a "Reply" data key.
		DataKey replyKey = new DataKey ("Reply", "");
		// A null result still produces a reply, holding an empty "Reply" key with no properties.
		if (result != null)
			DataKeyWriter.addProperties (result, replyKey);
		DataKey[] replyKeys = new DataKey[] { replyKey };
		// Write to a byte array so we can then send out the content length.
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream (4096);
		new DataKeyStoreXML ().writeToStream (bytesOut, null, replyKeys);
		byte[] replyBytes = bytesOut.toByteArray ();
		// Now send the reply.
		String server = "Orbit HTTP Server";
		String date = HTTPMessage.getHTTPDate ();
		int contentLength = replyBytes.length;
		String contentType = "text/xml";
		String cacheControl = "no-store";
		ResponseHeaderWriter responseHeaderWriter = new ResponseHeaderWriter (HTTPVersion.V1_1, 200);
		responseHeaderWriter.addHeaderLine ("Server", server);
		responseHeaderWriter.addHeaderLine ("Date", date);
		responseHeaderWriter.addHeaderLine ("Content-Length", "" + contentLength);
		responseHeaderWriter.addHeaderLine ("Content-Type", contentType);
		responseHeaderWriter.addHeaderLine ("Cache-Control", cacheControl);
		// Unlike the handler's static helpers this asks for keep-alive, and because the class
		// lacks the ClosesConnection marker, the dispatcher also keeps the connection open.
		responseHeaderWriter.addHeaderLine ("Connection", "keep-alive");
		CORSUtil.addDefaultHeaders (responseHeaderWriter);
		responseHeaderWriter.write (ouptutStream);
		ouptutStream.write (replyBytes, 0, contentLength);
		}

	}
