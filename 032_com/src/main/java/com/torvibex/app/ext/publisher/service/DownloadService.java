/*
 * Echoes a posted request body back as the response, under a Content-Type the caller chooses and,
 * when asked, as a named attachment. processRequest first runs all parameter and header checks,
 * logging each one that fails, and answers a single 400 if any failed. Otherwise it buffers the
 * body up to Content-Length, then writes the status line and headers, then the buffered bytes.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;

import java.io.InputStream;
import java.io.OutputStream;

public final class DownloadService implements HTTPOperation {

	private static final ParameterDefinition serviceParameter = new ParameterDefinition("Service",false,"");
	private static final ParameterDefinition requestParameter = new ParameterDefinition("Request",false,null);
	private static final ParameterDefinition downloadParameter = new ParameterDefinition("Download",false,"");
	private static final ParameterDefinition contentTypeParameter = new ParameterDefinition("ContentType",false,"");
	private static final ParameterDefinition fileNameParameter = new ParameterDefinition("DownloadFileName",false,"");
	//Creates The Download Service
	public DownloadService() {
	}
	@Override
	public String getName() {
		return "DownloadService";
	}
	@Override
	public boolean acceptsRequest(RequestHeaderReader reader, HTTPQuery query,
			String remoteName) throws Exception {
		// Routing matches the Service query value against getName() ignoring case, so
		// "downloadservice" is accepted too.
		return query.getParameterValue(serviceParameter).equalsIgnoreCase(getName());
	}
	public boolean isRequestRequiresLicense(String remoteName) {
		return false;
	}
	@Override
	public void processRequest(RequestHeaderReader reader, HTTPQuery query,
			String remoteName, InputStream stream, OutputStream output)
			throws Exception {
		// Only used when replying with an error status.
		boolean limited_client = query.getBooleanParameterValue(HTTPUtil.LIMITED_HTTP_CLIENT);
		// Holds the pending status; every failing check sets the same 400, so all missing values
		// are logged before one reply is sent.
		MInteger response = new MInteger(0);
		// An absent or unparsable Download value counts as false, and then no file name is
		// required.
		boolean download =  Numbers.getBoolean(query.getParameterValue(downloadParameter), false);
		String downloadfilename = query.getParameterValue(fileNameParameter);
		if(download && downloadfilename.length() ==0){
			Message.print("DownloadService", "Missing parameter value '"+ fileNameParameter.getName() + "'");
			response.set(400);
		}
		String contentType = query.getParameterValue(contentTypeParameter);
		if(contentType.length() ==0){
			Message.print("DownloadService", "Missing parameter value '"+ contentTypeParameter.getName() + "'");
			response.set(400);
		}
		// A missing or unparsable header falls back to 0 and is rejected, so an empty body also
		// yields 400.
		int length = Numbers.getInteger(reader.getFieldValue("Content-Length"), 0);
		if (length==0){
			Message.print("DownloadService", "Missing header value 'Content-Length'");
			response.set(400);
		}
		
		if(response.get() != 0){
			Message.print("DownloadService", "Error " + response.get()+ " while processing DownloadService request");
			HTTPUtil.returnStatusCode(output, response.get(), limited_client);
			return;
		}
		
		BufferOutputStream stream2 = new BufferOutputStream(4096);
		// Copies byte by byte until Content-Length is used up or the stream ends; if the header
		// says 100 but only 60 bytes arrive, 60 are buffered.
		while (length>0){
			int b = stream.read();
			if (b < 0) break;
			stream2.write(b);
			length--;
		}
		
		String server = "Internet Orbit Server";

		String date = HTTPMessage.getHTTPDate();
		String content;
		String cache = "no-store";
		// Strips CR and LF so the caller's value cannot break into further header lines.
		content = contentType.replaceAll("[\\r\\n]", "");
		
		ResponseHeaderWriter header = new ResponseHeaderWriter(HTTPVersion.V1_1,200);
		header.addHeaderLine("Server", server);
		header.addHeaderLine("Date", date);
		// Uses the count actually buffered, not the request header, so it matches the bytes
		// written below.
		header.addHeaderLine("Content-Length", ""+stream2.getSize());
		if (download){
			header.addHeaderLine("Content-Disposition", "attachment; filename="+downloadfilename.replaceAll("[\\r\\n]", ""));
		}
		header.addHeaderLine("Content-Type", content);
		header.addHeaderLine("Cache-Control", cache);
		header.write(output);
		Message.print("DownloadService", "Streaming image");
		output.write(stream2.getBuffer(),0,stream2.getSize());
	}
}
