/*
 * Gates two licensed tasks on a static license request and permission flag that setLicenseRequest
 * must install before canDo is asked; until then every check returns false. canDo first requires a
 * non-null, valid request that yields a license key, then answers from the stored flag.
 */
package com.torvibex.app.ext.panorama;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.LicenseRequest;

public class LicenseRestriction {
	private static boolean permitted;
	private static LicenseRequest licenseRequest = null;
	/**
	 * Both static fields are replaced together; passing a null request clears it, so later checks
	 * fail at the validity test.
	 */
	public static void setLicenseRequest(LicenseRequest licenseRequest, boolean permitted) {
		LicenseRestriction.licenseRequest = licenseRequest;
		LicenseRestriction.permitted = permitted;
		if(LicenseRestriction.licenseRequest != null)
			Message.print(LicenseRestriction.class.getSimpleName(), "License request set.");
		else
			Message.print(LicenseRestriction.class.getSimpleName(), "License request cleared.");
	}
	public enum Task {
		MASK,
		RESOLUTION
	}
	public static boolean canDo(Task task) {
		return canDo(task, -1);
	}
	/**
	 * A negative errorLevel, such as the -1 the one-argument overload passes, suppresses the error
	 * dialog for a missing or invalid license; zero or above shows it.
	 */
	public static boolean canDo(Task selected, int errorLevel) {
		if(licenseRequest == null || !licenseRequest.isValid()) {
			if(errorLevel >= 0)
				MessageDialog.showErrorDialog(null, "No valid license found.", Settings.getLanguage("license.popup.title"));
			return false;
		}
		// Get license
		LicenseKey licenseKey = licenseRequest.getLicenseKey();
		// This failure is only logged, with no dialog, even when errorLevel asks for one.
		if(licenseKey == null) {
			Message.print(LicenseRestriction.class.getSimpleName(), "Failed to find mobile-mapping license key");
			return false;
		}
		if(selected == Task.MASK) {
			if(permitted)
				return true;
			else
				return false;
		} else if(selected == Task.RESOLUTION) {
			if(permitted)
				return true;
			else
				return false;
		} else {
			Message.printWarning(LicenseRestriction.class.getSimpleName(), "Unknown task : " +  (selected == Task.MASK ? "Mask" : (selected == Task.RESOLUTION ? "Resolution" : "Unknown")));
			return true;
		}
	}
}
