/*
 * Decides whether a restricted task may run, using static license state that setLicenseRequest
 * stores and every canDo call reads. Until a request is set, or while it is invalid, each check
 * shows an error dialog and fails. Otherwise import, edit, imagery processing and single measure
 * result copies depend only on the general restriction flag. Copies to a feature or to the
 * clipboard also need the copy restriction flag to be off.
 */
package com.torvibex.app.ext.oblique;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.LicenseRequest;

//	DESCRIPTION ::-------------------------
/**
 * Checks whether restricted tasks may be done with the current license.
 */
public class LicenseRestriction
{
//	VARIABLE ::----------------------------
	// License restrictions
	private static boolean restricted = false;
	private static boolean copyRestricted = false;

	/**
	 * Stays null until setLicenseRequest is called, and canDo treats null like an invalid license.
	 */
	private static LicenseRequest licenseRequest = null;

//	METHOD ::------------------------------
	public static void setLicenseRequest( LicenseRequest lRequest,
		boolean isRestricted, boolean isCopyRestricted )
	{
		licenseRequest = lRequest;
		restricted = isRestricted;
		copyRestricted = isCopyRestricted;

		// The log line only reports whether a request is now present. The two flags are stored
		// either way.
		if( licenseRequest != null )
			Message.print( "LicenseRestriction", "License request set." );
		else Message.print( "LicenseRestriction", "License request cleared." );
	}

	/**
	 * <code>Task</code> contains restricted tasks.
	 */
	public enum Task
	{
		IMPORT_PROJECT,
		EDIT_PROJECT,
		PROCESS_IMAGERY,
		COPY_TO_FEATURE,
		COPY_TO_CLIPBOARD,
		COPY_TO_CLIPBOARD_SINGLE_MEASURE_RESULT;
	}

	public static boolean canDo( Task task )
	{
		return canDo( task, -1 );
	}

	public static boolean canDo( Task task, int maxView )
	{
		// ------------------------------------
		// If no license then the system isn't usable
		if( licenseRequest == null || !licenseRequest.isValid() )
		{
			// The dialog appears on every failing call, with no parent window, before false is
			// returned.
			MessageDialog.showErrorDialog( null, "No valid license found."
				, Settings.getLanguage( "license.popup.title" ) );
			return false;
		}

		final LicenseKey licenseKey = licenseRequest.getLicenseKey();

		// ---------------------------------------------------
		// no license key, something is wrong
		if( licenseKey == null )
			return false;



		if( task == Task.IMPORT_PROJECT )
		{
			if( !restricted )
			{
				return true;
			}
		}
		else if( task == Task.EDIT_PROJECT )
		{
			if( !restricted )
			{
				return true;
			}
		}
		else if( task == Task.PROCESS_IMAGERY )
		{
			if( !restricted )
			{
				return true;
			}
		}
		else if( task == Task.COPY_TO_FEATURE )
		{
			if( !restricted )
			{
				// Example: with restricted false and copyRestricted true, this return is skipped,
				// so COPY_TO_FEATURE falls through to the final false.
				if( !copyRestricted )
				{
					return true;
				}
			}
		}
		else if( task == Task.COPY_TO_CLIPBOARD )
		{
			if( !restricted )
			{
				if( !copyRestricted )
				{
					return true;
				}
			}
		}
		else if( task == Task.COPY_TO_CLIPBOARD_SINGLE_MEASURE_RESULT )
		{
			// Unlike the other copy tasks, this one does not check copyRestricted.
			if( !restricted )
			{
				return true;
			}
		}
		else
		{
			Message.printWarning( 
				"LicenseRestriction", "Unknown task : "
					+ ( task == Task.IMPORT_PROJECT ? "Import Project"
					: ( task == Task.EDIT_PROJECT ? "Edit Project"
					: ( task == Task.PROCESS_IMAGERY ? "Process Imagery"
					: ( task == Task.COPY_TO_FEATURE ? "Copy to feature"
					: ( task == Task.COPY_TO_CLIPBOARD ? "Copy to clipboard"
					: ( "Unknown" ) ) ) ) ) )
			);

			return true;
		}

		// Reached when a known task is blocked by either flag.
		return false;
	}
}
