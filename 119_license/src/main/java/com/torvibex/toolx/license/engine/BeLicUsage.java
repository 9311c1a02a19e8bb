package com.torvibex.toolx.license.engine;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * This class represents a single usage on a computer.
 */
final class BeLicUsage {
	/**
	 * The product identifier.
	 */
	private int productId;

	/**
	 * The product name.
	 */
	private String productName;

	/**
	 * The product features.
	 */
	private String feature;

	/**
	 * The organization id to use but as a guid string. If null then the nil guid
	 * will be used instead.
	 */
	private String organizationGuid;

	/**
	 * A flag saying if this is a server product or not. If true a server license
	 * will be started. Set to false when a client license will be started.
	 */
	private boolean serverProduct;

	/**
	 * The client attributes pointer.
	 */
	private PointerByReference clientAttributes;

	/**
	 * The window handle to use.
	 */
	private WinDef.HWND windowHandle;

	/**
	 * The usage id.
	 */
	private Guid.GUID usageGuid;

	/**
	 * The run status for the usage. 1001 signifies 'ok', 1002 signifies
	 * 'limited' and 1003 signifies 'shutdown'.
	 */
	private int runStatus;

	/**
	 * A flag indicating that license services were stopped.
	 */
	private boolean stopped;

	/**
	 * A status message for the usage, null if none.
	 */
	String statusMessage;

	/**
	 * A status code for the usage, -1 if none.
	 */
	int statusCode;

	/**
	 * The connect license manager that controls the usage.
	 */
	private BeLicManager beLicManager;

	/**
	 * Construct the product usage.
	 * 
	 * @param beLicManager
	 *            the connect license manager to use
	 * @param productId
	 *            the target product to start
	 * @param productName
	 *            the name of the target product to start
	 * @param featureId
	 *            the feature identifier, use null or a blank string for all
	 *            features
	 * @param organizationId
	 *            the organization Id to use or null to default to the Nil GUID
	 * @param serverMode
	 *            the value to use as a flag determine whether to start a server or
	 *            a client. If true, then a server license is start. If false then a
	 *            client license is started.
	 */
	BeLicUsage(BeLicManager beLicManager, int productId, String productName, String featureId, String organizationId,
			boolean serverMode) {
		this.beLicManager = beLicManager;

		this.productId = productId;

		this.productName = productName;

		this.feature = featureId;

		this.organizationGuid = organizationId;

		this.serverProduct = serverMode;

		// The native calls receive a WString built from the feature, so null is turned into an
		// empty string, which stands for all features.
		if (this.feature == null)
			this.feature = "";

		// Null and empty both map to the nil GUID so that fromString below gets a GUID string.
		if (this.organizationGuid == null || this.organizationGuid.equals("")) {
			this.organizationGuid = "00000000-0000-0000-0000-000000000000";
		}

		this.windowHandle = null;

		// May be null when there is no application or frame; the client start then gets a null
		// handle, and updateWindowHandle can supply one later.
		this.windowHandle = findWindowHandle();

		Pointer wh = null;

		if (windowHandle != null) {
			wh = windowHandle.getPointer();
		}

		// Starts as NULL; stop() frees the attributes only when the pointer is no longer NULL.
		this.clientAttributes = new PointerByReference(Pointer.NULL);

		Message.print("BeLicUsage", "Starting license for product " + this.productId + " (" + this.productName
				+ ") (server product? " + this.serverProduct + ")");

		boolean serverMode2 = beLicManager.getClient().LicenseClient_IsServerModeEnabled();

		Message.print("BeLicUsage", "Server mode? " + serverMode2);

		// A mismatch is only logged; the license is still started according to serverProduct.
		if (serverMode2 != this.serverProduct) {
			Message.printError("BeLicUsage", null,
					"THE CONNECTION CLIENT MODE (CLIENT/SERVER) DOES NOT MATCH THE PRODUCT TYPE!");
		}

		// The returned id is only logged; the start call below uses the organization given to the
		// constructor.
		String oid = this.beLicManager.getOrganizationId();

		Message.print("BeLicUsage", "Organization " + oid);

		Guid.GUID ot = Guid.GUID.fromString(this.organizationGuid);

		this.usageGuid = Guid.GUID.fromString("00000000-0000-0000-0000-000000000000");

		this.runStatus = 1003;

		// A server license takes no window handle or organization; a client license takes both.
		if (this.serverProduct) {
			this.runStatus = this.beLicManager.getClient().LicenseClient_StartServerLicense(this.productId,
					new WString(this.productName), new WString(this.feature), this.clientAttributes.getValue(),
					this.usageGuid.getPointer());
		} else {
			this.runStatus = this.beLicManager.getClient().LicenseClient_StartLicense(wh, this.productId,
					new WString(this.productName), new WString(this.feature), this.clientAttributes.getValue(), ot,
					this.usageGuid.getPointer());
		}

		// The start call writes the usage id into native memory; without read() the Java fields
		// keep the pre-filled value, and toGuidString and the stop calls would use it.
		this.usageGuid.read();

		if (this.runStatus == 1001) {
			Message.print("BeLicUsage", "Got license run status 'ok'");
		} else if (this.runStatus == 1002) {
			Message.print("BeLicUsage", "Got license run status 'limited'");
		} else if (this.runStatus == 1003) {
			Message.print("BeLicUsage", "Got license run status 'shutdown'");
		} else {
			Message.print("BeLicUsage", "Got license run status code " + this.runStatus);
		}

		Message.print("BeLicUsage", "Started connect license usage " + this.usageGuid.toGuidString());

		// Queried only for logging; it does not change runStatus.
		int status = this.beLicManager.getClient().LicenseClient_GetStatus(this.productId,
				new WString(this.feature));

		Message.print("BeLicUsage", "The status is '" + BeLicManager.getStatusName(status) + "'");

		this.stopped = false;

		this.statusMessage = null;

		this.statusCode = -1;

		// The static list is shared by every usage, so additions from different threads are
		// serialized.
		synchronized (usages) {
			usages.add(this);
		}
	}

	/**
	 * Find the window handle.
	 * 
	 * @return the window handle for the application, or null if no window handle
	 */
	private static WinDef.HWND findWindowHandle() {
		Message.print("BeLicUsage", "Getting the window handle");

		if (Start.getApplication() == null) {
			Message.print("BeLicUsage", "No application");
			return null;
		}

		Frame frame = Start.getApplication().getFrame();

		if (frame == null) {
			Message.print("BeLicUsage", "No application frame");
			return null;
		}

		Message.print("BeLicUsage", "Finding window '" + frame.getTitle() + "'");

		// Matches a top-level window by its exact title; returns null if the window is not shown
		// yet or its title differs.
		WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, frame.getTitle());

		if (hwnd != null) {
			Message.print("BeLicUsage", "Found window handle " + hwnd.toString());
		} else {
			Message.print("BeLicUsage", "Found no window handle");
		}

		return hwnd;
	}

	/**
	 * Stop the license usage.
	 */
	final void stop() {
		// Repeated calls do nothing. The flag is set first, so a failure further down does not
		// lead to a second stop attempt.
		if (this.stopped) {
			return;
		}

		this.stopped = true;

		if (usageGuid != null) {
			String s = this.usageGuid.toGuidString();
			int error = 0;

			Message.print("BeLicUsage",
					"Stopping license for product " + this.productId + " (" + this.productName + ")");

			if (this.serverProduct) {
				error = this.beLicManager.getClient().LicenseClient_StopServerLicense(this.usageGuid);
			} else {
				error = this.beLicManager.getClient().LicenseClient_StopLicense(this.usageGuid);
			}

			// A stop error only produces a warning; the usage is still treated as stopped.
			if (error != 0) {
				Message.printWarning("BeLicUsage", "Error code " + error + " while stopping license");
			}

			// Clearing the id also makes updateWindowHandle return early from now on.
			usageGuid = null;

			Message.print("BeLicUsage", "Stopped connect license usage " + s + " (server? " + this.serverProduct + ")");
		}

		if (this.clientAttributes.getValue() != Pointer.NULL) {
			Message.print("BeLicUsage", "Freeing the client attributes");

			this.beLicManager.getClient().LicenseClient_FreeClientAttributesStruct(this.clientAttributes);

			// Resetting to NULL keeps the same attributes from being freed twice.
			this.clientAttributes.setValue(Pointer.NULL);
		}
	}

	/**
	 * Return whether usage permission has been granted or not.
	 * 
	 * @return true if usage was granted, false if not
	 */
	final boolean isOk() {
		if (this.runStatus == 1001) {
			return true;
		}

		return false;
	}

	/**
	 * Return whether usage permission is usable. This returns whether 'ok' or
	 * 'limited', but not 'shutdown'.
	 * 
	 * @return whether usage permission is usable
	 */
	final boolean isUsable() {
		if (this.runStatus == 1001) {
			return true;
		} else if (this.runStatus == 1002) {
			return true;
		}

		return false;
	}

	/**
	 * List of usages created via the constructor.
	 */
	private static ArrayList<BeLicUsage> usages = new ArrayList<BeLicUsage>();

	/**
	 * Update the window handle for the usage.
	 */
	final void updateWindowHandle() {
		if (this.usageGuid == null) {
			return;
		}

		// Only a usage that has no handle looks again, and an existing handle is never replaced.
		// If the lookup fails again, the next call retries.
		if (this.windowHandle == null) {
			this.windowHandle = findWindowHandle();

			int status;

			if (this.windowHandle != null) {
				Message.print("BeLicUsage", "Setting license client window handle (64 bit)");

				if ((status = this.beLicManager.getClient().LicenseClient_UpdateWindowHandle(this.usageGuid,
						windowHandle.getPointer())) != 0) {
					Message.printWarning("BeLicUsage", "Got error " + status + " when setting window handle");
				}
			}
		}
	}
}
