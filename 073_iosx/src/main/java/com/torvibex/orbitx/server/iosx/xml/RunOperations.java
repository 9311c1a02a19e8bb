package com.torvibex.orbitx.server.iosx.xml;

import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.Classes;
import com.torvibex.tool.Streams;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IOS Command to run a set of XML operations.
 */
public class RunOperations implements I_IOSOperation {

    /** Definition of the session identifier parameter. */
	private static final ParameterDefinition sessionIdDefinition =
	    new ParameterDefinition("SESSIONID", false);


    /** HTTP Version to return. */
	private static final HTTPVersion httpVersion = new HTTPVersion(1,1);
	
		
	/** Operations run by this command. */
	private I_XMLOperation[] operations = null;


	/**
	 * Read the given number of bytes, growing the buffer as data arrives.
	 * @param in Input stream.
	 * @param length Number of bytes to read.
	 * @return Bytes read.
	 * @exception IOException An error happened while reading.
	 */
	private static byte[] readContent(InputStream in, int length) throws IOException {
		// A negative Content-Length is rejected here, before any buffer is allocated.
		if (length<0) {throw new IOException("Invalid content length " + length);}
		// The initial capacity is capped at 8192, so a large declared length does not allocate
		// memory up front. The buffer grows only as bytes actually arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining>0) {
			int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
			// A short read just loops again. A stream that ends before length bytes have arrived
			// fails with EOFException.
			if (count<0) {throw new EOFException("Unexpected end of request content");}
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}


	/**
	 * Load the operations.
	 * @param server Server.
	 * @return Operations, never null.
	 */
	private synchronized I_XMLOperation[] loadOperations(I_IOSServer server) {
	    // Operations are loaded once per instance and cached, so configuration changes made after
	    // the first request are not seen.
	    if (operations!=null) {return operations;}

		String nameStart = "xml.operation.";

		Properties ps = server.getConfiguration();
		ArrayList ar = new ArrayList();
		String className;
		// Keys are read as xml.operation.0, xml.operation.1 and so on, stopping at the first
		// missing index. With keys 0, 1 and 3, the class under key 3 is never loaded.
		for (int a=0; (className=ps.getProperty(nameStart+a))!=null; a++) {
		    ar.add(className);
		}

		String[] names = (String[])ar.toArray(new String[0]);

		for (int a=0; a<names.length; a++) {
			Message.print("RunOperations", "XML operation '" + names[a] + "'");
		}

		// The array keeps one slot per configured name, in configuration order, which is also the
		// order in which operations are tried.
		operations = new I_XMLOperation[names.length];
		for (int a=0; a<names.length; a++) {
			try {
			  String checked = Classes.checkClassName(names[a]);
			  Class c = Class.forName(checked);
			  // The class needs a public no-argument constructor and must implement
			  // I_XMLOperation. Otherwise the error is logged and its slot stays null.
			  I_XMLOperation operation = (I_XMLOperation)c.newInstance();
			  operations[a] = operation;
			} catch (Exception e) {
				Message.printError("RunOperations", e, "Error while loading XML " +
				                   "operation '" + names[a] + "'");
			}
		}


        return operations;
    }

    /**
     * Does the server accepts this request.
     * @param server Server.
     * @param requestHeaders Headers of the request.
     * @param query Parameters.
     * @param serviceName Server.
     * @return True if the method may handle the request.
     * @exception Exception An error happened when checking the request.
     */
    public boolean acceptsRequest(I_IOSServer server,
                                  RequestHeaderReader requestHeaders,
		                          HTTPQuery query, String serviceName)
        throws Exception {

        if (serviceName==null) {return false;}

        // Only the exact, case-sensitive service name RunOperations is accepted.
        if (((serviceName!=null) && (serviceName.equals("RunOperations")))) {
            return true;
        }
        return false;
    }


    /**
	 * Run the children of the given XML node.
	 *
	 * @param server Server.
	 * @param session Session.
	 * @param element Element to run.
	 * @param operationElement Operation.
	 * @param login Login.
	 * @exception Exception An error happened.
	 */
	private void runChildOperations(I_IOSServer server, I_IOSSession session,
	    Node element,
		Element operationElement, Login login)
		throws Exception {
		NodeList icList = element.getChildNodes();
		// Each child runs in its own try block. A failing operation is logged, the remaining ones
		// still run, and anything it appended before failing stays in the response.
		for (int b=0; b<icList.getLength(); b++) {
			Element icElement = null;
			try {
				Node node = icList.item(b);
				// Text, whitespace and comment nodes between operations are skipped.
				if (!(node instanceof Element)) {continue;}
				icElement = (Element)node;
				String name = icElement.getNodeName();
                I_XMLOperation[] operations = loadOperations(server);

                boolean found = false;



	    		// The first match wins, so a later operation claiming the same element name never
	    		// runs.
	    		for (int a=0; a<operations.length; a++) {
	    		  I_XMLOperation operation = operations[a];
	    		  // Operations that failed to load are skipped.
	    		  if (operation==null) {continue;}
	    		  if (operation.canRun(server, session, icElement, login)) {
                    found = true;
					Message.print("RunOperations", "Running XML operation '" + name + "'");
					operation.run(server, session,
                      icElement, operationElement, login);
                    break;
	    		  }
	    		}

	    		// An unsupported element is only logged. Nothing is appended to the response for
	    		// it.
	    		if (!found) {
	    			Message.printError("RunOperations", "XML operation '" + name +
	    			    "' not supported");
	    		}
	    		
			} catch (Exception e) {
				Message.printError("RunOperations", e, "Error while running operation");
			}
		}
	}


    /**
     * Process a request of the server.
     * @param server Server.
     * @param requestHeaders Headers of the request.
     * @param query Parameters.
     * @param serviceName Server.
     * @param request Input stream on the request.
     * @param answer Output stream on the answer.
     * @exception Exception An error happened when processing the request.
     */
    public void processRequest(I_IOSServer server,
                               RequestHeaderReader requestHeaders,
		                       HTTPQuery query, String serviceName,
			                   InputStream request, OutputStream answer)
        throws Exception {
        // The session can be null when no matching session is found. Most operations check for
        // this before using it.
        I_IOSSession session =
        server.findSession(query.getParameterValue(sessionIdDefinition));

        LoginResult loginResult =
			HTTPLogin.findOrCreateLogin(server.getServiceContainer(),
			    "IOS", requestHeaders, query);

		// A failed login is answered with 401 before the request body is read.
		if (!loginResult.isSuccessful()) {
			HTTPProtocolHandler.returnStatusCode(answer, 401);
			return;
		}

		// Read the content.
		String lengthText = requestHeaders.getFieldValue("Content-Length");
		// A missing Content-Length is treated as an empty body. A non-numeric value makes parseInt
		// throw NumberFormatException.
		if (lengthText==null) {lengthText = "0";}
		int length = Integer.parseInt(lengthText);
		byte[] content = readContent(request, length);

		DocumentBuilderFactory parserFactory = XMLDocuments.newDocumentBuilderFactory();
		// Refuse document type declarations so no external entity is resolved.
		parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Entity references are left unexpanded as well.
		parserFactory.setExpandEntityReferences(false);
		DocumentBuilder bulder = parserFactory.newDocumentBuilder();
		Document document = bulder.parse(new ByteArrayInputStream(content));
		
		// The request root is expected to be an Operations element whose children are the
		// operations to run.
		Element operationsElement = (Element)XMLDocuments.getChild(document,
			"Operations");
		// The response is built in a separate, new document whose root is Result.
		DocumentBuilderFactory factory = XMLDocuments.newDocumentBuilderFactory();
		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		Document doc = documentBuilder.newDocument();
		
		Element element = XMLDocuments.appendElement(doc, "Result", null);
		
		runChildOperations(server, session, operationsElement, element, loginResult.getLogin());
      	
      	// Create the XML answer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // The whole answer is serialized to memory first, so its Content-Length is known before
        // the headers are written.
        XMLDocuments.writeDocument(doc, baos, false);

        byte[] answerContent = baos.toByteArray();

        // Create the headers.

        String server1 = "Internet Orbit Server";
        String date = HTTPMessage.getHTTPDate();
        int length1 = answerContent.length;
        String mime = "text/xml";
        // no-store is sent as Cache-Control, so clients and proxies do not keep these per-session
        // results.
        String charset = "no-store";

        ResponseHeaderWriter w = new ResponseHeaderWriter(httpVersion, 200);
        w.addHeaderLine("Server", server1);
        w.addHeaderLine("Date", date);
        w.addHeaderLine("Content-Length", "" + length1);
        w.addHeaderLine("Content-Type", mime);
        w.addHeaderLine("Cache-Control", charset);
        // The connection is closed after this response.
        w.addHeaderLine("Connection", "close");

        // Headers must be written before the body bytes.
        w.write(answer);

		answer.write(answerContent, 0, length1);

	}

}
