package com.torvibex.app.ext.publisher.util;

import com.torvibex.app.ext.publisher.config.PublisherLogConfiguration;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.connection.Column;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AccessLogger {
	// Date and time formatters
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

	// Synchronization lock
	private Object lock = new Object();

	private boolean running;

	private boolean logged;

	private boolean exceeded;

	private boolean closed;

	private String operationName;

	// Database columns
	private ArrayList<Column> columns = new ArrayList<Column>();

	// Constructor
	public AccessLogger() {

		// Add columns
		columns.add(new Column("id", Types.INTEGER, ""));
		columns.add(new Column("at_timestamp", Types.BIGINT, ""));
		columns.add(new Column("day", Types.INTEGER, ""));
		columns.add(new Column("time_of_day", Types.INTEGER, ""));
		columns.add(new Column("session", Types.CHAR, ""));
		columns.add(new Column("user", Types.CHAR, ""));
		columns.add(new Column("operation", Types.CHAR, ""));
		columns.add(new Column("publication", Types.CHAR, ""));
		columns.add(new Column("project", Types.CHAR, ""));
		columns.add(new Column("run", Types.CHAR, ""));
		columns.add(new Column("image", Types.CHAR, ""));
		columns.add(new Column("count_requests", Types.INTEGER, ""));
		columns.add(new Column("count_throughput", Types.INTEGER, ""));
		columns.add(new Column("license_exceeded", Types.TINYINT, ""));
	}

	/**
	 * Stop the access logger.
	 */
	public void stop() {
		synchronized (lock) {
			running = false;
			logged = false;
			exceeded = false;
			closed = false;
			operationName = null;
		}
	}

	/**
	 * Start the access logger.
	 * 
	 * @throws Exception
	 */
	public void start(PublisherLogConfiguration configuration) throws Exception {
	}

	/**
	 * Log a GetPublication operation.
	 * 
	 * @param login
	 *            Login object of the client.
	 * @param session
	 *            Client session.
	 */
	public void logGetPublication(Login login, String session) {
		this.logOperation(login, "GetPublication", session, null, null, null, null, null, null);
	}

	/**
	 * Log an image operation.
	 * 
	 * @param operation
	 *            Name of the operation.
	 * @param login
	 *            Login object of the client.
	 * @param publication
	 *            Publication name.
	 * @param project
	 *            Project name.
	 * @param run
	 *            Run name.
	 * @param countRequests
	 *            Number of served requests.
	 * @param countThroughput
	 *            Number of throughput requests.
	 * @param licenseExceeded
	 *            Was the license exceeded?
	 */
	public void logGetImage(String operation, Login login, String publication, String project, String run,
			int countRequests, int countThroughput, boolean licenseExceeded) {
		this.logOperation(login, operation, null, publication, project, run, countRequests, countThroughput,
				licenseExceeded);
	}

	/**
	 * Log the given operation and its associated parameters.
	 * 
	 * @param login
	 *            Login object of the client.
	 * @param operation
	 *            Name of the operation.
	 * @param session
	 *            Client session.
	 * @param publication
	 *            Publication name.
	 * @param project
	 *            Project name.
	 * @param run
	 *            Run name.
	 * @param countRequests
	 *            Number of served requests.
	 * @param countThroughput
	 *            Number of throughput requests.
	 * @param licenseExceeded
	 *            Was the license exceeded?
	 */
	public void logOperation(Login login, String operation, String session, String publication, String project,
			String run, Integer countRequests, Integer countThroughput, Boolean licenseExceeded) {

		// Check parameters
		if (operation == null) {
			return;
		} else if (login == null) {
			return;
		}

		synchronized (lock) {
		}
	}

}
