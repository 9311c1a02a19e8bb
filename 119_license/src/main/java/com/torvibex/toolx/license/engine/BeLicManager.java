package com.torvibex.toolx.license.engine;

import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class manages connect license usage. This class ensures that only one instance exists and includes
 * listener callbacks for events that come from the connect license client. This is a singleton class. All
 * installed products are obtained with a call to the "LicenseClient_GetListOfProducts" function.
 */
final class BeLicManager implements BeLicClient.generic_event_cb_t {

	/**
	 * Singleton class instance.  This is a singleton to avoid having more than one instance at a time.
	 */
	private static BeLicManager instance = null;

	/**
	 * Synchronize the creation of license management in this class.
	 */
	private static Object lock = new Object();

	/**
	 * The native connect license client component.
	 */
	private BeLicClient client;

	/**
	 * Return the singleton instance.
	 * 
	 * @return the singleton instance, creating the instance if necessary
	 */
	static BeLicManager getInstance() {
		// The lock makes concurrent first calls share one instance; without it two threads could
		// each build a manager and initialize and register the native client twice.
		synchronized (lock) {
			if (instance == null) {
				instance = new BeLicManager();
			}

			return instance;
		}
	}

	/**
	 * The constructor creates the license manager.
	 */
	private BeLicManager() {
		Message.print("BeLicManager", "Creating the license manager");

		String libdll = "";

		// The .dll should be at the following path.
		Message.print("BeLicManager", "Loading the bentley license library");

		// If CommonProgramFiles is unset the string starts with "null", the existence check fails
		// and the configured path is used instead.
		libdll = System.getenv("CommonProgramFiles")
				+ "\\Bentley Shared\\CONNECTION Client\\LicService\\Bentley.entliclib.dll";

		Message.print("BeLicManager", "Default location is '" + libdll + "'");

		// If the default path does not exist then use the configured path.

		if (!FileSystem.exists(libdll)) {
			libdll = Settings.get("bentley.entliclib.file", "").trim();

			Message.print("BeLicManager", "Configured location is '" + libdll + "'");

			// An empty setting falls back to the library shipped with the tool; the <SYSTEMPATH>
			// prefix is resolved by replaceMetaMappings below.
			if (libdll.equals("")) {
				libdll = "<SYSTEMPATH>/software/bin/bentley.entliclib.dll";
				Message.print("BeLicManager", "Embedded location is '" + libdll + "'");
			}

			// Meta mappings are expanded only for the configured or embedded path; the default
			// path is used exactly as built.
			libdll = Settings.replaceMetaMappings(libdll);
		}

		// Load the native connect license client library.

		Message.print("BeLicManager", "Loading native library '" + libdll + "'");

		// Every call made through client is serialized on the library, so usages on different
		// threads never enter the native client at the same time.
		client = (BeLicClient) Native.synchronizedLibrary((BeLicClient) Native.load(libdll, BeLicClient.class));

		Message.print("BeLicManager", "Loaded native library");

		// Initialize the license client component.

		Message.print("BeLicManager", "Initializing the license library");

		int status;

		// Initialization must succeed before any other client call. A throw here leaves instance
		// null, so a later getInstance call tries the whole construction again.
		if ((status = client.LicenseClient_Initialize(0)) != 0) {
			throw new RuntimeException(
					"CONNECT License Client SDK did not initialize successfully: status " + status);
		}

		// Listen for events.

		Message.print("BeLicManager", "Registering for events");

		// Cleared before registering because a shutdown event can arrive as soon as the listener
		// is in place.
		shutdownRequested = false;

		if ((status = client.LicenseClient_RegisterForGenericEvents(this)) != 0) {
			throw new RuntimeException(
					"BeLicManager : Failed to add generic event listener to the license client, error " + status);
		}

		// This is just informative.
		Memory path = new Memory(2050);

		// The buffer is 2050 bytes: 1024 wide characters at 2 bytes each is 2048, plus 2 for the
		// terminator. A failure aborts construction even though the path is only logged.
		if ((status = client.LicenseClient_GetLicenseToolPath(path, 1024)) != 0) {
			throw new RuntimeException("Error during LicenseClient_GetLicenseToolPath call: status " + status);
		}

		Message.print("BeLicManager", "License tool path '" + path.getWideString(0) + "'");

		boolean serverMode = client.LicenseClient_IsServerModeEnabled();

		Message.print("BeLicManager", "Server mode? " + serverMode);

		if (serverMode) {
			Message.print("BeLicManager", "Installed server product count: "
					+ client.LicenseClient_InstalledServerProductCount());
		}

		Message.print("BeLicManager", "Created the license manager");

		listProducts(true);
	}

	/**
	 * Return the connect license client.
	 * 
	 * @return the connect license client
	 */
	final BeLicClient getClient() {
		return client;
	}

	/**
	 * Get the organization id. If the call fails then this method returns the Nil GUID
	 * "00000000-0000-0000-0000-000000000000".
	 */
	final String getOrganizationId() {
		Guid.GUID guid = Guid.GUID.fromString("00000000-0000-0000-0000-000000000000");

		int status;

		// The native call writes into the structure's memory; read() copies those bytes into the
		// Java fields and is skipped on failure, so the pre-filled value is returned.
		if ((status = client.LicenseClient_GetOrganizationId(guid.getPointer())) == 0) {
			guid.read();
		} else {
			Message.print("BeLicManager", "Ignoring the GetOrganizationId method call result " + status);
		}

		return guid.toGuidString();
	}

	/**
	 * Peek the entitlement for the given product id.
	 * 
	 * @param productId
	 *            the product to use
	 * @param productName
	 *            the product name
	 * @param featureId
	 *            the feature identifier if known, or null if not known
	 * @return the entitlement status code
	 */
	final int peekEntitlement(int productId, String productName, String featureId) {
		Message.print("BeLicManager", "Calling 'PeekEntitlement' for product " + productId + " (" + productName + ")");

		WString s;
		if (productName != null) {
			s = new WString(productName);
		} else {
			s = null;
		}

		int status;
		// Only negative results are errors; zero and above are entitlement status codes as named
		// by getStatusName.
		if ((status = client.LicenseClient_PeekEntitlement(productId, s, null)) < 0) {
			throw new RuntimeException("BeLicManager : Failed to determine license type, error " + status);
		}

		return status;
	}

	/**
	 * Maps a status code to a name for logging; a code without a name comes back as its decimal
	 * text, for example 103 gives "103".
	 */
	static String getStatusName(int status) {
		if (status == -1) {
			return "Error";
		} else if (status == 101) {
			return "Ok";
		} else if (status == 102) {
			return "Offline";
		} else if (status == 104) {
			return "PreActivation";
		} else if (status == 105) {
			return "Expired";
		} else if (status == 106) {
			return "AccessDenied";
		} else if (status == 107) {
			return "DisabledByLogSend";
		} else if (status == 108) {
			return "DisabledByPolicy";
		} else if (status == 109) {
			return "Trial";
		} else if (status == 110) {
			return "NotEntitled";
		}

		return "" + status;
	}

	/**
	 * Return the list of installed products and print a summary of them.
	 * 
	 * @param print
	 *            print flag (the summary is always printed)
	 * @return the list of installed products.
	 */
	private ArrayList<BeProductInfo> listProducts(boolean print) {
		Message.print("BeLicManager", "Calling 'GetListOfProducts'");

		int status;

		PointerByReference scp = new PointerByReference();

		if ((status = client.LicenseClient_GetListOfProducts(scp)) != 0) {
			throw new RuntimeException("BeLicManager : Unable to get the product list, error " + status);
		}

		Pointer p = scp.getValue();

		int n = client.LicenseClient_GetProductListSize(p);

		Message.print("BeLicManager", "Found " + n + " products:");

		// The same buffers are reused for every product; each value is copied into a Java object
		// before the next iteration overwrites it.
		IntByReference productId = new IntByReference(0);
		// Each buffer is 514 bytes: 256 wide characters at 2 bytes each, plus a 2-byte terminator,
		// matching the 256 passed for it in the call below.
		Memory productName = new Memory(256 * 2 + 2);
		Memory features = new Memory(256 * 2 + 2);
		Memory description = new Memory(256 * 2 + 2);
		IntByReference status2 = new IntByReference(0);

		ArrayList<BeProductInfo> products = new ArrayList<BeProductInfo>(n);

		for (int i = 0; i < n; i++) {

			status = client.LicenseClient_GetProductInfoFromList(p, i, productId, productName, 256, features, 256,
					description, 256, status2);

			// A product whose info cannot be read is skipped, so the list can hold fewer than n
			// entries.
			if (status != 0) {
				continue;
			}

			BeProductInfo pi = new BeProductInfo();

			pi.productId = productId.getValue();
			pi.productName = productName.getWideString(0);
			pi.features = features.getWideString(0);
			pi.description = description.getWideString(0);
			pi.status = status2.getValue();

			products.add(pi);
		}

		// Uses BeProductInfo's natural ordering, so the printed summary and the returned list
		// share one order.
		Collections.sort(products);

		for (int i = 0; i < products.size(); i++) {
			BeProductInfo pi = products.get(i);

			Message.print("BeLicManager", "Product " + pi.productId + " '" + pi.productName + "' ("
					+ pi.description + ") features '" + pi.features + "', status: "
					+ getStatusName(pi.status));
		}

		return products;
	}

	/**
	 * Listen for generic events from the connect license client library.
	 */
	@Override
	public final void refreshCallback(int eventId) {
		// Only event 3 acts; every other id, known or unknown, is just logged.
		if (eventId == 0) {
			Message.print("BeLicManager", "Got 'LiveUsagePostingOccured' event");
		} else if (eventId == 1) {
			Message.print("BeLicManager", "Got 'DeferredUsagePostingOccured' event");
		} else if (eventId == 2) {
			Message.print("BeLicManager", "Got 'UsagePostingErrorOccured' event");
		} else if (eventId == 3) {
			// Set before any shutdown attempt so isShutdownRequested already reports true while
			// the application winds down or the runtime exits.
			shutdownRequested = true;
			Message.print("BeLicManager", "Got 'ShutdownProduct' event");
			try {
				// Try the friendly shutdown.
				Message.print("BeLicManager", "Requesting application to shutdown");
				ToolApplication ta = Start.getApplication();
				if (ta == null) {
					Message.print("BeLicManager", "No application found, terminating the java runtime");
					Start.exit(0);
				} else {
					// Anything but a true result, including null, falls back to a hard exit.
					Boolean b = (Boolean) ta.doAction("initiateApplicationShutdown");
					if (b != Boolean.TRUE) {
						Message.print("BeLicManager",
								"The application did not start a friendly shutdown, terminating the java runtime");
						Start.exit(0);
					}
				}
			} catch (Exception e) {
				// Any exception here, including a failed cast of the action result, also ends in a
				// hard exit.
				Message.printError("BeLicManager", e,
						"Error during application shutdown request, terminating the java runtime");
				Start.exit(0);
				return;
			}
		} else if (eventId == 4) {
			Message.print("BeLicManager", "Got 'CCStartup' event");
		} else if (eventId == 5) {
			Message.print("BeLicManager", "Got 'CCShutdown' event");
		} else if (eventId == 6) {
			Message.print("BeLicManager", "Got 'CCLogin' event");
		} else if (eventId == 7) {
			Message.print("BeLicManager", "Got 'CCLogout' event");
		} else {
			Message.print("BeLicManager", "Got unknown event " + eventId);
		}
	}

	/**
	 * If the shutdown request is true, then shutdown was requested by the license client.
	 */
	private boolean shutdownRequested;

	/**
	 * Return whether shutdown was requested by the license client or not.
	 * 
	 * @return true shutdown was requested, false shutdown was not requested
	 */
	final boolean isShutdownRequested() {
		return shutdownRequested;
	}
}
