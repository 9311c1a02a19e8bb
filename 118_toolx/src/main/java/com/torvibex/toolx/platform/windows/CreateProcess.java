package com.torvibex.toolx.platform.windows;

import com.torvibex.tool.message.Message;
import com.sun.jna.Native;
import com.sun.jna.Platform;

public final class CreateProcess {

	private CreateProcess() {
		// only static methods
	}
	/**
	 * Create a process using the windows API.
	 * <p>
	 * Use getLastError() kernel32 method to retrieve error code if process
	 * creation has failed.
	 * 
	 * @param command
	 *            command line to launch process
	 */
	public static void createProcess(String command) throws Exception {
		if (!Platform.isWindows())
			throw new RuntimeException("CreateProcess : The Windows API is not available on '" + System.getProperty("os.name") + "'");
		Message.print("CreateProcess", "Loading 'kernel32' library");
		LibWinKernel32 kernelLibrary = Native.load("kernel32",
				LibWinKernel32.class);
		Message.print("CreateProcess", "Loaded 'kernel32' library");

		StructStartupInfo si = new StructStartupInfo();
		StructProcessInformation processInfo = new StructProcessInformation();
		boolean res;

		si.cb = si.size();
		si.write();

		Message.print("CreateProcess", "Calling the 'CreateProcess' method");

		res = kernelLibrary.CreateProcessW(null,
				Native.toCharArray(command.toString()), null, null,
				false, 0, null, null, si.getPointer(),
				processInfo.getPointer());
		// The call returns false on failure; the Java fields are filled only on success.
		if (res == true) {
			// The structure was passed as a raw pointer, so its Java fields are refreshed only by
			// this read; without it dwProcessId would still hold its initial value.
			processInfo.read();
			Message.print("CreateProcess", "Create process with id "
					+ processInfo.dwProcessId);
		} else {
			// GetLastError is evaluated before any other kernel call is made, so the code still
			// belongs to the failed CreateProcessW.
			Message.print(
					"CreateProcess",
					"Failed to create the process, last error is "
							+ kernelLibrary.GetLastError());
		}
	}
}
