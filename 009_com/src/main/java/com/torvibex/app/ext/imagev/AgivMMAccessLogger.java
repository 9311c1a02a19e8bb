/*
 * Queues panorama access events from users whose token type equals tokenType and sends them from a
 * background thread to a log service. panoramaAccess filters users and calls addEntry, which
 * appends to the entries list. run, started by the constructor, makes one pass every cycle: it
 * transforms each coordinate to SRID 31370, posts it as an XML LogUserRequest with the user's
 * access token as a bearer header, and removes the entry. Both sides synchronize on the entries
 * list, and the volatile stopped flag ends the loop.
 */
package com.torvibex.app.ext.imagev;

import com.torvibex.app.ext.panorama.publics.IPanoramaServiceListener;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.services.user.publics.ITokenBearingUser;
import com.torvibex.services.user.publics.IUser;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.StringBufferOutputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgivMMAccessLogger implements
		IPanoramaServiceListener, Runnable {

	private final String logName = "AgivMMAccessLogger";
	
	/**
	 * Holds one queued access: the user, the coordinate and the CRS code it is expressed in, which
	 * run later converts to 31370.
	 */
	public class Entry {
		public IUser user;
		public Coordinate coordinate;
		public String crs;

		public Entry(IUser user, Coordinate coordinate, String crs) {
			this.user = user;
			this.coordinate = coordinate;
			this.crs = crs;
		}
	}
	
	/**
	 * Volatile so the worker thread sees the value stop writes; the loop checks it only before
	 * each pass, so the thread ends after the current pass and its 5 second sleep.
	 */
	private volatile boolean stopped;
	/**
	 * Shared between callers of addEntry and the worker thread; every access locks the list
	 * itself.
	 */
	private List<Entry> entries = new ArrayList<Entry>();
	private Thread thread;
	
	private final String tokenType = "AGIVGeosecure";
	
	/**
	 * Create a new object and launch it's thread.
	 */
	public AgivMMAccessLogger() {
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	/**
	 * Stop processing the log.
	 */
	public void stop() {
		// Entries still queued when the loop ends are not sent.
		this.stopped = true;
	}
	
	/**
	 * Add a log entry.
	 */
	public void addEntry(Entry entry) {
		// Callers wait here while run is mid-pass, since run keeps the lock for the whole pass,
		// HTTP calls included.
		synchronized(this.entries) {
			this.entries.add(entry);
		}
	}
	
	/**
	 * Sends a log entry to the AGIV Geosecure Log Service.
	 * 
	 */
	@Override
	public void run() {
		while(!this.stopped) {
			synchronized(this.entries) {
				int sentCount = 0;
				int failedCount = 0;
				// Walking from the last index down lets remove(index) drop the current entry
				// without shifting the ones still to visit; with three entries, indexes 2, 1, 0
				// are visited and the list ends empty.
				for(int index = (this.entries.size()-1); index >= 0; index--) {
					try {
						Entry entry = this.entries.get(index);
						
						// Get the user.
						ITokenBearingUser user = (ITokenBearingUser)entry.user;
						// An entry whose user is not an ITokenBearingUser throws
						// ClassCastException on the line above, is removed in the catch block and
						// is counted as failed.
						String accessToken = user.getAccessToken();
						
						// Transform the coordinate to Point-31370.
						Coordinate coordinate = CRSTransform.transformCoordinate(entry.coordinate, entry.crs, "31370");
						
						// Make a request PDP-log service.
						String mmLogUrl = 
								Settings.get("agiv.geosecure.mmlog.url",
										"https://auth.beta.agiv.be/pdp/api/mobilemappinglogger/v1/log");
						{
							Document doc = XMLDocuments.newDocument();
							{
								Element logUserRequestElement = XMLDocuments.appendElement(doc, null, "LogUserRequest", null);
								logUserRequestElement.setAttribute("xmlns", "http://www.agiv.be/security/2011/01");
								logUserRequestElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
								logUserRequestElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
								{
									XMLDocuments.appendElement(logUserRequestElement, "Srid", "31370");
									XMLDocuments.appendElement(logUserRequestElement, "X", coordinate.getX() + "");
									XMLDocuments.appendElement(logUserRequestElement, "Y", coordinate.getY() + "");
								}
							}
														
							StringBufferOutputStream stringBufferOutput = new StringBufferOutputStream();
							{
								XMLDocuments.writeDocument(doc, stringBufferOutput, false);
							}
							
							// convert the xml document to byte[]s.
							byte[] queryBytes = stringBufferOutput.getStringBuffer().toString().getBytes();
							{
								URLDownloader downloader = new URLDownloader();
								{
									downloader.setLog(false);
									downloader.getDefaultHeaderFields().put("Authorization", "Bearer " + accessToken);
									downloader.getDefaultHeaderFields().put("Content-Type", "application/xml");
									BufferOutputStream outputStream = new BufferOutputStream(1024);
									// The XML bytes are posted as the request body; the response
									// body lands in outputStream and is not read further.
									Map map = downloader.download(mmLogUrl, null, null, queryBytes, queryBytes.length, outputStream, null);
									List headers = (List)map.get(null);
									String firstHeader = (headers != null && headers.size() > 0) ? (String)headers.get(0) : null; 
									// Success needs the first value under the null key of the
									// returned header map to contain "HTTP/1.1 200 OK"; a reply
									// such as "HTTP/1.1 201 Created" is not counted as sent.
									boolean success = (firstHeader != null && firstHeader.contains("HTTP/1.1 200 OK"));
									{
										// Remove the entry.
										this.entries.remove(index);
										// The entry is removed whatever the status, so a non-200
										// reply is counted neither as sent nor as failed and is
										// not retried.
										if (success) {
											sentCount++;
										}
									}
								}
							}
						}
					}
					catch(Exception ex) {
						// Still remove the entry even when handling an exception.
						this.entries.remove(index);
						// failedCount covers only exceptions, such as a failed transform or
						// download.
						failedCount++;
						Message.printError(this.logName, ex, "Error sending log entry.");
					}
				}
				// Passes that processed nothing print no message.
				if (sentCount > 0 || failedCount > 0) {
					Message.print(this.logName, "Processed Agiv MM Events (sent=" + sentCount + ",failed=" + failedCount + ")");
				}
			}
			// Wait a while.
			try {
				Thread.sleep(5000);
			}
			catch(Exception ex) {
				Message.printError(this.logName, ex, "Thread failed to sleep.");
			}
		}
	}
	
	@Override
	public void panoramaAccess(IUser user, Coordinate coordinate, String crs) {
		if (user instanceof ITokenBearingUser) {
			ITokenBearingUser tokenBearingUser = (ITokenBearingUser)user;
			// Entries from users of any other token type are dropped here, so only tokens of this
			// type reach the log service.
			if (tokenBearingUser.getTokenType().equals(this.tokenType)) {
				this.addEntry(new Entry(user, coordinate, crs));
			}
		}
	}

}
