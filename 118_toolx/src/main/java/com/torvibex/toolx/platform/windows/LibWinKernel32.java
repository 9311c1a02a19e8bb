package com.torvibex.toolx.platform.windows;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The functions of the Windows 'kernel32' library that are used here (loaded through JNA,
 * Windows only).
 */
public interface LibWinKernel32 extends StdCallLibrary {
	/**
	 * Creates a process (wide character version).
	 * @param lpApplicationName the module to run, or null to take it from the command line.
	 * @param lpCommandLine the command line, zero terminated (it may be modified by the call).
	 * @param lpProcessAttributes the security attributes of the process, or null.
	 * @param lpThreadAttributes the security attributes of the thread, or null.
	 * @param bInheritHandles whether the process inherits the handles of the caller.
	 * @param dwCreationFlags the creation flags.
	 * @param lpEnvironment the environment block, or null for the environment of the caller.
	 * @param lpCurrentDirectory the current directory, or null for the one of the caller.
	 * @param lpStartupInfo a STARTUPINFOW structure ({@link StructStartupInfo}).
	 * @param lpProcessInformation receives a PROCESS_INFORMATION structure ({@link StructProcessInformation}).
	 * @return true on success; see {@link #GetLastError()} otherwise.
	 */
	boolean CreateProcessW(WString lpApplicationName, char[] lpCommandLine, Pointer lpProcessAttributes,
			Pointer lpThreadAttributes, boolean bInheritHandles, int dwCreationFlags, Pointer lpEnvironment,
			WString lpCurrentDirectory, Pointer lpStartupInfo, Pointer lpProcessInformation);

	/**
	 * Returns the error code of the last failed call of the calling thread.
	 */
	int GetLastError();
}
