package com.torvibex.toolx.platform.windows;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The Windows PROCESS_INFORMATION structure, filled in by CreateProcessW.
 */
@Structure.FieldOrder({ "hProcess", "hThread", "dwProcessId", "dwThreadId" })
public final class StructProcessInformation extends Structure {
	public Pointer hProcess;
	public Pointer hThread;
	public int dwProcessId;
	public int dwThreadId;
}
